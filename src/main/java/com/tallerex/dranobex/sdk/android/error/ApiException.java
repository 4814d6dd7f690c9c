/*
 * Checked SDK exception that wraps a cause and carries public error codes defaulting to -2 and 0.
 */
package com.tallerex.dranobex.sdk.android.error;

public final class ApiException extends Exception {
    public int errorCode = -2;

    public int subCode = 0;

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
