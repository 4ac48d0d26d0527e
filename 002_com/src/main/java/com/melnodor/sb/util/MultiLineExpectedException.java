package com.melnodor.sb.util;

/**
 * Thrown while reading a CSV line that ends inside a quoted value: the value goes on in the next line, which the
 * reader should append (after a newline) before reading the line again.
 */
public class MultiLineExpectedException extends CSVParseException {

    private static final long serialVersionUID = 1L;

    public MultiLineExpectedException(String msg) {
        super(msg);
    }
}
