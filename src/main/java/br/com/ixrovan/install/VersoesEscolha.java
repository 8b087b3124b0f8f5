/*
 * Offers a numbered list of versions read from Maven metadata under the backup folder, and maps
 * the user's answer back to a version. The two-argument constructor fills the list, exibePergunta
 * prints it and ajustaVersao turns a typed index into its entry. The static helpers work on their
 * own, without that list.
 */
package br.com.ixrovan.install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Classe para gerenciar as versoes disponiveis para download 
 * 
 */
public class VersoesEscolha {

	/**
	 * Only the two-argument constructor creates the list; exibePergunta and ajustaVersao need it.
	 */
	private List<String> versoes;

	public VersoesEscolha() {
	}
	
	public VersoesEscolha(File diretorioInstalacao, String modulo) throws IOException {
		versoes = new ArrayList<>();
		this.loadVersoes(diretorioInstalacao, modulo);
	}
	
	public static String carregaUltimaVersao(File diretorioInstalacao) throws IOException {
		File metadata = 
				new File(diretorioInstalacao, 
						"backup"+File.separator+"ixrovan"
									+File.separator+"ixrovan"
									+File.separator+"maven-metadata-central.xml");
		// With no metadata file the result is "0"; otherwise it is the text from the first
		// <release> tag up to the next '<'.
		if (!metadata.exists())
			return "0";
		
		String xml = FileUtils.readFileToString(metadata);
		int inicio = xml.indexOf("<release>")+"<release>".length();
		int fim = xml.indexOf("<", inicio);
		return xml.substring(inicio, fim);
	}
	
	/**
	 * Reads this build's own version from pom.properties on the classpath. A missing file or a
	 * read failure gives the empty string.
	 */
	public static String obtemVersao() {
		try (InputStream inputStream = VersoesEscolha.class.getResourceAsStream("/META-INF/maven/ixrovan/instalador/pom.properties")) {
			if (inputStream == null) {
				return "";
			}
			// carrega propriedades do arquivo pom.properties, gerado em tempo de build a partir do pom.xml	
			Properties properties = new Properties();
			properties.load(inputStream);						
			
			return properties.getProperty("version", "");

		} catch (IOException ioe) {
			return "";
		}
		
	}
	
	/**
	 * Only letters, digits and spaces are kept before parsing: "3.47.0" gives 3470, while
	 * "3.47.0-SNAPSHOT" or a number too large for an int gives defaultValue.
	 */
	public static int versaoToInt(String versao, int defaultValue) {
		versao = versao.replaceAll("[^A-Za-z0-9 ]", "");
		return NumberUtils.toInt(versao, defaultValue);
	}
	
	/**
	 * The bracketed number is the list position that ajustaVersao takes, and LATEST is shown as
	 * Última, e.g. "Qual versão? [0]Última [1]3.47.0 ".
	 */
	public CharSequence exibePergunta() {
		StringBuilder buffer = new StringBuilder("Qual vers\u00e3o?");
		for (int count=0; count<versoes.size(); count++) {
			buffer.append(" ["+ count +"]" + (StringUtils.equals(versoes.get(count),"LATEST") ? "\u00daltima" : versoes.get(count)));
		}
		return buffer.append(" ");
	}
	
	/**
	 * A typed "0" gives LATEST; text that is not a number, or an index outside the list such as
	 * "-1", comes back unchanged.
	 */
	public String ajustaVersao(String versao) {
		try {
			int versaoInt = Integer.parseInt(versao);
			return versoes.get(versaoInt);
		}
		catch  (NumberFormatException nfe) {
			return versao;
		}
		catch  (IndexOutOfBoundsException iobe) {
			return versao;
		}
	}
	
	private void loadVersoes(File diretorioInstalacao, String projeto) throws IOException {
		
		// Added first, so LATEST is index 0 even when no metadata file exists.
		versoes.add("LATEST");
		
		File metadata = 
				new File(diretorioInstalacao, 
						"backup"+File.separator+"ixrovan"
						+File.separator+projeto
						+File.separator+"maven-metadata-central.xml");
		if (!metadata.exists())
			return;
		
		String xml = FileUtils.readFileToString(metadata);
		int inicio = xml.indexOf("<latest>")+"<latest>".length();
		int fim = xml.indexOf("<", inicio);		
		
		// Versions sort as text, not as numbers, so "3.9.0" ranks above "3.47.0"; duplicates are
		// dropped.
		TreeSet<String> versoesOrd = new TreeSet<>();
		
		// The first pass adds the <latest> value; each later pass adds the <version> captured in
		// the pass before and then moves to the next one.
		while (xml.indexOf("<version>", fim)>0) {
			versoesOrd.add(xml.substring(inicio, fim));
			inicio = xml.indexOf("<version>", fim)+"<version>".length();
			fim = xml.indexOf("<", inicio);
		}
		
		int count = 0;
		// The three highest are kept after LATEST, so the list holds one to four entries.
		for (String versao : versoesOrd.descendingSet()) {
			count++;
			versoes.add(versao);
			if (count==3)
				break;
		}
	}

}
