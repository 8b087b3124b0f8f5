/*
 * Checks whether the repository credentials in the settings are accepted by sending one
 * authenticated GET through SimpleHttp with the configured proxy. Credentials and proxy values are
 * read from Configuracao on each call; absent keys give empty text, or port 0.
 */
package br.com.ixrovan.update;

import br.com.ixrovan.install.Configuracao;
import br.com.ixrovan.internet.exception.HttpComponenteException;
import br.com.ixrovan.internet.service.SimpleHttp;
import br.com.ixrovan.internet.vo.Autenticacao;
import br.com.ixrovan.internet.vo.BaseResponse;
import br.com.ixrovan.internet.vo.Proxy;

import org.apache.http.HttpStatus;

public class RepositoryHelper {

	private SimpleHttp simpleHttp;
	private Configuracao configuracao;

	public RepositoryHelper(Configuracao configuracao, SimpleHttp simpleHttp) {
		this.configuracao = configuracao;
		this.simpleHttp = simpleHttp;
	}

	public boolean testaAutenticacao() {
		try {

			BaseResponse resposta = simpleHttp.getComAutenticacao(this.obtemDadosAutenticacao(), "https://repositorio.example/artefatos", null, null, this.obtemConfiguracoesDeProxy());
			// Only status 200 counts as success. A redirect, a 401 or any other status gives
			// false, as does HttpComponenteException.
			return resposta.getStatus() == HttpStatus.SC_OK;
		} catch (HttpComponenteException e) {
			return false;
		}
	}

	private Autenticacao obtemDadosAutenticacao() {
		String usuario = configuracao.getParametro("usuario_repositorio", "");
		String senha = configuracao.getParametro("senha_repositorio", "");
		String dominio = configuracao.getParametro("dominio_repositorio", "");
		return new Autenticacao(usuario, senha, dominio);
	}

	private Proxy obtemConfiguracoesDeProxy() {

		String servidorProxy = configuracao.getParametro("servidor_proxy", "");
		String portaProxy = configuracao.getParametro("porta_proxy", "0");
		String usuarioProxy = configuracao.getParametro("usuario_proxy", "");
		String senhaProxy = configuracao.getParametro("senha_proxy", "");
		String dominioProxy = configuracao.getParametro("dominio_proxy", "");
		// A porta_proxy value that is not a whole number makes parseInt throw
		// NumberFormatException, which testaAutenticacao does not catch.
		return new Proxy(servidorProxy, Integer.parseInt(portaProxy), usuarioProxy, senhaProxy, dominioProxy);
	}
}
