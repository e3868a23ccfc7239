/*
 * Carries a status code (-1 when none is given) and a short message alongside the usual exception
 * message.
 */
package com.brinodex.android.remote.common;

public class ConnectionException extends UTException {
	
	public int status = -1;
	public String msg = "";

	public ConnectionException() {
	
	}
	
	public ConnectionException(int status, String message) {
		super(message);
		this.status = status;
		this.msg = message;
	}
	public ConnectionException(int status, String message, String detail) {
		// The detail becomes the exception message while msg keeps the short message.
		super(detail);
		this.status = status;
		this.msg = message;
	}
	
	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}
	
	public ConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		// Logs and prints the cause as soon as it is built.
		Util.L.w(String.format("%s  %s", detailMessage, throwable.getMessage()));
		throwable.printStackTrace();
	}
	
	public ConnectionException(Throwable throwable) {
		super(throwable);
	}

}
