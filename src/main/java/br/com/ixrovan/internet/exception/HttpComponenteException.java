/*
 * Checked exception from SimpleHttp that keeps the URI or I/O failure as its cause.
 */
package br.com.ixrovan.internet.exception;

public class HttpComponenteException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpComponenteException(String message, Throwable cause) {
		super(message, cause);
	}
}
