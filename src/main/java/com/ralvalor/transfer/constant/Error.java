/*
 * Declares an empty Error class with no fields or methods.
 */
package com.ralvalor.transfer.constant;

public class Error {
}
