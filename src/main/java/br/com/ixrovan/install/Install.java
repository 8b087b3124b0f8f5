/*
 * Runs the command-line installer and updater. main parses the options, prints a banner and,
 * unless in silent mode, confirms the version and target directory. It then creates the directory
 * and runs instala on a new Install. instala records the installer version, repository and
 * snapshot flag in the shared Configuracao and checks any previous installation: it refuses a
 * downgrade, may warn, may skip the questions, and renames snapshot caches. When questions are
 * needed it asks about proxy, repository, modules, database and printers, then renders the
 * settings file from a bundled template using those answers, and finally hands the same
 * Configuracao to Update.
 */
package br.com.ixrovan.install;

import br.com.ixrovan.install.questionnaire.AnyAnswerEncryptValidator;
import br.com.ixrovan.install.questionnaire.AnyAnswerValidator;
import br.com.ixrovan.install.questionnaire.DatabaseAnswerValidator;
import br.com.ixrovan.install.questionnaire.InetAddressAnswerValidator;
import br.com.ixrovan.install.questionnaire.NumericAnswerValidator;
import br.com.ixrovan.install.questionnaire.UrlAnswerValidator;
import br.com.ixrovan.install.util.MensagensInstalador;
import br.com.ixrovan.internet.service.SimpleHttp;
import br.com.ixrovan.update.DbHelper;
import br.com.ixrovan.update.DbProperties;
import br.com.ixrovan.update.RepositoryHelper;
import br.com.ixrovan.update.Update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class Install {

    /**
     * Default for the repo option, and also the exact text atualizeArquivoSettings replaces with
     * repoUrl in the template, so it must match the URL written in that template.
     */
    public static final String URL_REPOSITORY = "https://repo.exemplar.example/repo";

    static final Logger log = LogManager.getLogger(Install.class);

    /**
     * Classpath location of the settings template; the constructor places the rendered copy at the
     * same relative path under installDir.
     */
    final String RESOURCE_NAME = "/config/settings.xml";
    final String installDir;
    /**
     * When true, a previous installation is mandatory and the stored answers are reused instead of
     * asking questions.
     */
    final boolean isAutoUpdateMode;
    final String repoUrl;
    /**
     * Unboxed in instala and atualizeArquivoSettings; true enables the template's disabled entries
     * and is stored as "true", otherwise "false".
     */
    final Boolean snapshot;
    final File installDirFile;
    final File settings;
    /**
     * Single holder of install properties, read and written by every question, by the settings
     * renderer and by Update.
     */
    final Configuracao configuracao;
    String versaoInstalador;

    /**
     * Only derives installDirFile, the settings file installDir/config/settings.xml and the
     * Configuracao over them; main has already created the directory before calling this.
     */
    public Install(String installDir, boolean isAutoUpdateMode, String repoUrl, Boolean snapshot, String versaoInstalador) throws IOException {

        this.installDir = installDir;
        this.isAutoUpdateMode = isAutoUpdateMode;
        this.repoUrl = repoUrl;
        this.versaoInstalador = versaoInstalador;
        this.snapshot = snapshot;
        installDirFile = new File(installDir);
        settings = new File(installDirFile, "/config/settings.xml");
        configuracao = new Configuracao(installDirFile, settings);
    }

    public static void main(String[] args) throws IOException {

        // Runs first so that a log4j2.properties in the working directory governs every later log
        // call.
        prepareCustomLog4jProperties();

        /* Entra opcoes de linha de comando */
        OptionParser parser = new OptionParser() {
            {
                accepts("help").withOptionalArg().describedAs("Mostra este help");
                accepts("update").withOptionalArg().describedAs("Atualização em modo automático (informar dir)");
                accepts("updateSilencioso").withOptionalArg().describedAs("Inicia atualização do produto em Modo Silecioso.");
                accepts("dir").withOptionalArg().ofType(String.class).describedAs("Diretorio alvo da instalação").defaultsTo(new File("..").getCanonicalPath());
                accepts("repo").withOptionalArg().ofType(String.class).describedAs("Url do repositório a utilizar").defaultsTo(URL_REPOSITORY);
                accepts("snapshot").withOptionalArg().describedAs("Instala snapshots");
            }
        };

        OptionSet options = parser.parse(args);
        if (options.has("help")) {
            parser.printHelpOn(System.out);
            return;
        }

        boolean update = options.has("update");
        boolean snapshot = options.has("snapshot");
        boolean modoSilecioso = options.has("updateSilencioso");
        // Both dir and repo carry defaults, so valueOf yields a value even when the option is
        // absent.
        String dir = options.valueOf("dir").toString();
        String repoUrl = options.valueOf("repo").toString();
        
        String versaoInstalador = VersoesEscolha.obtemVersao();
        StringBuilder msg = new StringBuilder("\n\n");
        msg.append("\t###########################################################################\n");
        msg.append("\t#                                                                         #\n");
        msg.append("\t#                       INSTALADOR EXEMPLAR DF-e                          #\n");  
        msg.append("\t#                                                                         #\n");        
        // %-53s pads the value to 53 characters so the closing # lines up with the box; longer
        // values push it out of line.
        msg.append("\t#      Versao      = ").append(String.format("%-53s#\n", versaoInstalador));
        msg.append("\t#      Repositorio = ").append(String.format("%-53s#\n", repoUrl));
        msg.append("\t#                                                                         #\n");
        msg.append("\t#                          *** IMPORTANTE ***                             #\n");
        msg.append("\t#    Estamos efetuando uma revisao da matriz de compatibilidade do DFE.   #\n");
        msg.append("\t#          Para mais detalhes verifique a carta patch da versao.          #\n");
        msg.append("\t###########################################################################\n");
        System.out.println(msg.toString());

        // Interactive path: answering no to the version question exits with code 0, and the
        // directory is asked only for a fresh install with no explicit dir argument, an empty
        // answer keeping the default.
        if (!modoSilecioso) {
            if (!Resposta.simOuNao("A versão que deseja instalar/atualizar é a " + versaoInstalador + " ? [S/n]")) {
                System.exit(0);
            }
        
            if (!update && !options.hasArgument("dir")) {
                dir = Resposta.get("\nDiretório de instalação[" + dir + "]: ", false, dir, new AnyAnswerValidator());
            }
        } else {
            // Silent mode always behaves as an automatic update, so instala requires a previous
            // installation and asks nothing.
            update = modoSilecioso;
        }
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }

        // Any exception from instala is logged as fatal, waits for ENTER and exits with code 1;
        // normal completion also ends the JVM explicitly, with code 0.
        Install i = new Install(dir, update, repoUrl, snapshot, versaoInstalador);
        try {
            i.instala(modoSilecioso);
        } catch (Exception e) {
            log.fatal("Nao foi possivel terminar a instalacao devido ao erro: " + e.getMessage(), e);
            Resposta.enter("--> Erro na instalação. Pressione ENTER para sair.");
            System.exit(1);
        }
        System.exit(0);
    }

    private static void prepareCustomLog4jProperties() {
        String log4jProp = System.getProperty("user.dir") + File.separator + "log4j2.properties";
        
        File log4jFile = new File(log4jProp);
        // Without the file the default log4j configuration stays in effect.
        if (log4jFile.exists()){
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.setConfigLocation(log4jFile.toURI());
        }
    }

    void instala(boolean modoSilecioso) throws Exception {

        // Starts as true only for interactive runs; an interactive update can still turn it off by
        // choosing to repeat the last update.
        boolean deveFazerPerguntas = !isAutoUpdateMode;

        // Set before any question, so the saved properties and Update always see this run's
        // version, repository and snapshot flag.
        configuracao.getInstallProperties().setProperty("v_instalador", this.versaoInstalador);
        configuracao.getInstallProperties().setProperty("repo", this.repoUrl);
        configuracao.getInstallProperties().setProperty("snapshot", snapshot ? "true" : "false");

        if (configuracao.isExisteConfigAnterior()) {

            String versaoAnterior = VersoesEscolha.carregaUltimaVersao(installDirFile);
            int versaoAnteriorInt = VersoesEscolha.versaoToInt(versaoAnterior, 0);
            int versaoAtualInt = VersoesEscolha.versaoToInt(this.versaoInstalador, 4000);

            // Downgrade guard: a current version lower than the recorded one ends the program with
            // exit code 0 before anything on disk changes.
            if (versaoAtualInt < versaoAnteriorInt) {
                log.error(" - Ops! A versão do Instalador [{}] é inferior  a versão já instalada [{}]. Favor verificar no portal Exemplar se há uma versão mais atual! ", this.versaoInstalador, versaoAnterior);                
                System.exit(0);
            }

            verificaMensagensAtualizacao(versaoAnteriorInt, versaoAtualInt);

            if (!isAutoUpdateMode) {
                // Yes or an empty answer means repeat, which reuses the stored answers and skips
                // every question; no asks them all again.
                deveFazerPerguntas = !Resposta.simOuNao("Repetir última atualização? [S/n]: ");
            }

            // Runs for every existing installation, whether or not questions follow.
            deleteCache(installDirFile);

        } else if (isAutoUpdateMode) {
            // Automatic update without a previous configuration aborts here; main reports it and
            // exits with code 1.
            throw new IllegalArgumentException("--> Erro: atualização em modo automático não encontrou instalação prévia");
        }

        // Questions come first, then the properties are saved, then the settings file is rendered
        // from those answers.
        if (deveFazerPerguntas) {
            questioneUsuario();
            configuracao.salveAlteracoesEmArquivo();
            atualizeArquivoSettings(settings, configuracao);
        }

        // Reached by every path that did not exit or throw earlier, both fresh installs and
        // updates.
        new Update(configuracao).startUpdate(modoSilecioso);
    }

    private void verificaMensagensAtualizacao(int versaoAnteriorInt, int versaoAtualInt) throws Exception{
        boolean continuar = true;
        // Only a known previous version (above 0) under 3470 triggers the warning and a mandatory
        // yes/no where an empty answer counts as no; for example 3400 asks, while 0 or 3470 skip
        // it.
        if(versaoAnteriorInt > 0 && versaoAnteriorInt < 3470){     
            log.warn(MensagensInstalador.MSG_INDICE_CCE);
            continuar = Resposta.simOuNaoObrigatorio("Deseja continuar com a atualização? [s/N]: ");
        }
        if(!continuar){
            System.exit(0);
        }
    }

    private void questioneUsuario() throws IOException {
        // The proxy is asked before the repository because the repository connection is tested
        // right after its credentials are entered.
        configureProxy();
        configuraRepositorio();
        configureModulos();
    }

    private void configuraRepositorio() {
        configuracao.pergunte("usuario_repositorio", "Usuário do repositório Exemplar: ",
                new AnyAnswerValidator());
        configuracao.pergunte("senha_repositorio", "Senha do repositório Exemplar: ",
                new AnyAnswerValidator());
        // On failure this may call configuraRepositorio again, so the two recurse until
        // authentication succeeds or the user declines.
        testeConexaoRepositorio(configuracao);
    }

    private void configureProxy() {
        // The proxy details are asked only on yes; the proxy password goes through senha rather
        // than a plain question.
        boolean existeProxy = configuracao.pergunteSimNao("configure_proxy", "Existe configuracao de proxy?", false);
        if (existeProxy) {
            configuracao.pergunteComOpcaoAnterior("servidor_proxy", "Host ou IP do proxy: ", new InetAddressAnswerValidator());
            configuracao.pergunteComOpcaoAnterior("porta_proxy", "Porta do proxy: ", new NumericAnswerValidator());
            configuracao.pergunteComOpcaoAnterior("dominio_proxy", "Domínio do proxy: ", new InetAddressAnswerValidator());
            configuracao.pergunteComOpcaoAnterior("usuario_proxy", "Usuario do proxy: ", new AnyAnswerValidator());
            configuracao.senha("senha_proxy", "Senha do proxy: ", new AnyAnswerValidator());
            configuracao.pergunteComOpcaoAnterior("no_host_proxy", "Hosts ou IPs fora do proxy: ", new AnyAnswerValidator());
        }
    }

    private void configureModulos() throws IOException {

        boolean todos = configuracao.pergunteSimNao("todos", "Deseja instalar/atualizar todos os módulos?", true);

        boolean portal = false;
        boolean integrador = false;
        boolean webservice = false;
        boolean mensageria = false;
        boolean printerconsole = false;
        boolean printerservice = false;
        boolean extrator = false;

        if (!todos) {
            portal = configuracao.pergunteSimNao("portal", "Deseja instalar/atualizar o portal?", false);
            webservice = configuracao.pergunteSimNao("webservice", "Deseja instalar/atualizar o webservice?", false);
            integrador = configuracao.pergunteSimNao("integrador", "Deseja instalar/atualizar o integrador?", false);
            mensageria = configuracao.pergunteSimNao("mensageria", "Deseja instalar/atualizar a mensageria?", false);
            printerconsole = configuracao.pergunteSimNao("printerconsole", "Deseja instalar/atualizar o printerconsole?", false);
            printerservice = configuracao.pergunteSimNao("printerservice", "Deseja instalar/atualizar o printerservice?", false);
            extrator = configuracao.pergunteSimNao("extrator", "Deseja instalar/atualizar o extrator?", false);
            configuracao.pergunteSimNao("tomcat", "Deseja instalar/atualizar o tomcat?", false);
        }

        if (todos || portal || webservice || mensageria) {
            configureBancoDeDados(configuracao, installDirFile);
            testeBancoDeDados(configuracao);
        }

        if (todos || printerconsole) {
            configurePrinterConsole(configuracao);
        }

        if (todos || printerservice) {
            configurePrinterService(configuracao, installDirFile);
        }
    }

    private void configureBancoDeDados(Configuracao configuracao, File installDirFile) throws IOException {

        // The answer selects the prompts below: "1" asks for an Oracle SID, "3" adds the SQL
        // Server instance question, and any other value asks for a database name.
        String tipoBaseDados = configuracao.pergunte("tipo_bd", "Qual banco de dados? [1]Oracle [2]Postgres [3]SQL Server: ", new DatabaseAnswerValidator());

        configuracao.pergunteComOpcaoAnterior("servidor_bd", "Host ou IP do servidor do banco de dados: ", new InetAddressAnswerValidator());
        configuracao.pergunteComOpcaoAnterior("porta_bd", "Porta do banco de dados: ", new NumericAnswerValidator());

        if (tipoBaseDados.equals("1")) {
            configuracao.pergunteComOpcaoAnterior("nome_bd", "Oracle System ID (SID): ", new AnyAnswerValidator());
        } else {
            configuracao.pergunteComOpcaoAnterior("nome_bd", "Nome do banco de dados (database name): ", new AnyAnswerValidator());
        }

        if (tipoBaseDados.equals("3")) {
            boolean instance = configuracao.pergunteSimNao("configure_instancia_bd", "Deseja utilizar instancia? ", false);

            if (instance) {
                configuracao.pergunteComOpcaoAnterior("instancia_bd", "Nome da instancia: ", new AnyAnswerValidator());
            } else {
                // Overwrites any instance stored by an earlier run, so a connection without an
                // instance does not inherit an old one.
                configuracao.getInstallProperties().setProperty("instancia_bd", "");
            }
        }

        configuracao.pergunteComOpcaoAnterior("usuario_bd", "Usuario do banco de dados: ", new AnyAnswerValidator());
        // AnyAnswerEncryptValidator is the type Resposta.get checks to store a password answer
        // encrypted.
        configuracao.senha("senha_bd", "Senha do banco de dados: ", new AnyAnswerEncryptValidator());

        boolean configuraUrl = configuracao.pergunteSimNao("configure_url_bd", "Deseja informar manualmente uma URL de conexão com o banco de dados? ", false);
        if (configuraUrl) {
            configuracao.pergunteComOpcaoAnterior("url_bd", "URL de conexão com o banco de dados: ", new AnyAnswerValidator());
        } else {
            // Clears any manual URL kept from an earlier run.
            configuracao.getInstallProperties().setProperty("url_bd", "");
        }

    }

    void testeBancoDeDados(Configuracao configuracao) throws IOException {

        DbHelper helper = new DbHelper(new DbProperties(configuracao));
        boolean configDatabaseValido = helper.testeConexao();

        String msg = "--> Erro: não foi possível obter conexão com essa configuracação de base de dados. ";
        // A failed test can be accepted (default no); declining throws with the same message and
        // ends the installation through main.
        if (!configDatabaseValido && !configuracao.pergunteSimNao("erro_conexao_bd_continuar", msg + "Continuar mesmo assim ?", false)) {
            throw new IllegalArgumentException(msg);
        }

    }

    void testeConexaoRepositorio(Configuracao configuracao) {

        RepositoryHelper repositoryHelper = new RepositoryHelper(configuracao, new SimpleHttp());
        boolean configRepositorioValida = repositoryHelper.testaAutenticacao();

        String msg = "--> Erro: não foi possível realizar autenticação no repositório Exemplar. ";
        // Default yes: retrying re-asks the credentials via configuraRepositorio, while declining
        // throws.
        if (!configRepositorioValida) {
            if (!configuracao.pergunteSimNao("erro_autenticacao_repositorio", msg+"Tentar novamente ?", true)) {
                throw new IllegalArgumentException(msg);
            } else {
                this.configuraRepositorio();
            }
        }
    }

    void configurePrinterConsole(Configuracao configuracao) throws IOException {
        // The localhost URL is shown as the default for an empty answer.
        configuracao.pergunteExibindoDefault("PRINTER_SERVICE_URL", "Url para printerconsole acessar printerservice: ",
                "http://localhost:9090/printerservice", new UrlAnswerValidator());
    }

    void configurePrinterService(Configuracao configuracao, File installDirFile) throws IOException {
        // Default is installDir/printerservice/PRINTER_DIR.
        configuracao.pergunteExibindoDefault("PRINTER_DIR", "Diretorio para uso do printerservice: ",
                installDirFile + File.separator + "printerservice" + File.separator + "PRINTER_DIR", new AnyAnswerValidator());
    }

    /**
     * Renders the template by exact text replacement of marker strings, including their trailing
     * comments; a marker absent from the template leaves the text unchanged.
     */
    void atualizeArquivoSettings(File settings, Configuracao config) throws IOException {

        InputStream settingsTemplate = Install.class.getResourceAsStream(RESOURCE_NAME);
        String settingsString;
        try {
            settingsString = IOUtils.toString(settingsTemplate);
        } finally {
            // Closed in finally so the resource stream is released even if reading fails.
            settingsTemplate.close();
        }

        if (snapshot) {
            // The pattern has no regex metacharacters, so every disabled entry in the template is
            // flipped to enabled.
            settingsString = settingsString.replaceAll("<enabled>false</enabled>", "<enabled>true</enabled>");
        }

        settingsString = settingsString.replace(URL_REPOSITORY, repoUrl);
        // settings sits in installDir/config, so its grandparent is the install directory and the
        // local repository becomes installDir/backup, the tree deleteCache scans.
        settingsString = settingsString.replace("<localRepository></localRepository>",
                "<localRepository>" + settings.getParentFile().getParentFile().getCanonicalPath() + File.separator + "backup</localRepository>");
        // Repository and proxy credentials are XML-escaped; host, port and non-proxy hosts are
        // inserted as stored.
        settingsString = settingsString.replace("<username></username><!-- server -->",
                "<username>" + StringEscapeUtils.escapeXml(config.getParametro("usuario_repositorio", "")) + "</username>");
        settingsString = settingsString.replace("<password></password><!-- server -->",
                "<password>" + StringEscapeUtils.escapeXml(config.getParametro("senha_repositorio", "")) + "</password>");

        boolean existeProxy = config.possuiParametro("configure_proxy", false);
        // Always replaced, writing false when no proxy is configured, so the marker never
        // survives.
        settingsString = settingsString.replace("<active>false</active><!-- proxy -->",
                "<active>" + existeProxy + "</active>");

        if (existeProxy) {

            String servidorProxy = config.getParametro("servidor_proxy", "");
            settingsString = settingsString.replace("<host>proxy.somewhere.com</host><!-- proxy -->",
                    "<host>" + servidorProxy + "</host>");

            String portaProxy = config.getParametro("porta_proxy", "");
            settingsString = settingsString.replace("<port>8080</port><!-- proxy -->",
                    "<port>" + portaProxy + "</port>");

            String usuarioProxy = config.getParametro("usuario_proxy", "");
            settingsString = settingsString.replace("<username>proxyuser</username><!-- proxy -->",
                    "<username>" + StringEscapeUtils.escapeXml(usuarioProxy) + "</username>");

            String senhaProxy = config.getParametro("senha_proxy", "");
            settingsString = settingsString.replace("<password>somepassword</password><!-- proxy -->",
                    "<password>" + StringEscapeUtils.escapeXml(senhaProxy) + "</password>");

            String hostsSemProxy = config.getParametro("no_host_proxy", "");
            settingsString = settingsString.replace("<nonProxyHosts>localhost|*.google.com</nonProxyHosts><!-- proxy -->",
                    "<nonProxyHosts>" + hostsSemProxy + "</nonProxyHosts>");
        }

        // Suppliers defer building the arguments until debug logging is enabled.
        log.debug("- Copiando {} para {}", () -> RESOURCE_NAME, settings::getAbsolutePath);
        // Overwrites the settings file, then saves the configuration again after rendering.
        FileUtils.write(settings, settingsString);
        config.salveAlteracoesEmArquivo();
    }

    /**
     * Under installDir/backup/ixrovan/<module>, renames each version directory ending in SNAPSHOT
     * to <name>-<yyyyMMddHHmmss>-bkp; the new name no longer ends in SNAPSHOT, so later runs skip
     * it.
     */
    void deleteCache(File installDirFile) throws IOException {
        String[] modulos = {
            "atualizador",
            "instalador",
            "nfs",
            "portal",
            "webservice",
            "auth",
            "mensageria",
            "security",
            "integrador",
            "dfe",
            "printerconsole",
            "printerservice",
            "warserver",
            "alterarsenha"
        };
        String[] outros = {
            "resolver-status.properties"
        };

        for (String modulo : modulos) {
            File modDir = new File(installDirFile, 
                                    File.separator + "backup" 
                                    + File.separator + "ixrovan" 
                                    + File.separator + modulo);
            // listFiles returns null for a missing or non-directory path, which skips that module.
            if (modDir.listFiles() != null) {
                for (final File modVersion : modDir.listFiles()) {
                    if (modVersion.isDirectory() && modVersion.getName().endsWith("SNAPSHOT")) {
                        modVersion.renameTo(new File(modVersion.getCanonicalPath() 
                                                + "-" 
                                                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) 
                                                + "-" 
                                                + "bkp"));
                    }
                }
            }

            // Removes resolver-status.properties from each module directory; delete simply returns
            // false when the file does not exist.
            for (String outro : outros) {
                File f = new File(modDir, outro);
                f.delete();
            }
        }
    }

}
