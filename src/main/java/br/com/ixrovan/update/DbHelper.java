/*
 * Uses the DbProperties settings in two ways: it writes liquibase.properties for the database
 * update, and it runs a connection test. The template picked at construction from the database
 * type supplies three things: the driver class, the JDBC URL built from host, port, name, instance
 * and URL settings, and the validation query. Both paths use the same template and settings, and
 * neither changes once built.
 */
package br.com.ixrovan.update;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.criptografia.util.InvalidEncryptException;
import br.com.ixrovan.update.templates.DbTemplate;
import br.com.ixrovan.update.templates.DbTemplateFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbHelper {
	static final Logger log = LogManager.getLogger(DbHelper.class);
	private final DbProperties dbProperties;
	private final DbTemplate dbTemplate;

	public DbHelper(DbProperties dbProperties) {
		this.dbProperties = dbProperties;
		this.dbTemplate = new DbTemplateFactory().create(dbProperties.dbType);
	}

	/**
	 * Prepara a atualizacao do banco de dados gerando o liquibase.properties
	 * 
	 * @param installDirFile Pasta raiz do Ixrovan DFE
	 * @throws FileNotFoundException Se nao conseguir criar o arquivo liquibase.properties
	 * @throws IOException se nao conseguir gravar o arquivo liquibase.properties
	 */
	void updateDatabase(File installDirFile) throws FileNotFoundException, IOException {
		// cria o arquivo liquibase.properties com os dados do banco
		this.geraLiquibaseProperties(installDirFile);
	}

	/**
	 * The password is stored encrypted when EncryptDecryptUtil accepts it; on
	 * InvalidEncryptException the plain text from the settings is written instead.
	 */
	private void geraLiquibaseProperties(File installDirFile) throws FileNotFoundException, IOException {

		String password = dbProperties.password;
		try {
			password = EncryptDecryptUtil.encrypt(password);
		} catch (InvalidEncryptException ie) {
			password = dbProperties.password;
		}

		Properties properties = new Properties();
		properties.setProperty("driver", dbTemplate.driver());
		properties.setProperty("url", dbTemplate.url(dbProperties.host, dbProperties.port, dbProperties.databaseName, dbProperties.instanceName, dbProperties.databaseUrl));
		properties.setProperty("username", dbProperties.username);
		properties.setProperty("password", password);

		// The changelog, the msaf_dfe schema and the info log level are fixed; only the connection
		// keys come from the settings.
		properties.setProperty("changeLogFile", "bd-changes" + File.separator + "changelog.xml ");
		properties.setProperty("defaultSchemaName", "msaf_dfe");
		properties.setProperty("logLevel", "info");

		// The instalador/bd folder must already exist, or FileNotFoundException is thrown. store
		// replaces any earlier file and writes a timestamp comment line first.
		try (FileOutputStream out = new FileOutputStream(new File(installDirFile, "instalador" + File.separator + "bd" + File.separator + "liquibase.properties"))) {
			properties.store(out, null);
		}
	}

	/**
	 * Testa conectividade com o banco
	 * 
	 * @return TRUE OK (conectou), FALSE NOK (nao conectou)
	 */
	public boolean testeConexao() {
		// Stays false unless the validation query runs and returns a result set, so the log in
		// finally reports a failure on every error path.
		boolean hasResults = false;
		Connection conn = null;
		try {
			// A missing driver is a setup error and comes out as a RuntimeException. SQL errors,
			// such as bad credentials or an unreachable host, just give false.
			Class.forName(dbTemplate.driver());
			conn = DriverManager.getConnection(
					dbTemplate.url(dbProperties.host, dbProperties.port, dbProperties.databaseName, dbProperties.instanceName, dbProperties.databaseUrl),
					dbProperties.username, dbProperties.password);
			try (Statement statement = conn.createStatement()) {
				hasResults = statement.execute(dbTemplate.validationQuery());
			}
			return hasResults;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Deveria haver driver pra esse banco", e);
		} catch (SQLException e) {
			return false;
		} finally {
			// A failure while closing is ignored so it cannot change the result. The log runs on
			// every path, the RuntimeException path included.
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
			this.log(hasResults);
		}
	}

	/**
	 * Logs at debug level only. The supplier builds the URL only when debug logging is enabled,
	 * and neither the username nor the password is written.
	 */
	private void log(boolean hasResults) {
		log.debug("{}--------------------- Teste de Conexao ---------------------", DbTemplate.CRLF);
		log.debug("URL: {}", () -> dbTemplate.url(dbProperties.host, dbProperties.port, dbProperties.databaseName, dbProperties.instanceName, dbProperties.databaseUrl));
		if (hasResults) {
			log.debug("Resultado : OK");
		} else {
			log.debug("Resultado: FALHA");
		}
		log.debug("{}------------------------------------------------------------", DbTemplate.CRLF);
	}
}
