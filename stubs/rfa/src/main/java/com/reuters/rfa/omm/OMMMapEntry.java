// Stand-in for the RFA Java client: a map entry (action, key and value).
package com.reuters.rfa.omm;

public class OMMMapEntry extends OMMEntry {
    private final byte action;
    OMMData key;

    OMMMapEntry(byte action, short dataType) {
        super(OMMTypes.MAP_ENTRY, dataType);
        this.action = action;
    }

    public byte getAction() {
        return action;
    }

    public OMMData getKey() {
        return key;
    }

    public static final class Action {
        public static final byte UPDATE = 1, ADD = 2, DELETE = 3;

        private Action() {
        }

        public static String toString(byte action) {
            switch (action) {
                case 1: return "UPDATE";
                case 2: return "ADD";
                case 3: return "DELETE";
                default: return "UNKNOWN(" + action + ")";
            }
        }
    }
}
