/*
 * Creates the txt exchange folders under the install folder for five modules. Each module gets
 * _entrada, _enviadas, _retorno, _cancelamento and _erro, and some get extra folders. mkdirs also
 * creates missing parents and leaves existing folders as they are; its result is not checked, so a
 * folder that can't be created is passed over silently.
 */
package br.com.ixrovan.update;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Ferramenta para criar novas pastas
 */
public class Pastas {
	
	private Pastas() {}

	public static void criaPastas(File installDirFile) {
		final List<String> modulos = Arrays.asList("nfs", "nfe", "cte", "receptor_nfs", "recebimento");
		final String txt = "txt" + File.separator;

		for (String modulo : modulos) {
			String moduloDir = txt + modulo;
			new File(installDirFile, moduloDir + "_entrada").mkdirs();
			new File(installDirFile, moduloDir + "_enviadas").mkdirs();
			new File(installDirFile, moduloDir + "_retorno").mkdirs();
			new File(installDirFile, moduloDir + "_cancelamento").mkdirs();
			new File(installDirFile, moduloDir + "_erro").mkdirs();

			// Pastas específicas para alguns módulos
			switch (modulo) {
			case "nfe":
			case "cte":
				new File(installDirFile, moduloDir + "_inutilizacao").mkdirs();
				break;

			case "recebimento":
				new File(installDirFile, moduloDir + "_ocorrencia").mkdirs();
				break;

			case "receptor_nfs":
				new File(installDirFile, moduloDir + "_importado").mkdirs();
				new File(installDirFile, moduloDir + "_nao_importado").mkdirs();
				break;
			}
		}
	}
}
