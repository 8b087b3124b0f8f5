/*
 * Performs one authenticated GET and reduces the reply to its status code. The URL gets the query
 * parameters and the headers, and one credentials provider gets the target's credentials. When a
 * proxy host is given, the proxy's own credentials go into that same provider, and the client
 * answers both the server's and the proxy's challenges from it. The response body is read and
 * discarded. The client and response are closed before the method returns.
 */
package br.com.ixrovan.internet.service;

import br.com.ixrovan.internet.exception.HttpComponenteException;
import br.com.ixrovan.internet.vo.Autenticacao;
import br.com.ixrovan.internet.vo.BaseResponse;
import br.com.ixrovan.internet.vo.Proxy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * GET simples com autenticação (NTLM quando há domínio, senão Basic, respondendo ao desafio do
 * servidor), opcionalmente através de um proxy.
 */
public class SimpleHttp {

	/**
	 * autenticacao is dereferenced without a check, so it must be non-null; a null cabecalhos or
	 * parametros just means none are added.
	 */
	public BaseResponse getComAutenticacao(Autenticacao autenticacao, String url, Map<String, String> cabecalhos,
			Map<String, String> parametros, Proxy proxy) throws HttpComponenteException {
		try {
			URIBuilder uri = new URIBuilder(url);
			if (parametros != null) {
				parametros.forEach(uri::addParameter);
			}
			HttpGet get = new HttpGet(uri.build());
			if (cabecalhos != null) {
				cabecalhos.forEach(get::addHeader);
			}

			// The target credentials are scoped to the URL host on any port, so a challenge from
			// another host gets none of them.
			CredentialsProvider credenciais = new BasicCredentialsProvider();
			credenciais.setCredentials(new AuthScope(get.getURI().getHost(), AuthScope.ANY_PORT),
					credenciais(autenticacao.getUsuario(), autenticacao.getSenha(), autenticacao.getDominio()));
			HttpClientBuilder builder = HttpClients.custom().setDefaultCredentialsProvider(credenciais);

			// A proxy whose host is null or blank is ignored entirely; its port is then never
			// read.
			if (proxy != null && StringUtils.isNotBlank(proxy.getHost())) {
				HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPorta());
				builder.setProxy(proxyHost);
				if (StringUtils.isNotBlank(proxy.getUsuario())) {
					// Proxy credentials are scoped to the proxy's exact host and port, and are set
					// only when a proxy user is given.
					credenciais.setCredentials(new AuthScope(proxyHost),
							credenciais(proxy.getUsuario(), proxy.getSenha(), proxy.getDominio()));
				}
			}

			try (CloseableHttpClient client = builder.build(); CloseableHttpResponse resposta = client.execute(get)) {
				// The entity is consumed so the connection is released cleanly; only the status
				// code is returned.
				EntityUtils.consume(resposta.getEntity());
				return new BaseResponse(resposta.getStatusLine().getStatusCode());
			}
		} catch (IOException | URISyntaxException e) {
			// The message carries the original URL, which includes no query parameters because
			// those were added only to the builder.
			throw new HttpComponenteException("Falha na requisição a " + url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A non-blank domain selects NTLM credentials with no workstation; a null, empty or blank
	 * domain gives plain user and password, as used by Basic.
	 */
	private static Credentials credenciais(String usuario, String senha, String dominio) {
		if (StringUtils.isNotBlank(dominio)) {
			return new NTCredentials(usuario, senha, null, dominio);
		}
		return new UsernamePasswordCredentials(usuario, senha);
	}
}
