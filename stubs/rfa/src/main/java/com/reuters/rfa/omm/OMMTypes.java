// Stand-in for the RFA Java client: OMM data type codes and their names.
package com.reuters.rfa.omm;

public final class OMMTypes {
    public static final short INT32 = 1, UINT32 = 2, INT = 3, INT64 = 3, UINT = 4, UINT64 = 4, FLOAT = 5, DOUBLE = 6,
        REAL32 = 7, REAL = 8, REAL64 = 8, DATE = 9, TIME = 10, DATETIME = 11, QOS = 12, STATE = 13, ENUM = 14,
        ARRAY = 15, BUFFER = 16, ASCII_STRING = 17, UTF8_STRING = 18, RMTES_STRING = 19, NO_DATA = 128, OPAQUE = 130,
        XML = 131, FIELD_LIST = 132, ELEMENT_LIST = 133, ANSI_PAGE = 134, FILTER_LIST = 135, VECTOR = 136, MAP = 137,
        SERIES = 138, MSG = 141, ARRAY_ENTRY = 256, FIELD_ENTRY = 257, ELEMENT_ENTRY = 258, FILTER_ENTRY = 259,
        VECTOR_ENTRY = 260, SERIES_ENTRY = 261, MAP_ENTRY = 262;

    private OMMTypes() {
    }

    public static String toString(short type) {
        switch (type) {
            case 1: return "INT32";
            case 2: return "UINT32";
            case 3: return "INT";
            case 4: return "UINT";
            case 5: return "FLOAT";
            case 6: return "DOUBLE";
            case 7: return "REAL32";
            case 8: return "REAL";
            case 9: return "DATE";
            case 10: return "TIME";
            case 11: return "DATETIME";
            case 12: return "QOS";
            case 13: return "STATE";
            case 14: return "ENUM";
            case 15: return "ARRAY";
            case 16: return "BUFFER";
            case 17: return "ASCII_STRING";
            case 18: return "UTF8_STRING";
            case 19: return "RMTES_STRING";
            case 128: return "NO_DATA";
            case 130: return "OPAQUE";
            case 131: return "XML";
            case 132: return "FIELD_LIST";
            case 133: return "ELEMENT_LIST";
            case 134: return "ANSI_PAGE";
            case 135: return "FILTER_LIST";
            case 136: return "VECTOR";
            case 137: return "MAP";
            case 138: return "SERIES";
            case 141: return "MSG";
            case 256: return "ARRAY_ENTRY";
            case 257: return "FIELD_ENTRY";
            case 258: return "ELEMENT_ENTRY";
            case 259: return "FILTER_ENTRY";
            case 260: return "VECTOR_ENTRY";
            case 261: return "SERIES_ENTRY";
            case 262: return "MAP_ENTRY";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    /** The type a value of a wire type (INT_1 ... DATETIME_9, 64-80) is read as. */
    static short base(short type) {
        switch (type) {
            case 64: case 66: case 68: case 70: return INT;
            case 65: case 67: case 69: case 71: return UINT;
            case 72: return FLOAT;
            case 73: return DOUBLE;
            case 74: case 75: return REAL;
            case 76: return DATE;
            case 77: case 78: return TIME;
            case 79: case 80: return DATETIME;
            default: return type;
        }
    }
}
