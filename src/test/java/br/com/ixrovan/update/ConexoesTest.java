/*
 * Checks the two connection tests the installer runs, the repository login through
 * RepositoryHelper and the database connection through DbHelper, each with accepted and rejected
 * credentials. Each test builds its own Configuracao in a temporary folder, sets install
 * properties on it, and then builds a new helper from that Configuracao.
 */
package br.com.ixrovan.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.install.Configuracao;
import br.com.ixrovan.internet.service.SimpleHttp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Os testes de conexão que o instalador faz: autenticação no repositório (stand-in de stubs/) e
 * banco de dados (PostgreSQL de stubs/iniciar-stubs.sh).
 */
class ConexoesTest {

	/**
	 * JUnit gives each test method a new empty folder, so the two tests never share configuration
	 * files.
	 */
	@TempDir
	Path pasta;

	@Test
	void autenticacaoNoRepositorio() throws IOException {
		Configuracao config = configuracao();
		config.getInstallProperties().setProperty("usuario_repositorio", "ixrovan");
		config.getInstallProperties().setProperty("senha_repositorio", "ixrovan123");
		assertTrue(new RepositoryHelper(config, new SimpleHttp()).testaAutenticacao());

		// The same Configuracao is reused with only senha_repositorio changed, so the false result
		// comes from the password alone.
		config.getInstallProperties().setProperty("senha_repositorio", "errada");
		assertFalse(new RepositoryHelper(config, new SimpleHttp()).testaAutenticacao());
	}

	/**
	 * senha_bd gravada criptografada (como o instalador grava) ou em texto puro.
	 */
	@Test
	void conexaoComOBancoDeDados() throws Exception {
		Configuracao config = configuracao();
		config.getInstallProperties().setProperty("tipo_bd", "2");
		config.getInstallProperties().setProperty("servidor_bd", "localhost");
		config.getInstallProperties().setProperty("porta_bd", "5432");
		config.getInstallProperties().setProperty("nome_bd", "ixrovan_dfe");
		config.getInstallProperties().setProperty("usuario_bd", "ixrovan");

		// The encrypted form comes from the same EncryptDecryptUtil the installer uses, and the
		// plain form below must be accepted as well.
		config.getInstallProperties().setProperty("senha_bd", EncryptDecryptUtil.encrypt("ixrovan"));
		assertTrue(new DbHelper(new DbProperties(config)).testeConexao());

		config.getInstallProperties().setProperty("senha_bd", "ixrovan");
		assertTrue(new DbHelper(new DbProperties(config)).testeConexao());

		config.getInstallProperties().setProperty("senha_bd", "errada");
		// A new DbProperties is built from config after each property change.
		assertFalse(new DbHelper(new DbProperties(config)).testeConexao());

		// H2 com URL informada: a URL vale no lugar de servidor, porta e nome.
		config.getInstallProperties().setProperty("tipo_bd", "4");
		config.getInstallProperties().setProperty("url_bd", "jdbc:h2:mem:dfe");
		// senha_bd is still "errada" here, yet this connection is expected to succeed.
		assertTrue(new DbHelper(new DbProperties(config)).testeConexao());
	}

	private Configuracao configuracao() throws IOException {
		// Both the base folder and the settings path are inside the per-test temporary folder, so
		// nothing outside it is read or written.
		return new Configuracao(pasta.toFile(), new File(pasta.toFile(), "config/settings.xml"));
	}
}
