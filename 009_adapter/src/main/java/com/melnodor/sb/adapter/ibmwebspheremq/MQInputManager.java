package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Contract for reading incoming messages, handling tuples by index, and shutting down.
 */
public interface MQInputManager {

    /** Processes incoming messages. */
    void run();

    /** Processes a tuple for the given index. */
    void processTuple(int index, Tuple inTuple) throws StreamBaseException;

    /** Clean up and shut down. */
    void shutdown();
}
