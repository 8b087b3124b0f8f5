// Stand-in for the product's artifact repository and its login page (HTTPS /artefatos).
//
// Run with the JDK source launcher (no build): java stubs/RepositorioStandIn.java [options]
// Options (each also read from the environment; the option wins):
//   --porta-http=N      STUB_PORTA_HTTP    default 8081 (Maven repository under /repo/)
//   --porta-https=N     STUB_PORTA_HTTPS   default 443  (GET /artefatos)
//   --repo=DIR          STUB_REPO          default stubs/work/repo (the stand-in modules)
//   --keystore=FILE     STUB_KEYSTORE      default stubs/work/repositorio.jks (password changeit)
// Credentials: STUB_USUARIO / STUB_SENHA, default ixrovan / ixrovan123.
// Started and stopped by stubs/iniciar-stubs.sh.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RepositorioStandIn {

	private static final String REALM = "Basic realm=\"repositorio\"";
	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static String usuario;
	private static String senha;
	private static Path repoStubs;
	private static Path repoLocal;

	public static void main(String[] args) throws Exception {
		Map<String, String> opcoes = new HashMap<>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (!arg.startsWith("--") || i < 0) {
				System.err.println("Opção inválida: " + arg);
				System.exit(2);
			}
			opcoes.put(arg.substring(2, i), arg.substring(i + 1));
		}
		int portaHttp = Integer.parseInt(opcao(opcoes, "porta-http", "STUB_PORTA_HTTP", "8081"));
		int portaHttps = Integer.parseInt(opcao(opcoes, "porta-https", "STUB_PORTA_HTTPS", "443"));
		repoStubs = Paths.get(opcao(opcoes, "repo", "STUB_REPO", "stubs/work/repo")).toAbsolutePath().normalize();
		Path keystore = Paths.get(opcao(opcoes, "keystore", "STUB_KEYSTORE", "stubs/work/repositorio.jks"));
		repoLocal = Paths.get(System.getProperty("user.home"), ".m2", "repository").toAbsolutePath().normalize();
		usuario = env("STUB_USUARIO", "ixrovan");
		senha = env("STUB_SENHA", "ixrovan123");

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", portaHttp), 0);
		http.createContext("/repo/", RepositorioStandIn::repositorio);
		http.createContext("/", t -> responda(t, 404, "Não encontrado\n"));
		http.setExecutor(Executors.newCachedThreadPool());

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", portaHttps), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(contextoSsl(keystore, "changeit".toCharArray())));
		https.createContext("/artefatos", RepositorioStandIn::artefatos);
		https.createContext("/", t -> responda(t, 404, "Não encontrado\n"));
		https.setExecutor(Executors.newCachedThreadPool());

		http.start();
		https.start();
		log("iniciado: http://127.0.0.1:" + portaHttp + "/repo/ (" + repoStubs + ", depois " + repoLocal
				+ ") e https://127.0.0.1:" + portaHttps + "/artefatos");
	}

	private static String opcao(Map<String, String> opcoes, String nome, String variavel, String padrao) {
		return opcoes.containsKey(nome) ? opcoes.get(nome) : env(variavel, padrao);
	}

	private static String env(String variavel, String padrao) {
		String valor = System.getenv(variavel);
		return valor == null || valor.isEmpty() ? padrao : valor;
	}

	private static SSLContext contextoSsl(Path keystore, char[] senhaKeystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, senhaKeystore);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senhaKeystore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static boolean autenticado(HttpExchange t) {
		String cabecalho = t.getRequestHeaders().getFirst("Authorization");
		if (cabecalho == null || !cabecalho.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		try {
			String par = new String(Base64.getDecoder().decode(cabecalho.substring(6).trim()), StandardCharsets.UTF_8);
			return par.equals(usuario + ":" + senha);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** GET /artefatos on HTTPS: 200 for the right credentials, 401 otherwise. */
	private static void artefatos(HttpExchange t) throws IOException {
		if (!autenticado(t)) {
			t.getResponseHeaders().set("WWW-Authenticate", REALM);
			responda(t, 401, "Credenciais inválidas\n");
		} else if (!t.getRequestMethod().equals("GET") && !t.getRequestMethod().equals("HEAD")) {
			responda(t, 405, "Método não permitido\n");
		} else {
			responda(t, 200, "Stand-in do repositório: credenciais aceitas\n");
		}
	}

	/** GET/HEAD /repo/<path>: stand-in modules first, then ~/.m2/repository (not for ixrovan/...). */
	private static void repositorio(HttpExchange t) throws IOException {
		if (!autenticado(t)) {
			t.getResponseHeaders().set("WWW-Authenticate", REALM);
			responda(t, 401, "Credenciais inválidas\n");
			return;
		}
		String metodo = t.getRequestMethod();
		if (!metodo.equals("GET") && !metodo.equals("HEAD")) {
			responda(t, 405, "Método não permitido\n");
			return;
		}
		String caminho = t.getRequestURI().getPath().substring("/repo/".length());
		if (caminho.isEmpty() || caminho.contains("..") || caminho.contains("\\") || caminho.startsWith("/")) {
			responda(t, 404, "Não encontrado\n");
			return;
		}
		byte[] conteudo = leia(caminho);
		if (conteudo == null) {
			responda(t, 404, "Não encontrado\n");
			return;
		}
		t.getResponseHeaders().set("Content-Type", "application/octet-stream");
		t.getResponseHeaders().set("Content-Length", Long.toString(conteudo.length));
		if (metodo.equals("HEAD")) {
			t.sendResponseHeaders(200, -1);
			t.close();
			log(t, 200);
			return;
		}
		t.sendResponseHeaders(200, conteudo.length);
		try (OutputStream out = t.getResponseBody()) {
			out.write(conteudo);
		}
		log(t, 200);
	}

	/** The file's bytes, or null. */
	private static byte[] leia(String caminho) throws IOException {
		Path arquivo = procure(caminho);
		return arquivo == null ? null : Files.readAllBytes(arquivo);
	}

	private static Path procure(String caminho) {
		Path noStubs = dentro(repoStubs, caminho);
		if (noStubs != null && Files.isRegularFile(noStubs)) {
			return noStubs;
		}
		String nome = caminho.substring(caminho.lastIndexOf('/') + 1);
		if (caminho.startsWith("ixrovan/") || nome.startsWith("maven-metadata")) {
			return null;
		}
		Path noLocal = dentro(repoLocal, caminho);
		return noLocal != null && Files.isRegularFile(noLocal) ? noLocal : null;
	}

	private static Path dentro(Path raiz, String caminho) {
		Path p = raiz.resolve(caminho).normalize();
		return p.startsWith(raiz) ? p : null;
	}

	private static void responda(HttpExchange t, int status, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		if (t.getRequestMethod().equals("HEAD")) {
			t.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
			t.sendResponseHeaders(status, -1);
			t.close();
		} else {
			t.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = t.getResponseBody()) {
				out.write(bytes);
			}
		}
		log(t, status);
	}

	private static void log(HttpExchange t, int status) {
		log(t.getRemoteAddress().getAddress().getHostAddress() + " " + t.getRequestMethod() + " "
				+ t.getRequestURI() + " " + status);
	}

	private static synchronized void log(String linha) {
		System.out.println(LocalDateTime.now().format(HORA) + " " + linha);
	}
}
