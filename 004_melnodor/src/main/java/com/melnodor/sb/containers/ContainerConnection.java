package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A connection from a stream of one container to an input stream of another: every tuple the
 * source stream carries is enqueued to the destination stream, if it passes the optional filter.
 * Written {@code dest=source}, e.g. {@code B.in=A.out}. One end may be a stream of another server,
 * {@code sb://host:port/A.out}.
 *
 * <p>The connection is only a description until {@link ContainerManager} wires it
 * ({@link #wire}); it is unwired when either end's container is stopped, reset or removed.</p>
 */
public class ContainerConnection implements LocatedItem {

    /** Whether tuples are delivered on the source's thread or queued to the destination's. */
    public enum Synchronicity {
        SYNCHRONOUS,
        ASYNCHRONOUS
    }

    static final String REMOTE_PREFIX = "sb://";
    private static final int DEFAULT_QUEUE_SIZE = 1024;

    private final String source;
    private final String dest;
    private final Synchronicity synchronicity;
    private final String where;
    private final int queueSize;
    private final boolean intermediate;
    private final Location location;

    private Wiring wiring;

    private ContainerConnection(String source, String dest, Synchronicity synchronicity, String where,
                                int queueSize, boolean intermediate, Location location) {
        this.source = source;
        this.dest = dest;
        this.synchronicity = synchronicity == null ? Synchronicity.SYNCHRONOUS : synchronicity;
        this.where = Util.isEmpty(where) ? null : where.trim();
        this.queueSize = queueSize;
        this.intermediate = intermediate;
        this.location = location == null ? Location.NOWHERE : location;
    }

    /**
     * @param source source stream, {@code container.stream} (or a deeper path) or
     *            {@code sb://host:port/container.stream}
     * @param dest destination input stream, same forms
     * @param where optional filter expression over the source stream's fields
     * @param queueSize optional maximum number of tuples queued by an asynchronous connection
     * @param conf server configuration (not used yet by connections)
     * @param loc where the connection was declared, for messages
     * @throws ContainerException if an end is not a qualified stream path or both ends are remote
     */
    public static ContainerConnection newContainerConnection(String source, String dest,
            Synchronicity synchronicity, String where, String queueSize, SBDConf conf, LocatedItem loc)
            throws ContainerException {
        Location location = loc == null ? Location.NOWHERE : loc.getLocation();
        ContainerConnection c = new ContainerConnection(checkEnd(source, "source", location),
            checkEnd(dest, "destination", location), synchronicity, where, parseQueueSize(queueSize),
            false, location);
        if (c.isRemote(c.source) && c.isRemote(c.dest)) {
            throw new ContainerConnectionException("At least one end of a container connection must be in this server", c);
        }
        return c;
    }

    /**
     * Parses {@code dest=source} as given to sbadmin addContainer and modifyContainer. An end
     * given as a bare stream name is a stream of container {@code containerName}.
     */
    public static ContainerConnection parseConnectionMapping(String containerName, String mapping, String where,
                                                             SBDConf conf) throws ContainerException {
        if (mapping == null) {
            throw new ContainerConnectionException("Missing container connection");
        }
        int eq = mapping.indexOf('=');
        if (eq <= 0 || eq == mapping.length() - 1) {
            throw new ContainerConnectionException(Msg.format(
                "Invalid container connection \"{0}\": expected destination=source, e.g. B.in=A.out", mapping));
        }
        String d = qualify(containerName, mapping.substring(0, eq).trim());
        String s = qualify(containerName, mapping.substring(eq + 1).trim());
        return newContainerConnection(s, d, Synchronicity.SYNCHRONOUS, where, null, conf, null);
    }

    /**
     * The connection an application declares on one of its streams: for an input stream the
     * expression names the source, for an output stream the destination.
     */
    static ContainerConnection forStream(StreamInfo info) throws ContainerException {
        String self = info.getProps().getPath().toString();
        String other = qualify(info.getProps().getPath().getFirstComponent(), info.getConnection().trim());
        Location loc = Location.NOWHERE;
        checkEnd(other, "connection", loc);
        if (info.isInputStream()) {
            return new ContainerConnection(other, self, Synchronicity.SYNCHRONOUS, info.getConnectionFilter(),
                                           DEFAULT_QUEUE_SIZE, true, loc);
        }
        return new ContainerConnection(self, other, Synchronicity.SYNCHRONOUS, info.getConnectionFilter(),
                                       DEFAULT_QUEUE_SIZE, true, loc);
    }

    private static String qualify(String containerName, String end) {
        if (end.startsWith(REMOTE_PREFIX) || end.indexOf('.') >= 0 || Util.isEmpty(containerName)) {
            return end;
        }
        return containerName + "." + end;
    }

    private static String checkEnd(String end, String what, Location loc) throws ContainerException {
        if (Util.isEmpty(end)) {
            throw new ContainerConnectionException(Msg.format("Container connection has no {0} stream", what));
        }
        String e = end.trim();
        String path = e.startsWith(REMOTE_PREFIX) ? remoteStream(e) : e;
        if (path == null || new Path(path).getNumComponents() < 2) {
            throw new ContainerConnectionException(Msg.format(
                "Invalid container connection {0} \"{1}\": expected container.stream", what, end));
        }
        return e;
    }

    private static int parseQueueSize(String queueSize) throws ContainerException {
        if (Util.isEmpty(queueSize)) {
            return DEFAULT_QUEUE_SIZE;
        }
        try {
            int n = Integer.parseInt(queueSize.trim());
            if (n <= 0) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new ContainerConnectionException(Msg.format("Invalid container connection queue size \"{0}\"", queueSize));
        }
    }

    /** The container-qualified stream of an sb:// end (containers default to "default"). */
    private static String remoteStream(String uri) {
        int slash = uri.indexOf('/', REMOTE_PREFIX.length());
        if (slash < 0 || slash == uri.length() - 1) {
            return null;
        }
        String p = uri.substring(slash + 1);
        return p.indexOf('.') >= 0 ? p : "default." + p;
    }

    private static String remoteServer(String uri) {
        int slash = uri.indexOf('/', REMOTE_PREFIX.length());
        return slash < 0 ? uri : uri.substring(0, slash);
    }

    private boolean isRemote(String end) {
        return end.startsWith(REMOTE_PREFIX);
    }

    public String getSource() {
        return source;
    }

    public String getDest() {
        return dest;
    }

    public String getWhere() {
        return where;
    }

    public Synchronicity getSynchronicity() {
        return synchronicity;
    }

    /**
     * True for a connection declared by an application on one of its streams; such connections are
     * wired again whenever the container is (re)started, the others must be registered again.
     */
    public boolean isIntermediate() {
        return intermediate;
    }

    /** Container of the source stream, or null when the source is on another server. */
    public String getSourceContainer() {
        return isRemote(source) ? null : new Path(source).getFirstComponent();
    }

    /** Container of the destination stream, or null when the destination is on another server. */
    public String getDestContainer() {
        return isRemote(dest) ? null : new Path(dest).getFirstComponent();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    synchronized boolean isWired() {
        return wiring != null;
    }

    /**
     * Connects the two ends in their current modules. Any earlier wiring is undone first.
     *
     * @throws ContainerConnectionException if an end's container or stream does not exist or the
     *             streams cannot be connected
     */
    synchronized void wire(ContainerManager cm) throws ContainerException {
        unwire();
        if (isRemote(source)) {
            wiring = wireFromRemote(cm);
        } else if (isRemote(dest)) {
            wiring = wireToRemote(cm);
        } else {
            wiring = wireLocal(cm);
        }
        Msg.debug("Container connection {0} wired", this);
    }

    /** Disconnects the ends; does nothing if not wired. */
    synchronized void unwire() {
        if (wiring != null) {
            Wiring w = wiring;
            wiring = null;
            w.close();
            Msg.debug("Container connection {0} unwired", this);
        }
    }

    private StreamInfo localStream(ContainerManager cm, String end, String what) throws ContainerException {
        Path p = new Path(end);
        Container c;
        try {
            c = cm.getContainer(p.getFirstComponent());
        } catch (NonExistentContainerException e) {
            throw new ContainerConnectionException(Msg.format("No container {0} for the {1} of connection", p.getFirstComponent(), what), this);
        }
        StreamInfo info = c.getModule().getMetaData().getStream(p, CaptureTransformStrategy.FLATTEN);
        if (info == null || info.getModule() == null) {
            throw new ContainerConnectionException(Msg.format("No {0} stream {1}", what, end), this);
        }
        return info;
    }

    private StreamInfo destStream(ContainerManager cm) throws ContainerException {
        StreamInfo info = localStream(cm, dest, "destination");
        if (!info.isInputStream()) {
            throw new ContainerConnectionException(Msg.format("Destination {0} is not an input stream", dest), this);
        }
        return info;
    }

    private StreamInfo sourceStream(ContainerManager cm) throws ContainerException {
        StreamInfo info = localStream(cm, source, "source");
        if (!info.isOutputStream() && !info.isDequeueable()) {
            throw new ContainerConnectionException(Msg.format("Source {0} is not an output stream", source), this);
        }
        return info;
    }

    private Wiring wireLocal(ContainerManager cm) throws ContainerException {
        StreamInfo src = sourceStream(cm);
        StreamInfo dst = destStream(cm);
        Module srcModule = src.getModule();
        Module dstModule = dst.getModule();
        Module.StreamConnections srcConns = srcModule.getStreamConnections(
            src.getProps().getPath().getLastComponent(), CaptureTransformStrategy.FLATTEN);
        Module.StreamConnections dstConns = dstModule.getStreamConnections(
            dst.getProps().getPath().getLastComponent(), CaptureTransformStrategy.FLATTEN);
        if (srcConns == null || dstConns == null) {
            throw new ContainerConnectionException("Stream is not running", this);
        }
        StreamTarget downstream = dstConns.newStreamTarget(true);
        Schema from = src.getProps().getSchema();
        Schema to = dst.getProps().getSchema();
        FieldTransformer ft = null;
        // Equal schemas share their generated data class, which the destination then takes as it
        // is; otherwise fields are mapped by name (the destination may have fewer).
        if (DataClassFactories.getDataClass(from).getClass() != downstream.newDataClass().getClass()) {
            try {
                ft = DataClassFactories.getFieldTransformer(from, to, Container.SUPER_OPTION, null);
            } catch (RuntimeException e) {
                throw new ContainerConnectionException(Msg.format(
                    "Schema of {0} cannot be converted to the schema of {1}: {2}", source, dest, e.getMessage()), e);
            }
        }
        Predicate predicate = predicate(srcModule, src);
        RuntimeContainerConnection target = synchronicity == Synchronicity.ASYNCHRONOUS
            ? new AsynchronousContainerConnection(dstModule, downstream, predicate, new Path(dest), ft)
            : new SynchronousContainerConnection(dstModule, downstream, predicate, new Path(dest), ft);
        srcConns.addStreamTarget(target);
        return new Wiring(srcConns, target, predicate, null);
    }

    private Predicate predicate(Module srcModule, StreamInfo src) throws ContainerException {
        if (where == null) {
            return null;
        }
        try {
            OutputQueue q = srcModule.getOutputQueue(src.getProps().getPath(), CaptureTransformStrategy.FLATTEN);
            if (q == null) {
                throw new ContainerConnectionException(Msg.format(
                    "Cannot filter connection from {0}: the stream cannot be dequeued", source), this);
            }
            return new Predicate(q.getPredicateManager().create(where));
        } catch (ContainerException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new ContainerConnectionException(Msg.format("Invalid connection filter \"{0}\": {1}", where, e.getMessage()), e);
        }
    }

    /** Local source stream, destination on another server: tuples are sent by a writer thread. */
    private Wiring wireToRemote(ContainerManager cm) throws ContainerException {
        final StreamInfo src = sourceStream(cm);
        final Module srcModule = src.getModule();
        Module.StreamConnections srcConns = srcModule.getStreamConnections(
            src.getProps().getPath().getLastComponent(), CaptureTransformStrategy.FLATTEN);
        if (srcConns == null) {
            throw new ContainerConnectionException("Stream is not running", this);
        }
        final Predicate predicate = predicate(srcModule, src);
        final RemoteWriter writer = new RemoteWriter(remoteServer(dest), remoteStream(dest), queueSize);
        final CaptureManager captureManager = CaptureManager.findCaptureManager(srcModule);
        StreamTarget target = new StreamTargetImpl(new Path(dest)) {
            @Override
            public void enqueue(DataClassBase dc) throws EvalException {
                if (predicate != null && !predicate.evaluate(dc)) {
                    return;
                }
                try {
                    writer.offer(dc.serializeToTuple(null, captureManager));
                } catch (TupleException e) {
                    throw new EvalException(e);
                }
            }

            @Override
            public DataClassBase newDataClass() {
                return DataClassFactories.getDataClass(src.getProps().getSchema());
            }
        };
        srcConns.addStreamTarget(target);
        writer.start();
        return new Wiring(srcConns, target, predicate, writer);
    }

    /** Source on another server, local destination: a reader thread subscribes and enqueues. */
    private Wiring wireFromRemote(ContainerManager cm) throws ContainerException {
        StreamInfo dst = destStream(cm);
        RemoteReader reader = new RemoteReader(remoteServer(source), remoteStream(source), dst);
        reader.start();
        return new Wiring(null, null, null, reader);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContainerConnection)) {
            return false;
        }
        ContainerConnection c = (ContainerConnection) o;
        return source.equals(c.source) && dest.equals(c.dest) && Objects.equals(where, c.where);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, dest, where);
    }

    /** {@code dest=source}, followed by {@code  where <filter>} when filtered. */
    @Override
    public String toString() {
        return dest + "=" + source + (where == null ? "" : " where " + where);
    }

    /** Filter of a connection: a filtered-subscribe predicate of the source stream. */
    private static final class Predicate implements ContainerManager.ConnectionPredicate {
        private final FSPredicate predicate;

        Predicate(FSPredicate predicate) {
            this.predicate = predicate;
        }

        @Override
        public boolean evaluate(DataClassBase dc) throws EvalException {
            return predicate.getImpl().process(dc);
        }

        void delete() {
            predicate.delete();
        }

        @Override
        public String toString() {
            return predicate.getExpression();
        }
    }

    /** What {@link #wire} attached, so that {@link #unwire} can detach it. */
    private static final class Wiring {
        private final Module.StreamConnections sourceConnections;
        private final StreamTarget target;
        private final Predicate predicate;
        private final Thread thread;

        Wiring(Module.StreamConnections sourceConnections, StreamTarget target, Predicate predicate, Thread thread) {
            this.sourceConnections = sourceConnections;
            this.target = target;
            this.predicate = predicate;
            this.thread = thread;
        }

        void close() {
            if (sourceConnections != null && sourceConnections.getStreamTargets().contains(target)) {
                sourceConnections.removeStreamTarget(target);
            }
            if (predicate != null) {
                predicate.delete();
            }
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Queues tuples to the destination module's own thread instead of running them on the
     * source's thread. Tuples are copied, since the source reuses its data class.
     */
    private static final class AsynchronousContainerConnection extends RuntimeContainerConnection {
        private final StreamTarget downstream;

        AsynchronousContainerConnection(Module destModule, StreamTarget downstream,
                                        ContainerManager.ConnectionPredicate predicate, Path path,
                                        FieldTransformer ft) {
            super(destModule, downstream, predicate, path, ft);
            this.downstream = downstream;
        }

        @Override
        protected void enqueueImpl(DataClassBase dc) throws EvalException {
            final DataClassBase copy;
            try {
                copy = dc.clone_2();
            } catch (CloneNotSupportedException e) {
                throw new EvalException(e);
            }
            getDestinationModule().getParallelRoot().schedule(new ModuleRunnable() {
                @Override
                public void run() throws EvalException {
                    if (getDestinationModule().getParallelRoot().canEnqueue()) {
                        getDestinationModule().getParallelRoot().incrementTupleId();
                        downstream.enqueue(copy);
                    }
                }
            });
        }

        @Override
        public DataClassBase newDataClass() {
            return getFieldTransformer().isPresent() ? getFieldTransformer().get().newInputDataClass()
                : downstream.newDataClass();
        }
    }

    /** Sends the tuples of a local stream to a stream of another server. */
    private final class RemoteWriter extends Thread {
        private final String server;
        private final String stream;
        private final BlockingQueue<Tuple> queue;

        RemoteWriter(String server, String stream, int size) {
            super("ContainerConnection " + ContainerConnection.this);
            setDaemon(true);
            this.server = server;
            this.stream = stream;
            this.queue = new ArrayBlockingQueue<>(size);
        }

        void offer(Tuple t) {
            if (!queue.offer(t)) {
                Msg.warn("Container connection {0}: queue full, tuple dropped", ContainerConnection.this);
            }
        }

        @Override
        public void run() {
            StreamBaseClient client = null;
            try {
                client = new StreamBaseClient(server);
                List<Tuple> batch = new ArrayList<>();
                while (!isInterrupted()) {
                    Tuple t = queue.poll(1, TimeUnit.SECONDS);
                    if (t == null) {
                        continue;
                    }
                    batch.add(t);
                    queue.drainTo(batch);
                    client.enqueue(stream, batch);
                    batch.clear();
                }
            } catch (InterruptedException e) {
                // unwired
            } catch (StreamBaseException e) {
                Msg.error("Container connection {0} failed: {1}", ContainerConnection.this, e.getMessage());
            } finally {
                closeClient(client);
            }
        }
    }

    /** Subscribes to a stream of another server and enqueues its tuples to a local input stream. */
    private final class RemoteReader extends Thread {
        private final String server;
        private final String stream;
        private final StreamInfo destination;

        RemoteReader(String server, String stream, StreamInfo destination) {
            super("ContainerConnection " + ContainerConnection.this);
            setDaemon(true);
            this.server = server;
            this.stream = stream;
            this.destination = destination;
        }

        @Override
        public void run() {
            StreamBaseClient client = null;
            try {
                client = new StreamBaseClient(server);
                if (where == null) {
                    client.subscribe(stream);
                } else {
                    client.subscribe(stream, stream, where);
                }
                Schema schema = destination.getProps().getSchema();
                while (!isInterrupted()) {
                    DequeueResult r = client.dequeue(1000);
                    if (r.getStatus() == DequeueResult.CLOSED) {
                        break;
                    }
                    if (r.getStatus() != DequeueResult.GOOD || r.getTupleCount() == 0) {
                        continue;
                    }
                    List<Tuple> tuples = new ArrayList<>(r.getTupleCount());
                    for (Tuple t : r) {
                        tuples.add(convert(t, schema));
                    }
                    if (destination.getModule().getMainModule().getEnqueueStatus() == Container.StreamStatus.ENABLED) {
                        destination.getEnqueuer().externalEnqueue(tuples, 0, null);
                    }
                }
            } catch (StreamBaseException e) {
                if (!isInterrupted()) {
                    Msg.error("Container connection {0} failed: {1}", ContainerConnection.this, e.getMessage());
                }
            } finally {
                closeClient(client);
            }
        }
    }

    /** Copies the fields of t that the schema has, by name, into a tuple of that schema. */
    static Tuple convert(Tuple t, Schema schema) throws TupleException {
        if (t.getSchema().equals(schema)) {
            return t;
        }
        Tuple out = schema.createTuple();
        for (Schema.Field f : schema.getFields()) {
            if (t.getSchema().hasField(f.getName())) {
                out.setField(f, t.getField(f.getName()));
            }
        }
        return out;
    }

    private static void closeClient(StreamBaseClient client) {
        if (client != null) {
            try {
                client.close();
            } catch (StreamBaseException e) {
                Msg.debug(e);
            }
        }
    }
}
