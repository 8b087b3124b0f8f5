package br.com.ixrovan.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Junta um arquivo de configuração novo (template) com o existente: as linhas do template na
 * ordem, onde uma chave (texto antes do primeiro '=') que o arquivo antigo também tem fica com a
 * linha antiga; chaves antigas que o template não tem vão ao final.
 */
public class PropertiesMerger {

	private static final Logger log = LogManager.getLogger(PropertiesMerger.class);

	private final String name;
	private final List<String> template;
	private List<String> resultado;

	PropertiesMerger(String name, InputStream template) throws IOException {
		this.name = name;
		// The template is read with the platform default charset, and so is the old file.
		// FileUtils.writeLines also writes with that charset.
		this.template = IOUtils.readLines(template, Charset.defaultCharset());
	}

	public void merge(InputStream old) throws IOException {
		Map<String, String> antigas = new LinkedHashMap<>();
		for (String linha : IOUtils.readLines(old, Charset.defaultCharset())) {
			String chave = chave(linha);
			if (chave != null) {
				// When a key repeats in the old file, the first line wins and later duplicates are
				// dropped.
				antigas.putIfAbsent(chave, linha);
			}
		}

		resultado = new ArrayList<>();
		for (String linha : template) {
			String chave = chave(linha);
			// Removing the key uses each old line at most once and leaves only unmatched keys for
			// the tail. If the template repeats a key, the first occurrence gets the old line and
			// later ones keep the template line.
			resultado.add(chave != null && antigas.containsKey(chave) ? antigas.remove(chave) : linha);
		}
		resultado.addAll(antigas.values());
		// The count is taken after the removals, so it is the number of old-only keys appended.
		log.debug("-> {}: {} chaves antigas acrescentadas ao final", name, antigas.size());
	}

	public void write(File file) throws IOException {
		// merge must run first; before that resultado is null.
		FileUtils.writeLines(file, resultado);
	}

	private static String chave(String linha) {
		int igual = linha.indexOf('=');
		// Example: "  a.b = 1" gives "a.b". Lines starting with '#' and lines without '=' give
		// null, so comments and blank lines always come from the template.
		String chave = igual < 0 ? "" : linha.substring(0, igual).trim();
		return chave.isEmpty() || chave.startsWith("#") ? null : chave;
	}
}
