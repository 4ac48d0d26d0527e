/*
 * Moves tuples through one stream of a running module. sendInput turns an incoming tuple into the
 * internal form with the reverse transformer. It hands the tuple to the stream target only when
 * the stream is an input stream, and then fans it out through every processor in the shared
 * allProcessors array. sendOutput enqueues the tuple on each connected stream target. If client
 * subscriptions exist, it evaluates their filter predicates, serializes the tuple once under the
 * queue lock and enqueues the bytes for each matching subscription. asStreamTarget wraps the
 * processor so other code can write into the stream as if it were a plain StreamTarget.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.List;

public class OutputStreamProcessor {

    private final Module module;

    private final OutputQueue outputQueue;

    private final Module.StreamConnections connections;

    private final StreamTarget target;

    private final DataClassBase transformedDC;

    private final FieldTransformer transformer;

    private final FieldTransformer reverseTransformer;

    private final OutputStreamProcessor[] allProcessors;

    /**
     * The StreamTarget receives the input data sent to this stream.
     *
     * @param module
     * @param cts
     * @param target
     * @param connections
     * @param outputQueue
     * @param allProcessors
     * @throws StreamBaseException
     */
    public OutputStreamProcessor(Module module, CaptureTransformStrategy cts, StreamTarget target, Module.StreamConnections connections, OutputQueue outputQueue, OutputStreamProcessor[] allProcessors) throws StreamBaseException {
        this.module = module;
        this.connections = connections;

        assert connections != null : "null stream info";

        // The RAW stream info for the target's path supplies the schema that both capture
        // transformers and the fallback data class are built from.
        StreamInfo raw = module.getMetaData().getStream(target.getPath(), CaptureTransformStrategy.RAW);

        this.outputQueue = outputQueue;
        this.allProcessors = allProcessors;
        // With no output queue, no transformers exist, so sendInput passes tuples through
        // unchanged and sendOutput gives targets the tuple as it was received.
        if (outputQueue == null) {
            transformedDC = null;
            transformer = null;
            reverseTransformer = null;
        } else {
            transformer = CaptureManager.findCaptureManager(module).getFullTransformerFromInternal(cts, module.name, raw.getProps().getSchema());
            reverseTransformer = CaptureManager.findCaptureManager(module).getFullTransformerToInternal(cts, module.name, raw.getProps().getSchema());

            // transformedDC is the reusable destination passed to transformer.transform(dc,
            // transformedDC) when a tuple is serialized for subscribers.
            transformedDC = (transformer == null) ? DataClassFactories.getDataClass(raw.getProps().getSchema()) : transformer.newOutputDataClass();
        }
        this.target = target;
    }

    /**
     * Used to process a specific input stream targeted to a specific list of output processors
     * @param dc
     * @throws EvalException
     */
    public void sendInput(DataClassBase dc) throws EvalException {
        // Only input streams push the tuple into the target. Every stream still fans out through
        // all processors below.
        boolean callDownstream = getStreamInfo().streamInfo.isInputStream();
        DataClassBase raw = (reverseTransformer == null) ? dc : reverseTransformer.transform(dc);

        if (callDownstream) {
            target.enqueue(raw);
        }

        // allProcessors may include this processor itself; null slots are skipped in
        // sendAllOutputs.
        sendAllOutputs(raw);
    }

    public void sendAllOutputs(DataClassBase raw) throws EvalException {
        /*
         * This loop sends the data through all output queues.
         */
        for (OutputStreamProcessor osp : allProcessors) {
            if (osp != null) {
                osp.sendOutput(raw);
            }
        }
    }

    protected Module.StreamConnections getStreamInfo() {
        return connections;
    }

    /**
     * This base hook accepts every subscription, so only the subscription's own predicate filters
     * here; subclasses may override it.
     */
    protected boolean processOutputStreamPredicate(DataClassBase dc, OutputQueue.Subscription s, int tupleId, String streamPath) throws EvalException {
        return true;
    }

    public void close() {
        if (outputQueue != null) {
            outputQueue.close();
        }
    }

    public OutputQueue getOutputQueue() {
        return outputQueue;
    }

    public void sendOutput(DataClassBase dc) throws EvalException {
        if (!module.getParallelRoot().canEnqueue()) {
            throw new RuntimeException(Msg.format("During enqueue to stream: {0} expected started state: state got: {1}", connections.streamInfo.getProps().getPath(), module.getParallelRoot().getState()));
        }

        // The tuple id advances once per call, even when no subscriber ends up receiving the
        // tuple.
        connections.streamInfo.incrementNextTupleId();

        // Callers must hold the parallel root's lock; targets and the shared predicate list are
        // used without further locking.
        assert module.getParallelRoot().getLock().isHeldByCurrentThread();

        OrderedHashSet<StreamTarget> targetList = connections.getStreamTargets();

        for (int i = 0; i < targetList.size(); ++i) {
            // Each target gets its own transform of dc when a transformer exists, visited in the
            // set's order.
            targetList.get(i).enqueue((transformer == null) ? dc : transformer.transform(dc));
        }

        if (outputQueue != null && outputQueue.hasSubscriptions()) {
            DataClassBase outputDC = (transformer == null) ? dc : transformer.transform(dc, transformedDC);

            // Evaluate every subscription predicate against the tuple
            boolean anyPredicateSatisfied = false;
            // Predicates see the untransformed tuple. Each flag is reset first so a result from
            // the previous tuple cannot carry over, and a predicate that throws is reported and
            // left unsatisfied.
            List<FSPredicateImpl> predicateList = outputQueue.getPredicateManager().getTempPredicateImplList();
            for (int i = 0; i < predicateList.size(); ++i) {
                try {
                    FSPredicateImpl predicate = predicateList.get(i);
                    predicate.setSatisfied(false);
                    if (predicate.process(dc)) {
                        predicate.setSatisfied(true);
                        anyPredicateSatisfied = true;
                    }
                } catch (EvalException e) {
                    module.reportError(e);
                }
            }

            /*
             * If none of the predicates are satisfied (including any
             * unspecified), then we do not have any work todo in this output
             * stream processor.
             */
            if (anyPredicateSatisfied || outputQueue.hasUnfilteredSubscriptions()) {

                synchronized (outputQueue.getLock()) {
                    /*
                     * Serialize the tuple once; each matching subscription
                     * enqueues the serialized bytes.
                     */
                    int size = outputDC.serializeToBytes(outputQueue.getBuffer(), connections.streamInfo.getNextTupleId());
                    outputQueue.checkQueue();

                    // If the queue reports closed after checkQueue, the serialized bytes go to no
                    // subscription and doneAllSubscriptions is not called.
                    if (!outputQueue.closed()) {

                        List<OutputQueue.Subscription> subscriptions = outputQueue.getSubscriptions();
                        for (int i = 0; i < subscriptions.size(); ++i) {
                            OutputQueue.Subscription s = subscriptions.get(i);
                            FSPredicate p = s.getPredicate();
                            // A subscription with a null predicate is unfiltered and receives
                            // every tuple that passes the hook. A filtered one receives the tuple
                            // only if its predicate was marked satisfied above.
                            if (processOutputStreamPredicate(dc, s, connections.streamInfo.getNextTupleId() - 1, connections.streamInfo.getProps().getPath().toString()) && ((p == null) || p.isSatisfied())) {
                                s.enqueue(size);
                            }
                        }

                        outputQueue.doneAllSubscriptions();
                    }
                }
            }
        }
    }

    public StreamTarget asStreamTarget() {
        Path path = getStreamInfo().streamInfo.getProps().getPath();
        // Writes through this adapter go to sendInput, so they reach the target and the full
        // fan-out, while newDataClass comes from the wrapped target.
        return new StreamTargetImpl(path) {
            @Override
            public void enqueue(DataClassBase dc) throws EvalException {
                OutputStreamProcessor.this.sendInput(dc);
            }

            @Override
            public DataClassBase newDataClass() {
                return OutputStreamProcessor.this.target.newDataClass();
            }
        };
    }
}
