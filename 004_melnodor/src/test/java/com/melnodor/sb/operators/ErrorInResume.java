package com.melnodor.sb.operators;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * A Java operator for the tests: reports an error when it resumes (the container starts), then
 * passes its tuples on.
 */
public class ErrorInResume extends Operator implements Parameterizable {

    private static final long serialVersionUID = 1L;

    public ErrorInResume() {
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
    public void processTuple(int port, Tuple t) throws StreamBaseException {
        sendOutput(0, t);
    }
}
