// Stand-in for XCAPI's checked exception.
package com.exegy.xcapi;

public class XCException extends Exception {
    private static final long serialVersionUID = 1L;

    public XCException(String message) {
        super(message);
    }
}
