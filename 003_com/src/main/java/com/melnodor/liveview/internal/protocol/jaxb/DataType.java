package com.melnodor.liveview.internal.protocol.jaxb;

/**
 * The field types of the protocol's schema descriptions.
 */
public enum DataType
{
    BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING, TIMESTAMP, BLOB, LIST
}
