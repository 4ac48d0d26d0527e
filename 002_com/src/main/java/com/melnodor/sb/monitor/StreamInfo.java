package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamProperties;

/**
 * Statistics for one stream built from StatTuples: the "stup" record gives the id of the last tuple that went
 * through the stream. The delta is the number of tuples since the previous cycle, 0 until a previous cycle was
 * saved (as {@link OperatorInfo} does).
 */
public class StreamInfo {

    private final String name;
    private final StreamProperties props;
    private long lastTupleId;
    private long prevTupleId = -1;
    boolean isActive;

    /**
     * @param n name of the records, the hash of the stream
     * @param props properties of the stream
     */
    StreamInfo(String n, StreamProperties props) {
        this.name = n;
        this.props = props;
    }

    void extractInfo(StatTuple st) {
        if ("stup".equals(st.what)) {
            lastTupleId = st.value;
        }
        isActive = true;
    }

    void saveForNextCycle() {
        prevTupleId = lastTupleId;
    }

    void clear() {
        isActive = false;
    }

    // Rendering access

    /**
     * @return the name of the stream's records (the stream's hash)
     */
    public String getName() {
        return name;
    }

    public StreamProperties getStreamProperties() {
        return props;
    }

    /**
     * @return the id of the last tuple that went through the stream
     */
    public long getTotalTuples() {
        return lastTupleId;
    }

    /**
     * @return the number of tuples that went through the stream this cycle
     */
    public long getDeltaTuples() {
        return prevTupleId < 0 ? 0 : lastTupleId - prevTupleId;
    }
}
