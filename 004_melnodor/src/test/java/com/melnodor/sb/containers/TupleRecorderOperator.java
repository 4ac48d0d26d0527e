package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Java operator for the container tests: records each input tuple as the operator sees it
 * (its text and which fields are null, after a serialization round trip) and passes it on.
 */
public class TupleRecorderOperator extends Operator implements Parameterizable {

    private static final long serialVersionUID = 1L;

    public static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());

    public TupleRecorderOperator() {
        setPortHints(1, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        setOutputSchema(0, getInputSchema(0));
    }

    @Override
    public void processTuple(int port, Tuple t) throws StreamBaseException {
        Tuple copy = t.getSchema().createTuple(t.toByteBuffer());
        StringBuilder sb = new StringBuilder(copy.toString());
        for (int i = 0; i < t.getSchema().getFieldCount(); i++) {
            if (t.isNull(i) != copy.isNull(i)) {
                sb.append(" round trip changed field ").append(i);
            }
            if (t.isNull(i)) {
                sb.append(" null:").append(i);
            }
        }
        SEEN.add(sb.toString());
        sendOutput(0, t);
    }
}
