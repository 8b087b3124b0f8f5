/*
 * Handles the installation's Tomcat during an update. It stops Tomcat with the platform's shutdown
 * script, carries local setenv edits into the newly installed scripts, and merges context.xml. The
 * constructor snapshots the bytes of setenv.sh and setenv.bat, so it must run before new files are
 * copied; mergeSetenvFiles later uses those bytes as the old side. The old context.xml can only
 * come from getOldContextXml called before the file is replaced. The two merge methods then
 * rewrite the new file in place.
 */
package br.com.ixrovan.update;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Auxiliar para o Tomcat da instalação: parada, context.xml e setenv. Criado antes de qualquer
 * arquivo ser substituído, guarda os setenv que a instalação tinha.
 */
public class TomcatHelper {

	private static final Logger log = LogManager.getLogger(TomcatHelper.class);
	private static final String[] SETENV = { "setenv.sh", "setenv.bat" };

	private final File tomcatDir;
	private final File contextXml;
	/**
	 * Keyed by script file name, in SETENV order; filled only by the constructor.
	 */
	private final Map<String, byte[]> setenvAntigos = new LinkedHashMap<>();

	public TomcatHelper(File installDir) throws IOException {
		this.tomcatDir = new File(installDir, "tomcat");
		this.contextXml = new File(tomcatDir, "conf" + File.separator + "context.xml");
		for (String setenv : SETENV) {
			File arquivo = new File(tomcatDir, "bin" + File.separator + setenv);
			if (arquivo.isFile()) {
				// Only scripts present at construction are remembered, so a setenv added by the
				// new version is left untouched later.
				setenvAntigos.put(setenv, FileUtils.readFileToByteArray(arquivo));
			}
		}
	}

	public void stopTomcat() {
		// os.name picks the script and shell; for example "Windows 10" selects shutdown.bat run
		// through cmd /c, and anything else uses sh with shutdown.sh.
		boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");
		File shutdown = new File(tomcatDir, "bin" + File.separator + (windows ? "shutdown.bat" : "shutdown.sh"));
		if (!shutdown.isFile()) {
			log.info("-> Tomcat não instalado em {}, nada a parar", tomcatDir.getAbsolutePath());
			return;
		}
		try {
			ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", shutdown.getAbsolutePath())
					: new ProcessBuilder("sh", shutdown.getAbsolutePath());
			Process process = builder.directory(shutdown.getParentFile()).redirectErrorStream(true).start();
			// Output, with stderr merged in, is read to the end before waitFor so the script
			// cannot stall on a full pipe.
			String saida = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
			int retorno = process.waitFor();
			log.info("-> Parada do Tomcat terminou com retorno [{}]", retorno);
			log.debug(saida);
		} catch (IOException e) {
			log.warn("-> Não foi possível parar o Tomcat: {}", e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public void mergeSetenvFiles() throws IOException {
		for (Map.Entry<String, byte[]> antigo : setenvAntigos.entrySet()) {
			File novo = new File(tomcatDir, "bin" + File.separator + antigo.getKey());
			// Skipped when the new version no longer ships that script.
			if (novo.isFile()) {
				PropertiesMerger merger;
				// The template stream is closed before write opens the same file for output; the
				// merger has already read all its lines in the constructor.
				try (FileInputStream template = new FileInputStream(novo)) {
					merger = PropertiesMergerFactory.createMerger(antigo.getKey(), template);
				}
				// Lines from the old script win for every key both files share, and keys found
				// only in the old script are appended at the end.
				merger.merge(new ByteArrayInputStream(antigo.getValue()));
				merger.write(novo);
			}
		}
	}

	public Document getOldContextXml() throws ParserConfigurationException, SAXException, IOException {
		// Returns null when the file is absent, which mergeContextXml treats as nothing to merge.
		return contextXml.isFile() ? novoBuilder().parse(contextXml) : null;
	}

	/**
	 * Cada Resource do texto entra no context.xml, substituindo o de mesmo nome.
	 */
	public void mergeContextXmlWithSelectedDb(String resourcesXml)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		// The new context.xml must already exist, or parsing throws.
		Document context = novoBuilder().parse(contextXml);
		// Wrapping the text in a made-up root lets a fragment with several sibling Resource
		// elements parse as one document.
		Document recursos = novoBuilder()
				.parse(new InputSource(new StringReader("<Resources>" + resourcesXml + "</Resources>")));
		// This finds Resource at any depth of the fragment, while the lookup below searches only
		// the direct children of the context root.
		NodeList lista = recursos.getDocumentElement().getElementsByTagName("Resource");
		for (int i = 0; i < lista.getLength(); i++) {
			Element recurso = (Element) lista.item(i);
			Element existente = filho(context.getDocumentElement(), recurso);
			if (existente != null) {
				context.getDocumentElement().removeChild(existente);
			}
			// importNode copies the element, so the fragment's live NodeList is not changed while
			// the loop runs.
			context.getDocumentElement().appendChild(context.importNode(recurso, true));
		}
		grave(context);
	}

	/**
	 * Acrescenta ao context.xml novo os elementos do antigo que ele não tem (mesmo elemento e
	 * nome); os datasources escolhidos ficam como foram gerados.
	 */
	public void mergeContextXml(Document old)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		if (old == null) {
			return;
		}
		Document context = novoBuilder().parse(contextXml);
		NodeList filhos = old.getDocumentElement().getChildNodes();
		for (int i = 0; i < filhos.getLength(); i++) {
			Node filho = filhos.item(i);
			// Only old elements with no new element of the same tag and name are copied. A
			// generated jdbc/dfe therefore keeps its new version, while a local Environment named
			// local is added.
			if (filho instanceof Element && filho(context.getDocumentElement(), (Element) filho) == null) {
				context.getDocumentElement().appendChild(context.importNode(filho, true));
			}
		}
		grave(context);
	}

	/**
	 * Matches by tag and name attribute among direct children only, returning the first hit.
	 * getAttribute gives an empty string when the attribute is missing, so two unnamed elements of
	 * the same tag count as a match.
	 */
	private static Element filho(Element pai, Element procurado) {
		NodeList filhos = pai.getChildNodes();
		for (int i = 0; i < filhos.getLength(); i++) {
			Node filho = filhos.item(i);
			if (filho instanceof Element && filho.getNodeName().equals(procurado.getNodeName())
					&& ((Element) filho).getAttribute("name").equals(procurado.getAttribute("name"))) {
				return (Element) filho;
			}
		}
		return null;
	}

	private static DocumentBuilder novoBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	private void grave(Document context) throws TransformerException {
		// Rewrites the whole context.xml with a default transformer.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(context),
				new StreamResult(contextXml));
	}
}
