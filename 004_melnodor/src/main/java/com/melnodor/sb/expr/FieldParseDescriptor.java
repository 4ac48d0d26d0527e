package com.melnodor.sb.expr;

import com.melnodor.sb.util.Msg;

/**
 * Describes an expression being parsed for a named field.
 */
public class FieldParseDescriptor extends ParseDescriptor {

    public FieldParseDescriptor(String expr, String fieldName) {
        // The message names both, e.g. expression "a+1" for field "x".
        super(Msg.format("expression \"{0}\" for field \"{1}\"", expr, fieldName));
    }
}
