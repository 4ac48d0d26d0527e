package com.melnodor.liveview.internal.protocol.jaxb;

/**
 * The scalar value types of the protocol (values of expressions and parameters).
 */
public enum DataTypeType
{
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB
}
