/*
 * Carries a CSV parse error message, and once line() is called, the line number where it occurred;
 * getLineNumber returns -1 until then.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/**
 * Class for nuanced errors in parsing CSV input
 */
public class CSVParseException extends StreamBaseException {

	public CSVParseException(String msg) {
        super(msg);
    }

    public CSVParseException(String msg, Throwable e) {
        super(msg, e);
    }
    
    public CSVParseException line(int line) {
        this.line = line;
        return this;
    }
    
    public int getLineNumber() {
        return line;
    }
    
    private int line = -1;
}
