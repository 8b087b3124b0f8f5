/*
 * Runs ScriptGenerator.main against the local PostgreSQL database. The test creates and fills a
 * table, then writes the instalador.properties that the generator reads under the folder C:\Msaf.
 * It checks the Liquibase-style insert elements the generator prints to System.out. The finally
 * block restores stdout, deletes the folder and drops the table.
 */
package br.com.ixrovan.install.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * ScriptGenerator sobre o PostgreSQL de stubs/iniciar-stubs.sh; seu DIR, C:\Msaf, é aqui uma
 * pasta do diretório de trabalho, removida ao final.
 */
class ScriptGeneratorTest {

	static final String URL = "jdbc:postgresql://localhost:5432/ixrovan_dfe";

	@Test
	void geraUmInsertPorLinhaDaConsulta() throws Exception {
		// Absolute on Windows; elsewhere this is a folder with that literal name in the working
		// directory.
		File dir = new File("C:\\Msaf");
		PrintStream original = System.out;
		try (Connection conn = DriverManager.getConnection(URL, "ixrovan", "ixrovan")) {
			try (Statement st = conn.createStatement()) {
				st.execute("create schema if not exists msaf_dfe");
				// Dropping and recreating the table gives every run the same three rows.
				st.execute("drop table if exists msaf_dfe.dfe_nat_operacao_municipio");
				st.execute("create table msaf_dfe.dfe_nat_operacao_municipio (nat_oper_municipio int, cidade varchar(7), descricao varchar(20))");
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into msaf_dfe.dfe_nat_operacao_municipio values (?, ?, ?)")) {
				// The rows cover a null column, quotes and an ampersand needing XML escaping, and
				// a second city that must not be exported. The rows are inserted out of key order.
				Object[][] linhas = { { 2, "3118601", null }, { 1, "3118601", "venda \"a\" & cia" }, { 3, "3550308", "outra" } };
				for (Object[] linha : linhas) {
					ps.setInt(1, (Integer) linha[0]);
					ps.setString(2, (String) linha[1]);
					ps.setString(3, (String) linha[2]);
					ps.executeUpdate();
				}
			}
			// The connection settings the generator reads, with the password in plain text here.
			FileUtils.writeStringToFile(new File(dir, "instalador/instalador.properties"),
					"tipo_bd=2\nservidor_bd=localhost\nporta_bd=5432\nnome_bd=ixrovan_dfe\nusuario_bd=ixrovan\nsenha_bd=ixrovan\n", "UTF-8");

			ByteArrayOutputStream saida = new ByteArrayOutputStream();
			System.setOut(new PrintStream(saida, true, "UTF-8"));
			ScriptGenerator.main();
			String inserts = saida.toString("UTF-8");

			// Exactly two inserts: the two rows with city 3118601.
			assertEquals(2, inserts.split("<insert schemaName=\"msaf_dfe\" tableName=\"dfe_nat_operacao_municipio\">").length - 1, inserts);
			String venda = "value=\"venda &quot;a&quot; &amp; cia\"";
			// The escaped text appears, and the key 1 row comes before the key 2 row, whose null
			// column prints as value NULL, even though key 2 was inserted first.
			assertTrue(inserts.contains(venda) && inserts.indexOf(venda) < inserts.indexOf("value=\"NULL\""), inserts);
			// The 3550308 row is filtered out.
			assertTrue(!inserts.contains("3550308"));
		} finally {
			// Cleanup runs even when an assertion fails, so the folder and table never leak into
			// another run.
			System.setOut(original);
			FileUtils.deleteDirectory(dir);
			try (Connection conn = DriverManager.getConnection(URL, "ixrovan", "ixrovan"); Statement st = conn.createStatement()) {
				st.execute("drop table if exists msaf_dfe.dfe_nat_operacao_municipio");
			}
		}
	}
}
