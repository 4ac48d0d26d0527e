// Stand-in for the RFA Java client: the filter ids of a source directory service.
package com.reuters.rfa.rdm;

public final class RDMService {
    private RDMService() {
    }

    public static final class FilterId {
        public static final int INFO = 1, STATE = 2, GROUP = 3, LOAD = 4, DATA = 5, LINK = 6;

        private FilterId() {
        }

        public static String toString(int id) {
            switch (id) {
                case 1: return "INFO";
                case 2: return "STATE";
                case 3: return "GROUP";
                case 4: return "LOAD";
                case 5: return "DATA";
                case 6: return "LINK";
                default: return "UNKNOWN(" + id + ")";
            }
        }
    }
}
