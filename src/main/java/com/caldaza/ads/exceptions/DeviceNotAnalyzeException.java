/*
 * A checked exception that carries a message and, when one is supplied, the underlying cause.
 */
package com.caldaza.ads.exceptions;

public class DeviceNotAnalyzeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotAnalyzeException(String message) {
        super(message);
    }

    public DeviceNotAnalyzeException(String message, Throwable cause) {
        super(message, cause);
    }
}
