/*
 * Immutable user, password and optional domain for SimpleHttp: a non-blank domain selects NTLM,
 * and otherwise Basic is used.
 */
package br.com.ixrovan.internet.vo;

public class Autenticacao {

	private final String usuario;
	private final String senha;
	private final String dominio;

	public Autenticacao(String usuario, String senha, String dominio) {
		this.usuario = usuario;
		this.senha = senha;
		this.dominio = dominio;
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
