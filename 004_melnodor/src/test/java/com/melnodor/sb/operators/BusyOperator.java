package com.melnodor.sb.operators;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * A Java operator for the tests: reports an error when it resumes (the container starts), then
 * sends {@link #SENT} tuples (k "thread") from a thread of its own while it passes its input on
 * (reporting an error for k "bad");
 * it still sends a tuple when it is shut down (dropped: its container has stopped).
 */
public class BusyOperator extends Operator implements Parameterizable {

    private static final long serialVersionUID = 1L;

    static final int SENT = 500;

    public BusyOperator() {
        setPortHints(1, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        setOutputSchema(0, getInputSchema(0));
    }

    @Override
    public void resume() throws Exception {
        sendErrorOutput("resumed with a problem");
    }

    @Override
    public void resumed() throws Exception {
        new Thread(() -> {
            try {
                for (int i = 0; i < SENT; i++) {
                    Tuple t = getOutputSchema(0).createTuple();
                    t.setString(0, "thread");
                    sendOutput(0, t);
                }
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Override
    public void shutdown() {
        try {
            sendOutputAsync(0, getOutputSchema(0).createTuple());
            sendOutput(0, getOutputSchema(0).createTuple());
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void processTuple(int port, Tuple t) throws StreamBaseException {
        if ("bad".equals(t.getString(0))) {
            sendErrorOutput("bad input");
        }
        sendOutput(0, t);
    }
}
