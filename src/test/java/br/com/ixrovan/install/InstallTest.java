/*
 * Runs the installer end to end against the repository at REPO and a local PostgreSQL, each test
 * in its own temporary folder. Console answers come from a RoteiroConsole script, which fails the
 * test on an unexpected question. A closing check in instale makes sure every scripted answer was
 * used. Some tests call Install's package-level members directly to check one step, such as
 * settings.xml generation. Others change global state (System.out, System.in, user.dir, os.name)
 * and restore it in finally blocks.
 */
package br.com.ixrovan.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Instalação e atualização de ponta a ponta contra o repositório stand-in (stubs/) e o
 * PostgreSQL que stubs/iniciar-stubs.sh inicia.
 */
class InstallTest {

	/**
	 * Passed to every Install built here, and expected verbatim in the generated settings.xml.
	 */
	static final String REPO = "http://localhost:8081/repo";

	@TempDir
	Path pasta;

	@Test
	void ajudaMostraAsOpcoes() throws IOException {
		// System.out is swapped to capture the help text and restored in finally, even if main
		// throws.
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try {
			Install.main(new String[] { "--help" });
		} finally {
			System.setOut(original);
		}
		String ajuda = saida.toString("UTF-8");
		for (String opcao : new String[] { "--dir", "--repo", "--update", "--updateSilencioso", "--snapshot" }) {
			assertTrue(ajuda.contains(opcao), ajuda);
		}
		// The help must also name the default repository address.
		assertTrue(ajuda.contains("https://repo.exemplar."), ajuda);
	}

	/**
	 * Fora do jar (target/classes) não há pom.properties: a versão fica vazia.
	 */
	@Test
	void versaoSemPomPropertiesFicaVazia() {
		assertEquals("", VersoesEscolha.obtemVersao());
	}

	@Test
	void log4j2PropertiesDaPastaDeTrabalhoAssumeOLog() throws IOException {
		String pastaDeTrabalho = System.getProperty("user.dir");
		File log = pasta.resolve("instalador.log").toFile();
		FileUtils.writeStringToFile(pasta.resolve("log4j2.properties").toFile(), "appender.a.type=File\nappender.a.name=a\n"
				+ "appender.a.fileName=" + log.getAbsolutePath() + "\nrootLogger.level=info\nrootLogger.appenderRef.a.ref=a\n", "UTF-8");
		// Pointing user.dir at the temp folder makes Install pick up the log4j2.properties written
		// there.
		System.setProperty("user.dir", pasta.toString());
		try {
			Install.main(new String[] { "--help" });
			Install.log.info("registrado pelo log4j2.properties");
		} finally {
			System.setProperty("user.dir", pastaDeTrabalho);
			((LoggerContext) LogManager.getContext(false)).setConfigLocation(null);
		}
		assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("registrado pelo log4j2.properties"));
	}

	@Test
	void instalacaoNovaDeTodosOsModulosEAtualizacaoQueRepeteAUltima() throws Exception {
		File dir = pasta.toFile();
		// Answers must match the order of the questions. The wrong password forces the retry path,
		// and empty answers take defaults. "URL de conexão" is answered twice: first "s", then the
		// custom URL checked below.
		RoteiroConsole console = new RoteiroConsole()
				.responda("Existe configuracao de proxy?", "n")
				.responda("Usuário do repositório", "ixrovan")
				.responda("Senha do repositório", "errada")
				.responda("Tentar novamente ?", "s")
				.responda("Usuário do repositório", "ixrovan")
				.responda("Senha do repositório", "ixrovan123")
				.responda("todos os módulos?", "")
				.responda("Qual banco de dados?", "2")
				.responda("Host ou IP do servidor do banco de dados", "localhost")
				.responda("Porta do banco de dados", "5432")
				.responda("Nome do banco de dados", "ixrovan_dfe")
				.responda("Usuario do banco de dados", "ixrovan")
				.responda("Senha do banco de dados", "ixrovan")
				.responda("URL de conexão", "s")
				.responda("URL de conexão", "jdbc:postgresql://localhost:5432/ixrovan_dfe?ssl=false&connectTimeout=10")
				.responda("Url para printerconsole", "")
				.responda("Diretorio para uso do printerservice", "");
		instale(dir, false, console);

		String settings = FileUtils.readFileToString(new File(dir, "config/settings.xml"), StandardCharsets.UTF_8);
		assertTrue(settings.contains("<url>" + REPO + "</url>"), settings);
		// The local Maven repository is the install folder's canonical path plus backup.
		assertTrue(settings.contains("<localRepository>" + dir.getCanonicalPath() + File.separator + "backup</localRepository>"));
		assertTrue(settings.contains("<username>ixrovan</username>") && settings.contains("<password>ixrovan123</password>"));

		Properties instalador = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "instalador/instalador.properties"))) {
			instalador.load(in);
		}
		// The database password is stored encrypted, and decrypting it gives back the typed value.
		assertEquals("ixrovan", EncryptDecryptUtil.decrypt(instalador.getProperty("senha_bd")));

		String context = ler(dir, "tomcat/conf/context.xml");
		for (String ds : new String[] { "jdbc/dfe", "jdbc/auth", "jdbc/security" }) {
			assertTrue(context.contains("name=\"" + ds + "\""), context);
		}
		// The & from the typed URL is escaped as &amp; inside the XML attribute.
		assertTrue(context.contains("url=\"jdbc:postgresql://localhost:5432/ixrovan_dfe?ssl=false&amp;connectTimeout=10\""), context);
		assertFalse(context.contains("password=\"ixrovan\""));

		String db = ler(dir, "mensageria/config/db.properties");
		assertTrue(db.contains("database=POSTGRESQL") && db.contains("driver=org.postgresql.Driver")
				&& db.contains("url=jdbc:postgresql://localhost:5432/ixrovan_dfe") && db.contains("username=ixrovan"), db);
		assertTrue(ler(dir, "instalador/bd/liquibase.properties").contains("url=jdbc\\:postgresql\\://localhost\\:5432/ixrovan_dfe"));
		assertTrue(new File(dir, "instalador/bd/bd-changes/changelog.xml").isFile());
		assertTrue(ler(dir, "printerconsole/iniciar-printerconsole.sh").contains("http://localhost:9090/printerservice"));
		assertTrue(new File(dir, "txt/nfe_inutilizacao").isDirectory());
		assertTrue(new File(dir, "tomcat/webapps/portal.war").isFile());
		assertTrue(new File(dir, "tomcat/webapps/webservice.war").isFile());
		// The release in the backup metadata is the version passed to Install.
		assertTrue(ler(dir, "backup/ixrovan/ixrovan/maven-metadata-central.xml").contains("<release>3.48.0</release>"));

		// Alterações locais que a atualização deve manter.
		File snapshot = new File(dir, "backup/ixrovan/portal/3.49.0-SNAPSHOT");
		// These local edits must survive the second run below.
		snapshot.mkdirs();
		trocar(dir, "integrador/integrador.properties", "intervalo.segundos=30", "intervalo.segundos=99");
		trocar(dir, "tomcat/bin/setenv.sh", "-Xmx512m", "-Xmx2g");
		trocar(dir, "tomcat/conf/context.xml", "</Context>", "<Environment name=\"local\" type=\"java.lang.String\" value=\"x\"/></Context>");

		// Repeating the last update asks only that one question.
		instale(dir, false, new RoteiroConsole().responda("Repetir última atualização?", "s"));

		assertFalse(snapshot.exists());
		// The snapshot folder is renamed, not deleted: exactly one backup named
		// 3.49.0-SNAPSHOT-…-bkp remains.
		assertEquals(1, new File(dir, "backup/ixrovan/portal").list((d, n) -> n.startsWith("3.49.0-SNAPSHOT-") && n.endsWith("-bkp")).length);
		assertTrue(ler(dir, "integrador/integrador.properties").contains("intervalo.segundos=99"));
		assertTrue(ler(dir, "tomcat/bin/setenv.sh").contains("-Xmx2g"));
		context = ler(dir, "tomcat/conf/context.xml");
		assertTrue(context.contains("name=\"local\""));
		// Splitting on the attribute gives occurrences + 1 pieces, so this checks that jdbc/dfe
		// appears exactly once after the merge.
		assertEquals(1, context.split("name=\"jdbc/dfe\"").length - 1);
	}

	/**
	 * Com proxy e snapshots, cada marcador do template de settings.xml é substituído.
	 */
	@Test
	void settingsComProxyESnapshots() throws IOException {
		Install install = new Install(pasta.toString(), false, REPO, true, "3.48.0");
		// Proxy answers go straight into the install properties instead of through a console.
		Properties respostas = install.configuracao.getInstallProperties();
		respostas.setProperty("configure_proxy", "s");
		respostas.setProperty("servidor_proxy", "proxy.local");
		respostas.setProperty("porta_proxy", "3128");
		respostas.setProperty("usuario_proxy", "pu");
		// The & in the password must come out as &amp; in settings.xml.
		respostas.setProperty("senha_proxy", "p&s");
		respostas.setProperty("no_host_proxy", "localhost");
		install.atualizeArquivoSettings(install.settings, install.configuracao);

		String settings = ler(pasta.toFile(), "config/settings.xml");
		for (String valor : new String[] { "<active>true</active>", "<host>proxy.local</host>", "<port>3128</port>",
				"<username>pu</username>", "<password>p&amp;s</password>", "<nonProxyHosts>localhost</nonProxyHosts>" }) {
			assertTrue(settings.contains(valor), valor);
		}
		// No proxy or server placeholder comment and no disabled flag may remain.
		assertFalse(settings.matches("(?s).*<!-- (proxy|server) -->.*") || settings.contains("<enabled>false</enabled>"), settings);
	}

	@Test
	void atualizacaoAutomaticaSemInstalacaoPreviaFalha() throws IOException {
		Install install = new Install(pasta.toString(), true, REPO, false, "3.48.0");
		// An automatic run with no earlier install in the folder must refuse to proceed.
		IllegalArgumentException erro = assertThrows(IllegalArgumentException.class, () -> install.instala(false));
		assertTrue(erro.getMessage().contains("não encontrou instalação prévia"));
	}

	/**
	 * O ramo Windows da atualização: arquivos do procrun e do YAJSW, e o wrapper.conf mesclado na
	 * segunda vez, uma atualização automática (--update).
	 */
	@Test
	void atualizacaoNoWindowsGeraOsArquivosDeServico() throws Exception {
		File dir = pasta.toFile();
		String os = System.getProperty("os.name");
		// os.name is faked so the code takes its Windows branch on any machine, and it is restored
		// in finally.
		System.setProperty("os.name", "Windows 10");
		try {
			// Only printerservice is selected, so only its questions are asked.
			instale(dir, false, new RoteiroConsole()
					.responda("Existe configuracao de proxy?", "n")
					.responda("Usuário do repositório", "ixrovan")
					.responda("Senha do repositório", "ixrovan123")
					.responda("todos os módulos?", "N")
					.responda("o portal?", "n").responda("o webservice?", "n").responda("o integrador?", "n")
					.responda("a mensageria?", "n").responda("o printerconsole?", "n")
					.responda("o printerservice?", "S").responda("o extrator?", "n").responda("o tomcat?", "n")
					.responda("Diretorio para uso do printerservice", pasta.resolve("impressao").toString()));

			File servico = new File(dir, "printerservice/servico-windows");
			for (String arquivo : new String[] { "procrun-x86.exe", "procrun-x64.exe", "prunmgr.exe",
					"printerservice - editar servico.bat", "printerservice - remover servico.bat" }) {
				assertTrue(new File(servico, arquivo).isFile(), arquivo);
			}
			String criar = ler(servico, "printerservice - criar servico.bat");
			// The service path is filled in, and no %SERVICE_PATH% placeholder is left.
			assertTrue(criar.contains(dir.getAbsolutePath() + "/printerservice") && !criar.contains("%SERVICE_PATH%"));
			String wrapper = ler(servico, "wrapper/yajsw/wrapper.conf");
			assertTrue(wrapper.contains("env.PRINTER_DIR=" + pasta.resolve("impressao")), wrapper);
			assertTrue(new File(pasta.toFile(), "impressao/config/config.properties").isFile());

			// The edited line shares the key wrapper.java.command with the template, so the merge
			// keeps the local value.
			trocar(servico, "wrapper/yajsw/wrapper.conf", "wrapper.java.command=java", "wrapper.java.command=C:/java/bin/java");
			// An empty script: the automatic update must ask nothing at all.
			instale(dir, true, new RoteiroConsole());
			wrapper = ler(servico, "wrapper/yajsw/wrapper.conf");
			assertTrue(wrapper.contains("wrapper.java.command=C:/java/bin/java") && wrapper.contains("env.PRINTER_DIR="), wrapper);
		} finally {
			System.setProperty("os.name", os);
		}
	}

	private static void instale(File dir, boolean automatico, RoteiroConsole console) throws Exception {
		// Resposta reads from this static console, so each call replaces the previous script.
		Resposta.console = console;
		// A single newline on System.in makes any direct read from standard input return instead
		// of blocking.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		new Install(dir.getPath(), automatico, REPO, false, "3.48.0").instala(false);
		// Fails when a scripted answer was never asked for, meaning the installer skipped an
		// expected question.
		assertTrue(console.terminou(), "perguntas do roteiro não feitas");
	}

	private static String ler(File dir, String arquivo) throws IOException {
		return FileUtils.readFileToString(new File(dir, arquivo), StandardCharsets.UTF_8);
	}

	private static void trocar(File dir, String arquivo, String de, String para) throws IOException {
		String conteudo = ler(dir, arquivo);
		// Asserting the original text first makes a changed template fail loudly instead of
		// silently skipping the edit.
		assertTrue(conteudo.contains(de), arquivo + " sem " + de);
		Files.write(new File(dir, arquivo).toPath(), conteudo.replace(de, para).getBytes(StandardCharsets.UTF_8));
	}
}
