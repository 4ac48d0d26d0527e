/*
 * Builds the wrapped PythonInstance only on the first process call and reuses it for every later
 * call. Creation and close share this object's lock. So close before any call never runs the
 * supplier, close after a call closes the built instance, and any process call after close throws
 * IllegalStateException.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class LazyPythonInstance implements PythonInstance {

    private boolean closed = false;
    private PythonInstance instance;
    private final Supplier<PythonInstance> supplier;

    public LazyPythonInstance(Supplier<PythonInstance> supplier) {
        this.supplier = supplier;
    }

    @Override
    public CompletableFuture<Tuple> process(Tuple inputVars, String script, Schema outputVarsSchema) {
        return getInstance().process(inputVars, script, outputVarsSchema);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }

        closed = true;

        if (instance != null) {
            instance.close();
        }
    }

    private synchronized PythonInstance getInstance() {
        if (closed) {
            throw new IllegalStateException("Instance already closed");
        }

        if (instance != null) {
            return instance;
        }

        // A null result from the supplier is stored as is, so the next call runs the supplier
        // again.
        instance = supplier.get();

        return instance;
    }
}
