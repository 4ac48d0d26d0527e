package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.ILogStatusManager;

/**
 * Public Wits Adapter interface
 */
public interface IWits {

    /**
     * Called when a {@link Tuple} is received for this Wits Adapter instance
     * @param recordType The Wits record type that is represented by the {@link Tuple}
     * @param tuple The received {@link Tuple}
     */
    void sendWitsTuple(String recordType, Tuple tuple);

    /**
     * Returns the log status manager for this Wits Adapter instance
     * @return
     */
    ILogStatusManager getLogStatusManager();

    /**
     * Evaluate a StreamBase expression against a {@link Tuple}
     * @param expression The expression to evaluate
     * @param opTuple The {@link Tuple} to check
     * @return The result of the evaluation
     * @throws StreamBaseException
     */
    String evaluate(String expression, Tuple opTuple) throws StreamBaseException;
}
