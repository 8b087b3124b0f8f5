/*
 * Immutable proxy settings read by SimpleHttp. The proxy is used only when host is non-blank, and
 * its credentials only when usuario is non-blank. dominio chooses NTLM over Basic.
 */
package br.com.ixrovan.internet.vo;

public class Proxy {

	private final String host;
	private final int porta;
	private final String usuario;
	private final String senha;
	private final String dominio;

	public Proxy(String host, int porta, String usuario, String senha, String dominio) {
		this.host = host;
		this.porta = porta;
		this.usuario = usuario;
		this.senha = senha;
		this.dominio = dominio;
	}

	public String getHost() {
		return host;
	}

	public int getPorta() {
		return porta;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getSenha() {
		return senha;
	}

	public String getDominio() {
		return dominio;
	}
}
