/*
 * Reads the database connection settings from Configuracao once, into public final fields; an
 * absent key gives empty text, or 0 for the port. The password setting is decrypted when
 * EncryptDecryptUtil accepts it and otherwise kept as stored, so both encrypted and plain values
 * work.
 */
package br.com.ixrovan.update;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.criptografia.util.InvalidEncryptException;
import br.com.ixrovan.install.Configuracao;

public class DbProperties {
	public final String dbType;
	public final String host;
	public final int port;
	public final String databaseName;
	public final String instanceName;
	public final String username;
	public final String password;
	public final String databaseUrl;

	public DbProperties(Configuracao config) {
		this.dbType = config.getParametro("tipo_bd", "");
		this.host = config.getParametro("servidor_bd", "");
		// A porta_bd value that is not a whole number makes the constructor throw
		// NumberFormatException.
		this.port = Integer.valueOf(config.getParametro("porta_bd","0"));
		this.databaseName = config.getParametro("nome_bd", "");
		this.username = config.getParametro("usuario_bd", "");
		this.instanceName = config.getParametro("instancia_bd", "");

		String passwordDecrypt = null;
		try {
			passwordDecrypt = EncryptDecryptUtil.decrypt(config.getParametro("senha_bd", ""));
		} catch (InvalidEncryptException ie) {
			passwordDecrypt = config.getParametro("senha_bd", "");
		}
		this.password = passwordDecrypt;

		this.databaseUrl = config.getParametro("url_bd", "");
	}
}
