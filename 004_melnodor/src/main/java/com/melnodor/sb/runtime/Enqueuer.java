package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.packet.ClientType;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.EnqueueDisabledException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Puts tuples from outside a module (clients, the server, system events) into one of its input
 * streams. Tuples come in the schema the stream shows outside for a capture strategy; they are
 * turned into the stream's data class and handed to the generated {@link #enqueueImpl}.
 * <p>
 * Except {@link #externalEnqueue} and {@link #scheduleTuple}, the enqueue methods must be called
 * with the lock of the module's parallel root held.
 */
public abstract class Enqueuer {
    private final Module module;
    private final String targetStream;
    private final CaptureTransformStrategy strategy;
    private Schema externalSchema;
    private DataClassTupleFactory tupleFactory;
    private FieldTransformer transformer;
    private volatile boolean transformerResolved;

    public Enqueuer(Module module, String targetStream, CaptureTransformStrategy strategy) {
        this.module = module;
        this.targetStream = targetStream;
        this.strategy = strategy;
    }

    /**
     * Processes one tuple in the module.
     *
     * @param input the tuple as a data class of the stream's outside schema
     * @param currentTransformer maps it onto the stream's own schema; null when they are the same
     * @param temp a data class of the stream's own schema the transformer may fill
     */
    public abstract void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp)
        throws StreamBaseException;

    /**
     * Looks up the stream's schemas once the module has registered the stream.
     */
    public void init() throws StreamBaseException {
        StreamInfo info = module.getMetaData().getStream(targetStream, strategy);
        if (info == null) {
            throw new StreamBaseException(Msg.format("No stream {0} in module {1}", targetStream, module.getPath()));
        }
        externalSchema = info.getProps().getSchema();
        CaptureManager cm = CaptureManager.findCaptureManager(module);
        tupleFactory = DataClassFactories.getTupleFactory(externalSchema, module.getEnv(), cm);
        transformerResolved = strategy == CaptureTransformStrategy.RAW;
    }

    /**
     * The transformer from the stream's outside schema to its own. The stream's own (RAW) form is
     * registered after the other forms, so this is looked up on first use.
     */
    private FieldTransformer transformer() throws StreamBaseException {
        if (!transformerResolved) {
            Module.StreamConnections raw = module.getStreamConnections(targetStream, CaptureTransformStrategy.RAW);
            if (raw != null) {
                FieldTransformer ft = CaptureManager.findCaptureManager(module)
                    .getFullTransformerToInternal(strategy, targetStream, raw.getSchema());
                transformer = ft == null || ft.isNoop() ? null : ft;
            }
            transformerResolved = true;
        }
        return transformer;
    }

    public Module getModule() {
        return module;
    }

    public ParallelModule getParallelRoot() {
        return module.getParallelRoot();
    }

    /** The path of the target stream. */
    public Path getPath() {
        return module.getPath().child(targetStream);
    }

    public CaptureTransformStrategy getCaptureTransformStrategy() {
        return strategy;
    }

    /** The schema of the tuples this enqueuer takes. */
    public Schema getSchema() {
        return externalSchema;
    }

    private boolean dropping() {
        return module.getEnqueueStatus() == Container.StreamStatus.DROP_TUPLES;
    }

    private void enqueueDataClass(DataClassBase dc) throws StreamBaseException {
        getParallelRoot().incrementTupleId();
        FieldTransformer t = transformer();
        enqueueImpl(dc, t, t == null ? null : t.newOutputDataClass());
    }

    public void enqueue(Tuple tuple) throws StreamBaseException {
        if (dropping()) {
            return;
        }
        try {
            enqueueDataClass(tupleFactory.fromTuple(tuple));
        } catch (Transaction.InvocationRunException e) {
            // the tuple's error is reported (error stream, system.error): with no transaction to
            // roll back, the tuples after it go on
            if (!(e.getCause() instanceof EvalException) || AbstractTransaction.isTransactionActive()) {
                throw e;
            }
        }
    }

    public void enqueue(List<Tuple> tuples) throws StreamBaseException {
        for (Tuple t : tuples) {
            enqueue(t);
        }
    }

    /**
     * Enqueues tuples serialized by a client, read from the buffer's position on.
     */
    public void enqueue(ChannelBuffer buffer, int numTuples) throws StreamBaseException {
        byte[] data;
        int offset;
        if (buffer.hasArray()) {
            data = buffer.array();
            offset = buffer.arrayOffset() + buffer.position();
        } else {
            data = new byte[buffer.remaining()];
            int start = buffer.position();
            buffer.get(data);
            buffer.position(start);
            offset = 0;
        }
        int read = 0;
        for (int i = 0; i < numTuples; i++) {
            ReadOnlyTupleRep t = externalSchema.createReadOnlyTuple(buffer.order());
            read += t.setBuffer(data, offset + read);
            enqueue(t);
        }
        buffer.position(buffer.position() + read);
    }

    /**
     * Whether a client may enqueue now. A caller that enqueues next holds the parallel root's
     * lock; the client's check before its first tuples (ENQUEUEHandler, no tuples) asks without it.
     *
     * @return false while the module has not started yet, so the caller retries
     * @throws StreamBaseException if the container's enqueue is disabled or the module stopped
     */
    public boolean externalEnqueueOK(int clientType, ByteString connectionId) throws StreamBaseException {
        if (module.getEnqueueStatus() == Container.StreamStatus.DISABLED) {
            throw new EnqueueDisabledException(getPath(), connectionId);
        }
        ParallelModule root = getParallelRoot();
        if (root.isStopped()) {
            throw new StreamBaseException(Msg.format("Cannot enqueue to {0}: its module is stopped", getPath()));
        }
        return root.canEnqueue();
    }

    /**
     * Enqueues one tuple a client sent, taking the module's lock.
     *
     * @param clientType {@link ClientType} of the sender, for messages
     */
    public void externalEnqueue(Tuple tuple, int clientType, ByteString connectionId) throws StreamBaseException {
        ParallelModule root = getParallelRoot();
        Lock lock = root.getLock();
        while (true) {
            lock.lock();
            try {
                if (externalEnqueueOK(clientType, connectionId)) {
                    enqueue(tuple);
                    return;
                }
            } finally {
                lock.unlock();
            }
            Thread.yield();
        }
    }

    /**
     * Enqueues tuples a client sent, from the given index on, taking the module's lock.
     */
    public void externalEnqueue(List<Tuple> tuples, int startIndex, ByteString connectionId) throws StreamBaseException {
        ParallelModule root = getParallelRoot();
        Lock lock = root.getLock();
        while (true) {
            lock.lock();
            try {
                if (externalEnqueueOK(ClientType.CLIENT, connectionId)) {
                    enqueue(tuples.subList(startIndex, tuples.size()));
                    return;
                }
            } finally {
                lock.unlock();
            }
            Thread.yield();
        }
    }

    /**
     * Enqueues a tuple later, on the module's own thread, if the module is then running.
     */
    public void scheduleTuple(final Tuple tuple) {
        getParallelRoot().schedule(new ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                if (!getParallelRoot().canEnqueue()) {
                    return;
                }
                try {
                    enqueue(tuple);
                } catch (EvalException e) {
                    throw e;
                } catch (StreamBaseException e) {
                    throw new EvalException(e);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "Enqueuer[" + getPath() + ", " + strategy + "]";
    }
}
