/*
 * Checked exception that carries a message or cause and prints its stack trace when it is
 * constructed, even if a caller later catches it.
 */
package com.brinodex.android.remote.common;

public class UTException extends Exception {

    public UTException() {
        super();
        printStackTrace();
    }

    public UTException(String message) {
        super(message);
        printStackTrace();
    }

    public UTException(String message, Throwable cause) {
        super(message, cause);
        printStackTrace();
    }

    public UTException(Throwable cause) {
        super(cause);
        printStackTrace();
    }
}
