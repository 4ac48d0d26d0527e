package com.melnodor.sb.adapter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

/**
 * The super class of all input adapters.
 */
public abstract class InputAdapter extends Operator implements IInputAdapter {
    /**
     * Tuples arriving on any input port are dropped without error.
     */
    @Override
    public void processTuple(int port, Tuple row) throws StreamBaseException {}
}
