/*
 * Unchecked exception whose only constructor reports unsupported platforms as its message.
 */
package com.ralvalor.transfer.exception;

public class UnsupportedException extends BaseException {
    public UnsupportedException() {
        super("Contains unsupported platforms.");
    }
}
