/*
 * Deletes one named file during an upgrade and never throws. A path that can't be deleted only
 * logs a warning, and any exception is logged as an error, so the upgrade goes on.
 */
package br.com.ixrovan.update;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Auxiliar para o upgrade do Ixrovan DFE, para eliminar arquivos.
 * 
 */
public class DeleteFileHelper {

	private static Logger log = LogManager.getLogger(DeleteFileHelper.class);

	void deleteFile(String fileToDelete) {
		try {
			File file = new File(fileToDelete);
			// isFile is false for directories and for paths that don't exist, so both go straight
			// to the warning.
			if (file.isFile()) {
				if (FileUtils.deleteQuietly(file)) {
					log.debug("{} eliminado!", fileToDelete);
					return;
				}
			}
			log.warn("{} n\u00e3o encontrado para elimina\u00e7\u00e3o. Continuando...", fileToDelete);
		} catch (Exception e) {
			log.error(e);
		}
	}
}
