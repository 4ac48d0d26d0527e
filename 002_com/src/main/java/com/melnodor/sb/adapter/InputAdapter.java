package com.melnodor.sb.adapter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

/**
 * This class represents an Input Adapter.
 * An Input Adapter is an Operator that receives input from an external source instead of
 * receiving input from another Operator within the module.
 *
 */
public abstract class InputAdapter extends Operator {
    /**
     * Override Operator.processTuple() to do nothing.
     *
     * @param inputPort  input port number
     * @param tuple input tuple object
     * @throws StreamBaseException  if an error related to StreamBase arises
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        // Input Adapters ignore their input ports
    }

}
