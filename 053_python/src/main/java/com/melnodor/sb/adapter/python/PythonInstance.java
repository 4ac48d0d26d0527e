/*
 * Runs a script on an input tuple and completes later with a tuple of the output schema; close
 * releases the Python environment.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.concurrent.CompletableFuture;

public interface PythonInstance extends AutoCloseable{
    
    CompletableFuture<Tuple> process(Tuple inputTuple, String script, Schema outputSchema);

    @Override
    void close();
}
