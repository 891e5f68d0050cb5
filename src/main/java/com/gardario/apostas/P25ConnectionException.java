/*
 * Checked exception for connection errors, keeping the message in error too.
 */
package com.gardario.apostas;

public class P25ConnectionException extends Exception {
    /**
     * Empty only until the constructor sets the message.
     */
    String error = "";

    P25ConnectionException(String error) {
        super(error);

        this.error = error;
    }

    public String getError() {
        return error;
    }
}
