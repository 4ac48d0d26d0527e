package com.melnodor.sb;

/**
 * Constants shared by the client and the server.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Whether a server is the leader of a high-availability pair. Sent as an int code in packets
     * and XML-RPC calls and as the name in control tuples.
     */
    public enum LeadershipStatus {
        NON_LEADER(0),
        LEADER(1);

        private final int code;

        private LeadershipStatus(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        public static LeadershipStatus decode(int code) throws StreamBaseException {
            for (LeadershipStatus s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            throw new StreamBaseException("Unknown leadership status code " + code);
        }

        /**
         * Decodes a status name (any case) or its int code written as a string.
         */
        public static LeadershipStatus decode(String status) throws StreamBaseException {
            if (status != null) {
                String s = status.trim();
                for (LeadershipStatus ls : values()) {
                    if (ls.name().equalsIgnoreCase(s)) {
                        return ls;
                    }
                }
                try {
                    return decode(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    // not a code either
                }
            }
            throw new StreamBaseException("Unknown leadership status \"" + status + "\"; expected NON_LEADER or LEADER");
        }
    }
}
