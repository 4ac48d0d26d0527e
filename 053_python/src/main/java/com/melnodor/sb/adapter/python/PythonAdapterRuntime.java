/*
 * Base class for the Python operator's run-time behaviour: it holds the owning adapter and
 * supplies empty lifecycle hooks that subclasses override as needed. createRuntime is the factory,
 * and it always returns a PythonAdapterRuntimeImpl.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public abstract class PythonAdapterRuntime {

    protected final PythonAdapter adapter;

    public PythonAdapterRuntime(PythonAdapter adapter) {
        this.adapter = adapter;
    }

    public static PythonAdapterRuntime createRuntime(PythonAdapter adapter) throws StreamBaseException {
        return new PythonAdapterRuntimeImpl(adapter);
    }

    public void init() throws StreamBaseException {

    }

    public void resume() throws StreamBaseException {

    }

    public void resumed() throws StreamBaseException {

    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

    }

    public void suspend() throws StreamBaseException {

    }

    public void suspended() throws StreamBaseException {

    }

    public void shutdown() {

    }

}
