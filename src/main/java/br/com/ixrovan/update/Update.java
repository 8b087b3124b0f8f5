/*
 * Updates an existing installation in place. It stops Tomcat, then for each selected module runs
 * embedded Maven against a temporary pom built from a classpath template to fetch that module's
 * artifacts. Around those fetches it copies launcher scripts and log configurations from classpath
 * resources, merges properties files with the copies already on disk, and on Windows writes
 * service-wrapper files. After the modules it can refresh Tomcat, redeploy wars and update the
 * database. Every Maven call passes through checkExitCode, so the first failed call ends the JVM
 * before any later step runs.
 */
package br.com.ixrovan.update;

import br.com.ixrovan.install.Configuracao;
import br.com.ixrovan.install.Install;
import br.com.ixrovan.update.templates.DfeDataSourcesTemplate;
import br.com.ixrovan.update.templates.DfeDataSourcesTemplateFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.cli.MavenCli;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Update {

	private static Logger log = LogManager.getLogger(Update.class);

	/**
	 * Boolean.valueOf returns false for null and for anything other than "true" in any case, so
	 * only -DignorarMaven=true adds --offline to every Maven call. The property is read once, when
	 * the instance is built.
	 */
	private final boolean IGNORAR_MAVEN = Boolean.valueOf(System.getProperty("ignorarMaven"));

	private final Configuracao config;
	/**
	 * Every output path in this class resolves against this directory, taken from the "dir"
	 * install property; a missing property makes the File constructor throw NullPointerException.
	 */
	private final File installDirFile;

	public Update(Configuracao config) {
		this.config = config;
		this.installDirFile = new File(config.getInstallProperties().getProperty("dir"));
	}

	/**
	 * A nonzero Maven result logs the messages and calls System.exit with that same code, so
	 * nothing after the failing call runs. A zero result returns silently.
	 */
	private static void checkExitCode(int exitCode) {
		if (exitCode != 0) {
			log.error("Houve um erro na instalação/atualização do sistema!");
			log.error("Verifique sua conexão de internet ou se o usuário e senha estão corretos e tente novamente.");
			log.error("Se o problema persistir entre em contato com o suporte da ExemploSoft.");
			System.exit(exitCode);
		}
	}
	
	public void startUpdate(boolean modoSilecioso) throws IOException, ParserConfigurationException, SAXException,
			TransformerFactoryConfigurationError, TransformerException {

		this.config.printStandardOutput();

		TomcatHelper tomcatHelper = new TomcatHelper(this.installDirFile);
		// Tomcat is stopped before any file under the install directory is copied or deleted,
		// including the later removal of tomcat/work and tomcat/lib.
		tomcatHelper.stopTomcat();

		// INSTALADOR
		copieParaArquivoExecutavel("instalador", "iniciar-instalador", this.installDirFile, false);
		// Each call writes both a .bat and a .sh variant of the named launcher, whatever the
		// operating system.
		copieParaArquivoExecutavel("instalador", "atualizar-bd", this.installDirFile, false);
		copieArquivosParaConfiguracaoLog4jInstalador(installDirFile);

		// LIQUIBASE
		String projeto = "liquibase";
		// Liquibase is fetched before bd-changes is unpacked, and both are fetched before any
		// module.
		atualizeProjeto(projeto);

		// BD CHANGES
		atualizeProjetoUnpack("bd-changes");

		// ALTERAR-SENHA
		projeto = "alterarsenha";
		atualizeProjeto(projeto);
		copieParaArquivoExecutavel("alterarsenha", "alterar-senha", installDirFile, false);

		// >>>>>>>>>>>>>>>>>> VERIFICAR QUAIS MODULOS SERAO ATUALIZADOS <<<<<<<<<<<<<<<<<<<<<<

		boolean todos = this.config.possuiParametro("todos", true);
		boolean portal = todos || this.config.possuiParametro("portal", false);
		boolean webservice = todos || this.config.possuiParametro("webservice", false);
		boolean integrador = todos || this.config.possuiParametro("integrador", false);
		boolean mensageria = todos || this.config.possuiParametro("mensageria", false);
		boolean printerservice = todos || this.config.possuiParametro("printerservice", false);
		boolean printerconsole = todos || this.config.possuiParametro("printerconsole", false);
		boolean extrator = todos || this.config.possuiParametro("extrator", false);
		boolean tomcat = this.config.possuiParametro("tomcat", false);

		// >>>>>>>>>>>>>>>>>> ATUALIZAR MODULOS ESCOLHIDOS <<<<<<<<<<<<<<<<<<<<<<

		if (todos || portal) {
			atualizeProjeto("portal");
		}
		if (todos || webservice) {
			atualizeProjeto("webservice");
		}
		if (todos || integrador) {
			projeto = "integrador";
			atualizeProjeto(projeto);
			copieParaArquivoExecutavel(projeto, "iniciar-integrador", this.installDirFile, false);
			gereArquivoPropriedades(projeto, "integrador.properties", this.installDirFile);
			deletarArquivosWrapper(projeto, this.installDirFile);
			geraArquivosProcRun(projeto, this.installDirFile);
			geraArquivosYajsw(projeto, this.installDirFile);
			Pastas.criaPastas(this.installDirFile);
		}
		// One DbProperties instance serves three steps: the mensageria merge, the Tomcat
		// datasource template and the DbHelper database update.
		DbProperties dbProperties = new DbProperties(this.config);
		if (todos || mensageria) {
			projeto = "mensageria";
			atualizeProjeto(projeto);
			copieParaArquivoExecutavel(projeto, "iniciar-mensageria", this.installDirFile, false);
			gereArquivoPropriedades(projeto, "log4j2.properties", this.installDirFile);
			gereArquivoPropriedades(projeto, "config/db.properties", this.installDirFile);
			gereArquivoPropriedades(projeto, "config/email.properties", this.installDirFile);
			deletarArquivosWrapper(projeto, this.installDirFile);
			geraArquivosProcRun(projeto, this.installDirFile);
			geraArquivosYajsw(projeto, this.installDirFile);

			MensageriaHelper mensageriaHelper = new MensageriaHelper(this.config.getInstallProperties().getProperty("dir"),
					dbProperties);
			// This merge runs after config/db.properties has been written or merged above, so it
			// works on the file as it now stands.
			mensageriaHelper.mergeDbPropertiesWithSelectedDb();
		}
		Properties installProperties = this.config.getInstallProperties();

		if (todos || printerconsole) {
			projeto = "printerconsole";
			atualizeProjeto(projeto);

			// With replace true, the script resource is treated as a String.format template and
			// this URL is its single argument. For example, "%s" in the resource becomes the value
			// of PRINTER_SERVICE_URL.
			copieParaArquivoExecutavel(projeto, "iniciar-printerconsole", this.installDirFile, true,
					installProperties.getProperty("PRINTER_SERVICE_URL"));
			deletarArquivosWrapper(projeto, this.installDirFile, "PRINTER_SERVICE_URL",
					installProperties.getProperty("PRINTER_SERVICE_URL"));
			geraArquivosProcRun(projeto, this.installDirFile);
			// The key and value pair is appended to wrapper.conf as an env.PRINTER_SERVICE_URL
			// line, but only when wrapper.conf is created on this run.
			geraArquivosYajsw(projeto, this.installDirFile, "PRINTER_SERVICE_URL",
					installProperties.getProperty("PRINTER_SERVICE_URL"));

			copieArquivosParaConfiguracaoLog4j(projeto, "log4j2.properties", this.installDirFile);
			copieArquivosParaConfiguracaoLog4j(projeto, "warserver-log4j2.xml", this.installDirFile);
		}

		if (todos || printerservice) {
			projeto = "printerservice";
			atualizeProjeto(projeto);
			copieParaArquivoExecutavel(projeto, "iniciar-printerservice", this.installDirFile, true,
					installProperties.getProperty("PRINTER_DIR"));
			// Because an output directory is given, this file goes to
			// PRINTER_DIR/config/config.properties rather than to a path under the install
			// directory.
			gereArquivoPropriedades(projeto, "config/config.properties", this.installDirFile,
					new File(installProperties.getProperty("PRINTER_DIR")));
			deletarArquivosWrapper(projeto, this.installDirFile, "PRINTER_DIR",
					installProperties.getProperty("PRINTER_DIR"));
			geraArquivosProcRun(projeto, this.installDirFile);
			geraArquivosYajsw(projeto, this.installDirFile, "PRINTER_DIR",
					installProperties.getProperty("PRINTER_DIR"));
		}

		if (todos || extrator) {
			projeto = "extrator";
			atualizeProjeto(projeto);
			copieParaArquivoExecutavel(projeto, "iniciar-extrator", this.installDirFile, false);
			copieParaArquivoExecutavel(projeto, "configurar-extrator", this.installDirFile, false);
			deletarArquivosWrapper(projeto, this.installDirFile);
			geraArquivosProcRun(projeto, this.installDirFile);
			geraArquivosYajsw(projeto, this.installDirFile);
		}

		// deleta pasta work sempre

		File work = new File(this.installDirFile, "tomcat" + File.separator + "work");
		// tomcat/work is removed on every run, whichever modules were chosen. Commons IO
		// deleteDirectory does nothing when the directory is absent.
		log.debug("-> Removendo {}, que {} existe",work.getCanonicalPath(),
				(work.exists() ? "" : "não"));
		FileUtils.deleteDirectory(work);

		if (todos || tomcat) {
			// deleta pasta lib
			File lib = new File(this.installDirFile, "tomcat" + File.separator + "lib");
			log.debug("-> Removendo {}, que {} existe",lib.getCanonicalPath(),
					(lib.exists() ? "" : "não"));
			FileUtils.deleteDirectory(lib);

			// The current context.xml has to be read before the Tomcat unpack overwrites it. It is
			// merged back last, after the datasource and setenv merges.
			Document oldContextXml = tomcatHelper.getOldContextXml();

			// Tomcat is always unpacked at LATEST; v_instalador is ignored for it.
			atualizeProjetoUnpack("tomcat");
			DfeDataSourcesTemplate dfeDataSourcesTemplate = new DfeDataSourcesTemplateFactory().create(dbProperties);
			tomcatHelper.mergeContextXmlWithSelectedDb(dfeDataSourcesTemplate.getXml());
			tomcatHelper.mergeSetenvFiles();
			tomcatHelper.mergeContextXml(oldContextXml);
		}

		if (todos || portal) {
			// The war is deployed after any Tomcat refresh, so it lands in the freshly unpacked
			// webapps folder.
			deployPacoteParaTomcat("portal", this.installDirFile);
		}
		if (todos || webservice) {
			deployPacoteParaTomcat("webservice", this.installDirFile);
		}
		
		// The database step runs only when a tipo_bd parameter is present. After the update it
		// removes two specific jars from instalador/bd and its lib folder.
		if (this.config.getParametro("tipo_bd", null) != null) {
			new DbHelper(dbProperties).updateDatabase(installDirFile);
		
			String liquibaseDir = this.installDirFile + File.separator + "instalador" + File.separator + "bd"
					+ File.separator;
			String liquibaseLibDir = liquibaseDir + "lib" + File.separator;
			new DeleteFileHelper().deleteFile(liquibaseDir + "liquibase-core-2.0.5.patch1.jar");
			new DeleteFileHelper().deleteFile(liquibaseLibDir + "sqljdbc4-4.0.2206.100.jar");
		}

		// Silent mode ends the JVM with status 0 on success. Interactive mode waits for ENTER
		// instead.
		if (modoSilecioso) {
			// Ends the JVM with status 0. File.deleteOnExit still removes the temporary poms on
			// this path.
			System.exit(0);
		} else {
			System.out.println("");
			System.out.println("Instalação concluída com sucesso. Pressione ENTER para sair.");
			// Blocks until at least one byte arrives on standard input, typically the ENTER key.
			System.in.read();
		}
	}

	/**
	 * Removes both the packed war and the exploded folder from webapps before copying. For
	 * "portal", <dir>/portal/war/portal.war is copied to <dir>/tomcat/webapps/portal.war.
	 */
	private void deployPacoteParaTomcat(String modulo, File installDirFile) throws IOException {
		File webapps = new File(installDirFile, "tomcat" + File.separator + "webapps");
		File arquivoWar = new File(webapps, modulo + ".war");
		log.debug("-> Removendo {}, que {} existe",arquivoWar.getCanonicalPath(),
				(arquivoWar.exists() ? "" : "não"));
		arquivoWar.delete();
		File pastaWeb = new File(webapps, modulo);
		log.debug("-> Removendo {}, que {} existe",pastaWeb.getCanonicalPath(),
				(pastaWeb.exists() ? "" : "não"));
		FileUtils.deleteDirectory(pastaWeb);
		File warOrigem = new File(installDirFile, modulo + File.separator + "war" + File.separator + modulo + ".war");
		log.debug("-> Copiando {} para {}", warOrigem.getCanonicalPath(), webapps.getCanonicalPath());
		FileUtils.copyFile(warOrigem, arquivoWar);
	}

	/**
	 * The optional values are passed on unchanged to both copies and are used only when replace is
	 * true.
	 */
	private void copieParaArquivoExecutavel(String projeto, String nomeExecutavel, File installDirFile,
			boolean replace, Object... valorVariavel) throws IOException {
		String arquivoNomeBat = nomeExecutavel + ".bat";
		copiaExecutavel(projeto, arquivoNomeBat, installDirFile, replace, valorVariavel);

		String arquivoNomeSH = nomeExecutavel + ".sh";
		copiaExecutavel(projeto, arquivoNomeSH, installDirFile, replace, valorVariavel);
	}

	private void copiaExecutavel(String projeto, String arquivoNome, File installDirFile, boolean replace,
			Object... valorVariavel) throws IOException {
		// The resource name doubles as a path relative to the install directory. For example,
		// "/integrador/iniciar-integrador.sh" is written to
		// <dir>/integrador/iniciar-integrador.sh.
		String resourceName = "/" + projeto + "/" + arquivoNome;
		File arquivoExec = new File(installDirFile, resourceName);
		arquivoExec.getParentFile().mkdirs();
		// An existing launcher matched by arquivoNaoDeveSerAlterado is kept as it is. Every other
		// script is overwritten on each run.
		if (arquivoExec.exists() && arquivoNaoDeveSerAlterado(arquivoNome)) {
			log.warn("-> Arquivo: {} já existe e não deve ser substituído", arquivoNome);

		} else {
			// The suppliers are evaluated only if debug logging is enabled.
			log.debug("-> Copiando {} para {}", () -> resourceName, arquivoExec::getAbsolutePath);
			InputStream conteudoExecutavel = getClass().getResourceAsStream(resourceName);
			if (replace) {

				try {
					String staticContent = IOUtils.toString(conteudoExecutavel);
					// Every % in such a resource is a format specifier, so any literal percent
					// sign must be written as %% or String.format throws.
					String renderedContent = String.format(staticContent, valorVariavel);
					FileUtils.writeStringToFile(arquivoExec, renderedContent);
				} finally {
					conteudoExecutavel.close();
				}

			} else {
				FileUtils.copyInputStreamToFile(conteudoExecutavel, arquivoExec);
			}
			// chmod a+x runs on any system whose name does not contain "windows". Its exit status
			// is only logged and never checked.
			String sistemaOperacional = System.getProperty("os.name").toLowerCase();
			if (!sistemaOperacional.contains("windows")) {
				ProcessBuilder builder = new ProcessBuilder("chmod", "a+x", arquivoExec.getAbsolutePath());
				Process process = builder.start();
				try {
					log.debug("Execução de chmod para {} terminou com retorno [{}]", arquivoExec.getAbsolutePath(),
							process.waitFor());
				} catch (InterruptedException e) {
					// Restores the interrupt flag that waitFor cleared, then carries on without
					// the chmod result.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Uses a substring match, so both the .bat and the .sh of these five launchers match. For
	 * example, "iniciar-extrator.sh" gives true, while "configurar-extrator.sh" gives false.
	 */
	private Boolean arquivoNaoDeveSerAlterado(String arquivoNome) {

		if (arquivoNome.indexOf("iniciar-integrador") >= 0) {
			return true;
		}

		if (arquivoNome.indexOf("iniciar-mensageria") >= 0) {
			return true;
		}

		if (arquivoNome.indexOf("iniciar-printerservice") >= 0) {
			return true;
		}

		if (arquivoNome.indexOf("iniciar-printerconsole") >= 0) {
			return true;
		}

		if (arquivoNome.indexOf("iniciar-extrator") >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Runs only on Windows and deletes each listed path under <dir>/<projeto> when it exists.
	 * File.delete removes a directory only if it is empty, so each directory is listed after its
	 * contents, such as 64bits/lib before 64bits.
	 */
	private void deletarArquivosWrapper(String projeto, File diretorioInstalacao, String... chaveValorEnv)
			throws IOException {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			String[] resourcesServico = { "wrapper.exe", "wrapper.log", "wrapper.conf", "installService.bat",
					"lib/wrapper.jar", "uninstallService.bat", "lib/wrapper.dll",
					"servico-windows/wrapper/32bits/wrapper.exe", "servico-windows/wrapper/32bits/lib/wrapper.dll",
					"servico-windows/wrapper/32bits/lib/wrapper.jar", "servico-windows/wrapper/64bits/wrapper.exe",
					"servico-windows/wrapper/64bits/lib/wrapper.dll", "servico-windows/wrapper/64bits/lib/wrapper.jar",
					"servico-windows/leia-me servico-windows.txt", "servico-windows/wrapper/64bits/lib",
					"servico-windows/wrapper/32bits/lib", "servico-windows/wrapper/64bits",
					"servico-windows/wrapper/32bits"

			};

			File diretorioProjeto = new File(diretorioInstalacao, projeto);
			for (String resourceServico : resourcesServico) {

				File arquivoServico = new File(diretorioProjeto, resourceServico);
				if (arquivoServico.exists()) {
					log.info("-> Removendo {}, que {} existe", arquivoServico.getCanonicalPath(),
							(arquivoServico.exists() ? "" : "não"));
					arquivoServico.delete();
				}
			}
		}

	}

	/**
	 * Runs only on Windows. It copies three procrun executables and three per-project .bat scripts
	 * into <dir>/<project>/servico-windows. mkdir creates only that last level.
	 */
	private void geraArquivosProcRun(String project, File installDir) throws IOException {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			String procRunFolderName = "servico-windows";

			File projectDir = new File(installDir, project);
			File procRunDir = new File(projectDir, procRunFolderName);
			procRunDir.mkdir();

			// cria os .exe
			String[] resourcesProcRun = { "procrun-x86.exe", "procrun-x64.exe", "prunmgr.exe" };
			for (String resourceServico : resourcesProcRun) {
				InputStream conteudoResource = getClass()
						.getResourceAsStream("/" + procRunFolderName + "/" + resourceServico);
				try {
					File arquivoServico = new File(procRunDir, resourceServico);
					FileUtils.copyInputStreamToFile(conteudoResource, arquivoServico);
				} finally {
					conteudoResource.close();
				}
			}

			// cria scripts .bat
			String[] resourcesProjeto = { project + " - criar servico.bat", project + " - editar servico.bat",
					project + " - remover servico.bat" };

			for (String resourceServico : resourcesProjeto) {
				InputStream conteudoResource = getClass()
						.getResourceAsStream("/" + procRunFolderName + "/" + resourceServico);
				try {
					File arquivoServico = new File(procRunDir, resourceServico.replace("procrun", project));
					FileUtils.copyInputStreamToFile(conteudoResource, arquivoServico);
					String conteudo = FileUtils.readFileToString(arquivoServico);
					// Backslashes become forward slashes before substitution. For example,
					// C:\app\integrador is written into the scripts as C:/app/integrador.
					conteudo = conteudo.replace("%SERVICE_PATH%", projectDir.getAbsolutePath().replace("\\", "/"));
					FileUtils.writeStringToFile(arquivoServico, conteudo);
				} finally {
					conteudoResource.close();
				}
			}
		}
	}

	/**
	 * Runs only on Windows. It unpacks the bundled yajsw.zip into servico-windows/wrapper, then
	 * writes yajsw/wrapper.conf from the project's wrapper-yajsw.conf resource.
	 */
	private void geraArquivosYajsw(String project, File installDir, String... chaveValorEnv) throws IOException {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			String wrapperFolder = "servico-windows/wrapper";
			File projectDir = new File(installDir, project);
			File wrapperDir = new File(projectDir, wrapperFolder);
			wrapperDir.mkdir();

			// unzip yajsw (wrapper) folder
			InputStream conteudoResource = getClass().getResourceAsStream("/" + wrapperFolder + "/yajsw.zip");
			ZipInputStream zis = new ZipInputStream(conteudoResource);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Each entry name is resolved relative to wrapperDir. Parent folders are created
				// before each file is written, because the archive may not list them first.
				File entryDestination = new File(wrapperDir, entry.getName());
				if (entry.isDirectory()) {
					entryDestination.mkdirs();
				} else {
					entryDestination.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(entryDestination);
					IOUtils.copy(zis, out);
					out.close();
				}
			}
			IOUtils.closeQuietly(zis);

			// edit wrapper.conf
			File yajswDir = new File(projectDir, wrapperFolder + "/yajsw");

			InputStream conteudoWrapperConf = getClass().getResourceAsStream("/" + project + "/wrapper-yajsw.conf");
			File wrapperConf = new File(yajswDir, "wrapper.conf");

			FileOutputStream outputWrapperConf = null;
			// An existing wrapper.conf is merged with the new template instead of replaced. In
			// that case the output stream stays null, so no env lines are appended.
			if (wrapperConf.exists()) {
				try (FileInputStream conteudoAntigo = new FileInputStream(wrapperConf)) {
					PropertiesMerger propertiesMerger = PropertiesMergerFactory.createMerger("wrapper.conf",
							conteudoWrapperConf);
					propertiesMerger.merge(conteudoAntigo);
					propertiesMerger.write(wrapperConf);
				} finally {
					conteudoWrapperConf.close();
				}
			} else {
				outputWrapperConf = FileUtils.openOutputStream(wrapperConf);
				try {
					IOUtils.copy(conteudoWrapperConf, outputWrapperConf);
				} finally {
					conteudoWrapperConf.close();
				}
			}
			
			// The stream is non-null only when wrapper.conf was just created. It is still open
			// after the template copy, so the env lines land after the template content. An odd
			// number of values throws IllegalArgumentException.
			if (outputWrapperConf != null) {
			    try {
					// append wrapper env variables
	                if (chaveValorEnv.length % 2 != 0) {
	                    throw new IllegalArgumentException("chaveValorEnv precisa ser em número par, com sequência de chave e valor");
	                }

	    			// Values are read in key and value pairs. For example, {"PRINTER_DIR", "D:/p"}
	    			// yields the line env.PRINTER_DIR=D:/p. A null line ending makes IOUtils use
	    			// the system line separator.
	    			for (int chaveIdx = 0, valorIdx = 1; valorIdx < chaveValorEnv.length; chaveIdx += 2, valorIdx += 2) {
	                    String chave = chaveValorEnv[chaveIdx];
	                    String valor = chaveValorEnv[valorIdx];
	                    IOUtils.writeLines(Arrays.asList("env." + chave + "=" + valor), null, outputWrapperConf);    			
	    			}
			    } finally {
			    	IOUtils.closeQuietly(outputWrapperConf);
			    }
			}
		}
	}

	private void gereArquivoPropriedades(String projeto, String propertiesName, File installDirFile)
			throws IOException {
		gereArquivoPropriedades(projeto, propertiesName, installDirFile, null);

	}

	/**
	 * With outDir null, the target is the install directory plus the resource name; otherwise it
	 * is outDir plus propertiesName. An existing file is merged with the template through a merger
	 * chosen by resource name; a missing one is copied from the template.
	 */
	private void gereArquivoPropriedades(String projeto, String propertiesName, File installDirFile, File outDir)
			throws IOException {
		String resourceName = "/" + projeto + "/" + propertiesName;
		File arquivoPropriedades = new File(outDir != null ? outDir : installDirFile,
				outDir != null ? propertiesName : resourceName);
		log.debug("Copiando " + resourceName + " para " + arquivoPropriedades.getAbsolutePath());
		arquivoPropriedades.getParentFile().mkdirs();
		InputStream conteudoTemplate = getClass().getResourceAsStream(resourceName);
		if (arquivoPropriedades.exists()) {
			try {
				try (FileInputStream conteudoAntigo = new FileInputStream(arquivoPropriedades)) {
					PropertiesMerger propertiesMerger = PropertiesMergerFactory.createMerger(resourceName,
							conteudoTemplate);
					propertiesMerger.merge(conteudoAntigo);
					propertiesMerger.write(arquivoPropriedades);
				}
			} finally {
				conteudoTemplate.close();
			}
		} else {
			FileUtils.copyInputStreamToFile(conteudoTemplate, arquivoPropriedades);
		}
	}

	/**
	 * Builds a temporary pom at the v_instalador version, or LATEST by default, and runs
	 * dependency:copy-dependencies and dependency:copy with the given Maven settings file.
	 */
	private void atualizeProjeto(String projeto) throws IOException {
		// gera um pom.xml temporário com a versão correta do projeto
		File pom = gereArquivoPomTemporario(projeto, this.config.getParametro("v_instalador", "LATEST"));

		// cria os dados para atualização com o maven
		List<String> args = new ArrayList<>();
		// The settings parameter must not be null here, or the File constructor throws
		// NullPointerException.
		args.add("-s=" + new File(this.config.getParametro("settings", null)).getAbsolutePath());
		args.add("-f=" + pom.getAbsolutePath());
		args.add("dependency:copy-dependencies");
		args.add("dependency:copy");

		if (IGNORAR_MAVEN) {
			args.add("--offline");
		}

		// atualiza o projeto
		int exitCode = MavenCli.main(args.toArray(new String[args.size()]), null);
		checkExitCode(exitCode);

	}

	/**
	 * Copia o template pom.xml do projeto para um arquivo temporário,
	 * substituindo a URL do repositório e a versão LATEST pela versão informada.
	 */
	private File gereArquivoPomTemporario(String projeto, String versao) throws IOException {
		// The template is loaded through Install's class, so the /pom/<projeto>.xml resource is
		// resolved against that class.
		String resourcePomTemplate = "/pom/" + projeto + ".xml";
		InputStream pomTemplate = Install.class.getResourceAsStream(resourcePomTemplate);
		String pomString;
		try {
			pomString = IOUtils.toString(pomTemplate);
		} finally {
			pomTemplate.close();
		}
		// The temporary file is removed when the JVM ends, including after System.exit in
		// checkExitCode or in silent mode.
		File arquivoPomTemporario = File.createTempFile("pom" + projeto, ".xml");
		arquivoPomTemporario.deleteOnExit();
		log.debug("Copiando " + resourcePomTemplate + " para " + arquivoPomTemporario.getAbsolutePath());
		// The repository URL is replaced literally, by plain string replace.
		String repoUrl = this.config.getParametro("repo", "http://repo.example/repo");
		pomString = pomString.replace("http://repo.example/repo",
				repoUrl);

		// replaceAll treats the replacement as a regex replacement string, so a version containing
		// $ or \ would not be inserted literally.
		pomString = pomString.replaceAll("<last-version>LATEST</last-version>",
				"<last-version>" + versao + "</last-version>");
		pomString = pomString.replaceAll("<version>LATEST</version>",
				"<version>" + versao + "</version>");
		FileUtils.writeStringToFile(arquivoPomTemporario, pomString);
		return arquivoPomTemporario;
	}

	/**
	 * Only this path passes dependency:unpack. For example, with v_instalador=2.3, bd-changes is
	 * fetched at 2.3 while tomcat stays at LATEST.
	 */
	private void atualizeProjetoUnpack(String projeto) throws IOException {
		String versao = "tomcat".equals(projeto) ? "LATEST" : this.config.getParametro("v_instalador", "LATEST");
		File pom = gereArquivoPomTemporario(projeto, versao);
		ArrayList<String> args = new ArrayList<>();
		args.add("-settings=" + new File(this.config.getParametro("settings", null)).getAbsolutePath());
		args.add("-f=" + pom.getAbsolutePath());
		args.add("dependency:unpack");
		
		if (IGNORAR_MAVEN) {
			args.add("--offline");
		}
		
		int exitCode = MavenCli.main(args.toArray(new String[args.size()]), null);
		checkExitCode(exitCode);
	}

	private void copieArquivosParaConfiguracaoLog4jInstalador(File installDirFile) throws IOException {
		copieArquivosParaConfiguracaoLog("/instalador/", "log4j2.properties", installDirFile);

	}

	private void copieArquivosParaConfiguracaoLog4j(String projeto, String arquivoNome, File installDirFile)
			throws IOException {
		copieArquivosParaConfiguracaoLog("/" + projeto + "/config/", arquivoNome, installDirFile);
	}

	/**
	 * Log configurations are written only when absent and never overwritten. For example,
	 * "/printerconsole/config/" plus "log4j2.properties" becomes
	 * <dir>/printerconsole/config/log4j2.properties.
	 */
	private void copieArquivosParaConfiguracaoLog(String arquivoCaminho, String arquivoNome, File installDirFile)
			throws IOException {
		log.info("Copiando arquivo: " + arquivoCaminho + arquivoNome);
		String resourceName = arquivoCaminho + arquivoNome;

		File arquivoLog = new File(installDirFile, resourceName);
		arquivoLog.getParentFile().mkdirs();

		if (arquivoLog.exists()) {
			log.warn("-> Arquivo: " + arquivoNome + " já existe e não deve ser substituído");

		} else {
			log.debug("-> Copiando " + resourceName + " para " + arquivoLog.getAbsolutePath());
			InputStream conteudoExecutavel = getClass().getResourceAsStream(resourceName);
			FileUtils.copyInputStreamToFile(conteudoExecutavel, arquivoLog);
		}
	}

}
