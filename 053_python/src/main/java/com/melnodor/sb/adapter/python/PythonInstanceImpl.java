/*
 * Runs one script on a PythonProxy and returns the script's outputs as a tuple. Each input field
 * is sent as a variable, the script is executed, and each output field is then read back and
 * converted. Both methods are synchronized on the instance.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class PythonInstanceImpl implements PythonInstance {

    private final PythonProxy server;

    public PythonInstanceImpl(PythonProxy server) {
        this.server = server;
    }

    @Override
    public synchronized CompletableFuture<Tuple> process(Tuple inputVars, String script, Schema outputVarsSchema) {
        // The constructor does not check its argument, so a null proxy is rejected here on first
        // use.
        if (this.server == null) {
            throw new IllegalStateException("Underlying process not started");
        }
        // A null input tuple becomes an empty schema, so the loop below sends nothing and never
        // dereferences inputVars.
        Schema inputVarsSchema = inputVars != null ? inputVars.getSchema() : new Schema(null, Collections.<Schema.Field>emptyList());
        // The chain starts from an empty output tuple, and every later stage passes that same
        // tuple along.
        CompletableFuture<Tuple> completeFutureTuple = CompletableFuture.completedFuture(outputVarsSchema.createTuple());
        for (Schema.Field field : inputVarsSchema.fields()) {
            // Each setVariable call is issued as the loop runs; thenCombine only waits for its
            // result and keeps the tuple. So the requests go out as all inputs, then execute, then
            // all reads.
            completeFutureTuple = completeFutureTuple.thenCombine(server.setVariable(field.getName(), Tuple2Python.convert(field.getCompleteDataType(), inputVars.getField(field))), (readTuple, writeTuple) -> {
                return readTuple;
            });
        }
        // The script's own result is dropped; only completion matters.
        completeFutureTuple = completeFutureTuple.thenCombine(this.server.execute(script), (readTuple, writeTuple) -> {
            return readTuple;
        });
        for (Schema.Field field : outputVarsSchema.fields()) {
            completeFutureTuple = completeFutureTuple.thenCombine(server.getVariable(field.getName()), (readTuple, writeTuple) -> {
                try {
                    // A conversion failure is rethrown unchecked, which completes the returned
                    // future exceptionally instead of throwing to the caller.
                    readTuple.setField(field, Python2Tuple.convert(field.getCompleteDataType(), writeTuple));
                    return readTuple;
                } catch (StreamBaseException e) {
                    throw new RuntimeException("Failed setting the field", e);
                }
            });
        }

        return completeFutureTuple;
    }

    @Override
    public synchronized void close() {
        this.server.close();
    }

}
