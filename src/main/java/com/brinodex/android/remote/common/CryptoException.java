/*
 * Checked exception that carries an optional message and no cause.
 */
package com.brinodex.android.remote.common;

public class CryptoException extends Exception
{
	public CryptoException() {super();}
	public CryptoException(String message) {super(message);}
}
