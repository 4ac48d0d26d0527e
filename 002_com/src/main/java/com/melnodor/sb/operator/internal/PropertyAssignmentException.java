/*
 * Typecheck exception that also carries the name of the property whose assignment failed and a
 * byte code saying which part of the assignment failed. Each constructor without a code delegates
 * to its counterpart with TYPE_BOTH, so getPropertyAssignmentFailureType returns TYPE_BOTH unless
 * a caller passes its own byte.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;

/**
 * Thrown when there is a issue with the setting of a property
 */

public class PropertyAssignmentException extends TypecheckException {
    
    private String prop;
    private byte type;

    /**
     * Failure codes stored in type: TYPE_NAME is 1, TYPE_VALUE 2, and TYPE_BOTH 3, which is the
     * default.
     */
    public static final byte TYPE_NAME = 1;
    public static final byte TYPE_VALUE = 2;
    public static final byte TYPE_BOTH = 3;
    
    public PropertyAssignmentException(String msg, String prop, byte type) {
        super(msg);
        this.prop = prop;
        this.type = type;
    }

    public PropertyAssignmentException(String msg, String prop) {
        this(msg, prop, (byte) TYPE_BOTH);
    }
    
    public PropertyAssignmentException(String msg, Throwable e, String prop, byte type) {
        super(msg, e);
        this.prop = prop;
        this.type = type;
    }

    public PropertyAssignmentException(String msg, Throwable e, String prop) {
        this(msg, e, prop, (byte) TYPE_BOTH);
    }
    
    public PropertyAssignmentException(Throwable e, String prop, byte type) {
        super(e);
        this.prop = prop;
        this.type = type;
    }
    
    public PropertyAssignmentException(Throwable e, String prop) {
        this(e, prop, (byte) TYPE_BOTH);
    }

    public String getProperty() {
        return prop;
    }
    
    public byte getPropertyAssignmentFailureType() {
        return type;
    }
    
}
