package com.melnodor.sb.apps;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * A Java operator for the client tool tests: puts its property "prefix" before the string field
 * "symbol" of each input tuple and passes the tuple on.
 */
public class PrefixOperator extends Operator implements Parameterizable {

    private static final long serialVersionUID = 1L;

    private String prefix = "";

    public PrefixOperator() {
        setPortHints(1, 1);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        setOutputSchema(0, getInputSchema(0));
    }

    @Override
    public void processTuple(int port, Tuple t) throws StreamBaseException {
        t.setString("symbol", prefix + t.getString("symbol"));
        sendOutput(0, t);
    }
}
