/*
 * Base for reader adapters that run on their own thread. It holds the output schema, rejects an
 * empty one and publishes it on port 0 at typecheck, and registers itself as a runnable at init;
 * subclasses supply run() and may override processTuple, which does nothing here.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Abstract base class for reader adapters that run on their own thread and
 * emit tuples of a configured schema on output port 0.
 */
public abstract class BinaryReaderCommon extends InputAdapter implements Runnable {
    private Schema _schema;
    private boolean _displayAllTruncationWarnings;
    
    public BinaryReaderCommon() {
        setPortHints(0,1);
        setDisplayAllTruncationWarnings(true);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Registration follows super.init(), so the subclass's init work, such as creating a
        // logger first, completes before the thread is registered.
        registerRunnable(this, true);
    }

    public void processTuple(int inputPort, Tuple tuple) {
        // no input ports, inherit this as no-op
    }

    public void typecheck() throws TypecheckException {
        // An empty schema is rejected before publishing. The schema returned by setOutputSchema
        // then replaces the configured one.
        if (_schema.getFieldCount() == 0) {
            throw new Operator.PropertyTypecheckException(this, "Schema",
                "Output schema must contain at least one field");
        }
        _schema = setOutputSchema(0, _schema);
    }

    public Schema getSchema() {
        return _schema;
    }
    public void setSchema(Schema schema) {
        _schema = schema;
    }

    public boolean isDisplayAllTruncationWarnings() {
        return _displayAllTruncationWarnings;
    }
    public void setDisplayAllTruncationWarnings(boolean allTruncationWarnings) {
        _displayAllTruncationWarnings = allTruncationWarnings;
    }

}
