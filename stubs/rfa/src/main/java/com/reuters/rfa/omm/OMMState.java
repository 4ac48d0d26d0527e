// Stand-in for the RFA Java client: the state of a stream (stream state, data state, code, text).
package com.reuters.rfa.omm;

public class OMMState extends OMMData {
    private final byte streamState;
    private final byte dataState;
    private final short code;
    private final String text;
    private final boolean nack;

    OMMState(byte streamState, byte dataState, short code, String text, boolean nack) {
        super(OMMTypes.STATE);
        this.streamState = streamState;
        this.dataState = dataState;
        this.code = code;
        this.text = text == null ? "" : text;
        this.nack = nack;
    }

    public byte getStreamState() {
        return streamState;
    }

    public byte getDataState() {
        return dataState;
    }

    public short getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public boolean isNackCode() {
        return nack;
    }

    @Override
    public String toString() {
        return Stream.toString(streamState) + " / " + Data.toString(dataState) + " / "
            + (nack ? NackCode.toString(code) : Code.toString(code)) + " / \"" + text + "\"";
    }

    public static final class Stream {
        public static final byte UNSPECIFIED = 0, OPEN = 1, NONSTREAMING = 2, CLOSED_RECOVER = 3, CLOSED = 4,
            REDIRECT = 5;

        private Stream() {
        }

        public static String toString(byte state) {
            switch (state) {
                case 0: return "UNSPECIFIED";
                case 1: return "OPEN";
                case 2: return "NONSTREAMING";
                case 3: return "CLOSED_RECOVER";
                case 4: return "CLOSED";
                case 5: return "REDIRECT";
                default: return "UNKNOWN(" + state + ")";
            }
        }
    }

    public static final class Data {
        public static final byte NO_CHANGE = 0, OK = 1, SUSPECT = 2;

        private Data() {
        }

        public static String toString(byte state) {
            switch (state) {
                case 0: return "NO_CHANGE";
                case 1: return "OK";
                case 2: return "SUSPECT";
                default: return "UNKNOWN(" + state + ")";
            }
        }
    }

    public static final class Code {
        public static final short NONE = 0, NOT_FOUND = 1, TIMEOUT = 2, NOT_ENTITLED = 3, INVALID_ARGUMENT = 4,
            USAGE_ERROR = 5, PREEMPTED = 6, JIT_CONFLATION_STARTED = 7, REALTIME_RESUMED = 8, FAILOVER_STARTED = 9,
            FAILOVER_COMPLETED = 10, GAP_DETECTED = 11, NO_RESOURCES = 12, TOO_MANY_ITEMS = 13, ALREADY_OPEN = 14,
            SOURCE_UNKNOWN = 15, NOT_OPEN = 16, NON_UPDATING_ITEM = 127;

        private static final String[] NAMES = { "NONE", "NOT_FOUND", "TIMEOUT", "NOT_ENTITLED", "INVALID_ARGUMENT",
            "USAGE_ERROR", "PREEMPTED", "JIT_CONFLATION_STARTED", "REALTIME_RESUMED", "FAILOVER_STARTED",
            "FAILOVER_COMPLETED", "GAP_DETECTED", "NO_RESOURCES", "TOO_MANY_ITEMS", "ALREADY_OPEN", "SOURCE_UNKNOWN",
            "NOT_OPEN" };

        private Code() {
        }

        public static String toString(short code) {
            return code >= 0 && code < NAMES.length ? NAMES[code] : code == 127 ? "NON_UPDATING_ITEM" : "CODE(" + code + ")";
        }
    }

    public static final class NackCode {
        public static final short NONE = 0, ACCESS_DENIED = 1, DENIED_BY_SOURCE = 2, SOURCE_DOWN = 3,
            SOURCE_UNKNOWN = 4, NO_RESOURCES = 5, NO_RESPONSE = 6, SYMBOL_UNKNOWN = 8, INVALID_CONTENT = 9;

        private NackCode() {
        }

        public static String toString(short code) {
            switch (code) {
                case 0: return "NONE";
                case 1: return "ACCESS_DENIED";
                case 2: return "DENIED_BY_SOURCE";
                case 3: return "SOURCE_DOWN";
                case 4: return "SOURCE_UNKNOWN";
                case 5: return "NO_RESOURCES";
                case 6: return "NO_RESPONSE";
                case 8: return "SYMBOL_UNKNOWN";
                case 9: return "INVALID_CONTENT";
                default: return "NACK_CODE(" + code + ")";
            }
        }
    }
}
