/*
 * Rewrites the connection lines of mensageria/config/db.properties under the install folder so
 * they match the database chosen in DbProperties. Lines starting with database, driver, url,
 * username or password, in any case, get a value from the type's template or from the settings.
 * Every other line is copied unchanged, and the file is written back in place.
 */
package br.com.ixrovan.update;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.criptografia.util.InvalidEncryptException;
import br.com.ixrovan.update.templates.DbTemplate;
import br.com.ixrovan.update.templates.DbTemplateFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Auxiliar para o upgrade do Ixrovan DFE
 * 
 */
public class MensageriaHelper {

	final String installDir;
	final DbProperties dbProperties;
	final String CRLF = System.getProperty("line.separator");

	MensageriaHelper(String installDir, DbProperties dbProperties) {
		this.installDir = installDir;
		this.dbProperties = dbProperties;
	}

	public void mergeDbPropertiesWithSelectedDb() throws IOException {
		File dbPropsFile = new File(this.installDir + File.separator + "mensageria" + File.separator + "config" + File.separator + "db.properties");
		DbTemplate t = new DbTemplateFactory().create(dbProperties.dbType);

		String password = dbProperties.password;
		try {
			// If encryption fails, the plain password is written instead.
			password = EncryptDecryptUtil.encrypt(password);
		} catch (InvalidEncryptException e) {
			// no-op
		}

		List<String> linhas = FileUtils.readLines(dbPropsFile);
		String newFile = "";
		for (String linhaAtual : linhas) {
			// The match is on the prefix only, so both "URL=x" and "url = x" are replaced; the
			// first branch that matches wins.
			if (StringUtils.startsWithIgnoreCase(linhaAtual, "database")) {
				linhaAtual = "database=" + t.getDatabase();
			} else if (StringUtils.startsWithIgnoreCase(linhaAtual, "driver")) {
				linhaAtual = "driver=" + t.driver();
			} else if (StringUtils.startsWithIgnoreCase(linhaAtual, "url")) {
				linhaAtual = "url=" + t.url(dbProperties.host, dbProperties.port, dbProperties.databaseName, dbProperties.instanceName, dbProperties.databaseUrl);
			} else if (StringUtils.startsWithIgnoreCase(linhaAtual, "username")) {
				linhaAtual = "username=" + dbProperties.username;
			} else if (StringUtils.startsWithIgnoreCase(linhaAtual, "password")) {
				linhaAtual = "password=" + password;
			}
			// Lines are joined with the platform line separator, and a separator also follows the
			// last line. Reading and writing use the platform default charset.
			newFile += linhaAtual + this.CRLF;
		}
		FileUtils.writeStringToFile(dbPropsFile, newFile);
	}

}
