/*
 * Prints XML <insert> elements for the rows that a fixed query returns: one element per row, with
 * one <column> entry per column. The constructor reads the database settings from
 * config/settings.xml under a fixed folder and picks the database template from the type; main
 * then runs generateInsert once.
 */
package br.com.ixrovan.install.util;

import br.com.ixrovan.install.Configuracao;
import br.com.ixrovan.update.DbProperties;
import br.com.ixrovan.update.templates.DbTemplate;
import br.com.ixrovan.update.templates.DbTemplateFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ScriptGenerator {

	private final DbProperties dbProperties;
	private final DbTemplate dbTemplate;
	/**
	 * config/settings.xml is looked up under this folder.
	 */
	private final String DIR = "C:\\Msaf";
	/**
	 * generateInsert takes the table name from this text, so it must name its table as
	 * msaf_dfe.<table>.
	 */
	private final String QUERY = "select * from msaf_dfe.dfe_nat_operacao_municipio where cidade in ('3118601') order by nat_oper_municipio";

	public ScriptGenerator() throws IOException {
		File installDirFile = new File(DIR);
		File settings = new File(installDirFile, "/config/settings.xml");
		Configuracao configuracao = new Configuracao(installDirFile, settings);

		dbProperties = new DbProperties(configuracao);
		dbTemplate = new DbTemplateFactory().create(dbProperties.dbType);
	}

	public static void main(String... args) throws Exception {
		new ScriptGenerator().generateInsert();
	}

	public void generateInsert() throws Exception {
		// Group 2 is the word after the msaf_dfe prefix; for QUERY it gives
		// dfe_nat_operacao_municipio.
		Pattern pat = Pattern.compile("(msaf\\_dfe.)(\\w+)");
		Matcher m = pat.matcher(QUERY);
		if (!m.find()) {
			throw new IllegalArgumentException("Quedele o nome da tabela?");
		}
		String table = m.group(2);

		// Loads the JDBC driver class named by the template so that DriverManager can find it.
		Class.forName(dbTemplate.driver());

		try (Connection conn = DriverManager.getConnection(
				dbTemplate.url(dbProperties.host, dbProperties.port, dbProperties.databaseName, dbProperties.instanceName, dbProperties.databaseUrl),
				dbProperties.username, dbProperties.password)) {
			try (ResultSet rs = conn.createStatement().executeQuery(QUERY)) {
                ResultSetMetaData meta = rs.getMetaData();
                int colCount = meta.getColumnCount();
                StringBuilder builder = new StringBuilder();
                while (rs.next()) {
                	// schemaName is fixed to msaf_dfe, the same prefix the table name was taken
                	// from.
                	builder.append("<insert schemaName=\"msaf_dfe\" tableName=\"").append(table).append("\">\n");
                	for (int col = 1; col<=colCount; col++) {
                		Object value = rs.getObject(col);
                		// SQL NULL is written as the literal text NULL. Other values are written
                		// as toString returns them, escaped for the XML attribute.
                		String  valor = value!=null ? StringEscapeUtils.escapeXml(value.toString()) : "NULL";
                		// Column names come from the result metadata, in select * order, so each
                		// row lists its columns in the same order.
                		builder.append("\t<column name=\"").append(meta.getColumnName(col))
                			.append("\" value=\"").append(valor).append("\"/>\n");
                	}                	
                	builder.append("</insert>\n");
                }
                // Output goes only to standard out; nothing is written to a file or to the
                // database. When there are no rows, only an empty line is printed.
                System.out.println(builder.toString());
            }
		}
	}
}
