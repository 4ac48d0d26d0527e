/*
 * An expression error for interval text that cannot be parsed or used, with its source location.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

public class IntervalFormatException extends ExprException {

    public IntervalFormatException(String s, Location location) {
        super(location, s);
    }

    public IntervalFormatException(String s, Location location, Throwable t) {
        super(location, s, t);
    }

}
