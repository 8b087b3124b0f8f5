package br.com.ixrovan.update;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cria o PropertiesMerger de um arquivo de configuração; o mesmo merger atende .properties,
 * wrapper.conf e os setenv do Tomcat.
 */
public class PropertiesMergerFactory {

	private PropertiesMergerFactory() {
	}

	/**
	 * The template stream is read fully here but not closed; closing it is left to the caller.
	 */
	public static PropertiesMerger createMerger(String name, InputStream template) throws IOException {
		return new PropertiesMerger(name, template);
	}
}
