/*
 * Unchecked base exception, with or without a message, for transfer errors.
 */
package com.ralvalor.transfer.exception;

public class BaseException extends RuntimeException {
    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }
}
