/*
 * Unchecked exception for bad parameters; the no-argument form supplies a default message.
 */
package com.ralvalor.transfer.exception;

public class ParameterException extends BaseException {
    public ParameterException() {
        super("Parameter Exception");
    }

    public ParameterException(String message) {
        super(message);
    }
}
