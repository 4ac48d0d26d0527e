/*
 * Message-only evaluation error; its error type comes from this class.
 */
package com.melnodor.sb.runtime.exceptions;

public class OutOfOrderException extends EvalException {

    public OutOfOrderException(String s) {
        super(s);
    }

}
