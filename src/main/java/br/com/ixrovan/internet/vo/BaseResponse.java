/*
 * Immutable result of a SimpleHttp GET, holding only the HTTP status code.
 */
package br.com.ixrovan.internet.vo;

public class BaseResponse {

	private final int status;

	public BaseResponse(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
