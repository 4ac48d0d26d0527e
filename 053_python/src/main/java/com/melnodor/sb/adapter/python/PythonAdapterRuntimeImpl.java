/*
 * Runs the configured script on a Python instance taken from the shared registry for each input
 * tuple. It then emits the input fields plus the script's outputVars on port 0, or an error tuple
 * if the run fails. init must be called first, because it builds the copier and finds the
 * inputVars field that processTuple uses. In asynchronous mode the result is sent from a
 * completion callback through sendOutputAsync; otherwise the calling thread waits on the future
 * and sends the result through sendOutput.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonAdapterRuntimeImpl extends PythonAdapterRuntime {

    private static final Logger logger = LoggerFactory.getLogger(PythonAdapterRuntimeImpl.class);

    /**
     * These field names match those in PythonAdapterSchemas: outputVars is the tuple field added
     * to the output, and inputVars is the optional input field passed to the script.
     */
    private final String OUTPUT_VARS = "outputVars";
    private final String INPUT_VARS = "inputVars";

    private PythonInstance serverInstance;
    private Schema.Field inputVarsField;
    private TupleCopier tupleCopier;
    
    public PythonAdapterRuntimeImpl(PythonAdapter adapter) throws StreamBaseException {
        super(adapter);
    }

    @Override
    public void init() throws StreamBaseException {
        // Copies input values into each output tuple. The output schema built by
        // PythonAdapterSchemas keeps every input field except inputVars and outputVars.
        tupleCopier = new TupleCopier(adapter.getInputSchema(), adapter.getOutputSchema(), false);
        // Null when the input schema has no inputVars field; processTuple then passes null to the
        // instance as the script input.
        inputVarsField =  adapter.getInputSchema().hasField(INPUT_VARS) ? adapter.getInputSchema().getField(INPUT_VARS) : null; 
        // The shared object returned here is not kept; processTuple looks it up again on every
        // tuple.
        PythonInstanceSharedObject.getSharedObject(adapter);
    }

    @Override
    public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {
        // The instance is looked up again for each tuple, so one started, restarted or removed by
        // a Python Instance operator after init is noticed. If no instance is found, the method
        // throws instead of emitting an error tuple.
        serverInstance = PythonInstanceSharedObject.getSharedObject(adapter).getInstance(getInstanceId());
        if (serverInstance == null) {
            throw new StreamBaseException("No instance found to execute");
        }
        Tuple inputVars = inputVarsField != null ? inputTuple.getTuple(inputVarsField) : null;
        if(adapter.isAsynchronous())
        {
            // Three stages follow: thenApply builds the output tuple, thenAccept sends it, and
            // exceptionally handles a failure from any stage, including the script run itself.
            // Checked exceptions are rethrown as RuntimeException because these lambdas cannot
            // throw them.
            serverInstance.process(inputVars, adapter.getScript(), adapter.getOutputVarsSchema())
                .thenApply(outputVars -> { 
                    try {
                        Tuple outputTuple = adapter.getOutputSchema().createTuple();
                        tupleCopier.copyTuple(inputTuple, outputTuple);        
                        outputTuple.setTuple(OUTPUT_VARS, outputVars);
                        return outputTuple;
                    } catch (StreamBaseException e) {
                        throw new RuntimeException(e);
                    }
                })
                .thenAccept(t -> {
                    try {
                        adapter.sendOutputAsync(0, t);
                    } catch (StreamBaseException e) {
                        throw new RuntimeException(e);
                    }
                })
                .exceptionally(throwable -> {
                    try {
                        // A failure from an earlier stage reaches this handler wrapped in a
                        // CompletionException, so its cause is reported instead. A throwable that
                        // is not wrapped is reported as it is.
                        if(throwable instanceof CompletionException)
                        {
                            adapter.sendErrorOutput(throwable.getCause(), 0, inputTuple);                            
                        }
                        else
                        {
                            adapter.sendErrorOutput(throwable, 0, inputTuple);                            
                        }
                    } catch (Throwable e) {
                        // Failures while reporting are only logged, so this handler always
                        // completes normally and returns null.
                        logger.error("Cannot send error tuple", e);
                    }
                    return null;
                }); 
        }
        else
        {
            // The output tuple is built exactly as in the asynchronous branch, but join below
            // blocks this thread until the script finishes.
            CompletableFuture<Tuple> output = serverInstance.process(inputVars, adapter.getScript(), adapter.getOutputVarsSchema())
            .thenApply(outputVars -> { 
                    try {
                        Tuple outputTuple = adapter.getOutputSchema().createTuple();
                        tupleCopier.copyTuple(inputTuple, outputTuple);        
                        outputTuple.setTuple(OUTPUT_VARS, outputVars);
                        return outputTuple;
                    } catch (StreamBaseException e) {
                        throw new RuntimeException(e);
                    }
                });
            Tuple outputTuple = null;
            try {
                // join wraps any failure in a CompletionException, which is unwrapped below in the
                // same way as in the asynchronous branch.
                outputTuple = output.join();
            } catch (Throwable x) {
                try {
                    if(x instanceof CompletionException)
                    {
                        adapter.sendErrorOutput(x.getCause(), 0, inputTuple);                            
                    }
                    else
                    {
                        adapter.sendErrorOutput(x, 0, inputTuple);                            
                    }
                } catch (Throwable e) {
                    logger.error("Cannot send error tuple", e);
                }
                // Returning here means a failed tuple produces only the error output and no normal
                // output.
                return;
            }
            adapter.sendOutput(0, outputTuple);
        }        
    }


    /**
     * For LOCAL, the id is the Local Instance Id resolved as a child of this operator's parent
     * path. This matches the fully qualified name under which a Python Instance operator in the
     * same module registers itself. For GLOBAL, the configured global id is used unchanged.
     */
    private String getInstanceId() {
        return adapter.getInstanceType().equals(PythonAdapter.InstanceType.LOCAL) ? 
            adapter.getPath().getParent().childPath(adapter.getLocalInstanceId()).toString() : adapter.getGlobalInstanceId();
    }
}
