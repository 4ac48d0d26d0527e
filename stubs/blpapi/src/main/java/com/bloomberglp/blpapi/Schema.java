// Stand-in for BLPAPI's Schema: the data types of elements.
package com.bloomberglp.blpapi;

public class Schema {
    public enum Datatype {
        BOOL, CHAR, BYTE, INT32, INT64, FLOAT32, FLOAT64, STRING, BYTEARRAY, DATE, TIME, DECIMAL, DATETIME, ENUMERATION,
        SEQUENCE, CHOICE, CORRELATION_ID
    }

    private Schema() {
    }
}
