/*
 * Checked exception from EncryptDecryptUtil that keeps the cipher or decoding failure as its
 * cause.
 */
package br.com.ixrovan.criptografia.util;

public class InvalidEncryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEncryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
