package com.melnodor.sb.monitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Connects to a StreamBase instance to monitor one container's resource usage.
 * <p>
 * Raw data arrive at this client in {@link com.melnodor.sb.monitor.Snapshot}, from which attributes about the
 * resource usage of interest are derived.
 * These attributes are organized in conceptual objects that include
 * {@link com.melnodor.sb.monitor.SystemInfo},
 * {@link com.melnodor.sb.monitor.OperatorInfo},
 * and {@link com.melnodor.sb.monitor.ThreadInfo}.
 * They are organized and encapsulated within a Snapshot, also based on their order of arrival at the client.
 * <p>
 * To receive {@link Snapshot} values, add at least one {@link MonitorListener} to this Monitor and then invoke
 * {@link #run StreamBaseMonitor.run()}.
 * <p>
 * Typical usage:
 *
 * <pre>
 *     sbMon = new StreamBaseMonitor(StreamBaseURI);
 *     StreamBaseMonitor::addMonitorListener(MonitorListener);
 *     sbMon.run();    // Blocks until terminated or no more snapshots can be read.
 * </pre>
 */
public class StreamBaseMonitor {
    /**
     * Schema of the server's statistics stream (system.statv2): one record per tuple, tagged by what.
     */
    public static final Schema STAT_SCHEMA = new Schema(null, new Schema.Field[] {
        new Schema.Field("cycle", CompleteDataType.forInt()),
        new Schema.Field("what", CompleteDataType.forString()),
        new Schema.Field("name", CompleteDataType.forString()),
        new Schema.Field("index", CompleteDataType.forInt()),
        new Schema.Field("value", CompleteDataType.forLong()),
        new Schema.Field("status", CompleteDataType.forString()),
        new Schema.Field("time", CompleteDataType.forTimestamp()) });

    /**
     * Schema of the version 3 statistics stream (system.statv3): what is the record kind's
     * number, id numbers the entity, and keys and values hold the named statistics in parallel
     * (each value a list, one number for a plain statistic, one per port for counts).
     */
    public static final Schema STAT_SCHEMA_V3 = new Schema(null, new Schema.Field[] {
        new Schema.Field("cycle", CompleteDataType.forInt()),
        new Schema.Field("what", CompleteDataType.forInt()),
        new Schema.Field("id", CompleteDataType.forLong()),
        new Schema.Field("time", CompleteDataType.forTimestamp()),
        new Schema.Field("keys", CompleteDataType.forList(CompleteDataType.forString())),
        new Schema.Field("values", CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forLong()))) });

    /**
     * 'begn' starts a cycle and 'begc' names a container in Snapshot; tags here that
     * SystemInfo.extractInfo() does not handle are accepted without effect.
     */
    final String[] sysTagNames = { "begn", "begc", "freq", "mtkb", "mfkb", "mxkb", "mzmb", "ndeq", "nclt", "gctm", "tott" };

    final String[] opTagNames = { "bsta", "ienq", "ideq", "oenq", "size", "bprh", "btph" };

    final String[] thrTagNames = { "tutm", "tstm" };

    final String[] modTagNames = { "mimq", "micq", "mtsq", "mltq", "mbpt" };

    final String[] strmTagNames = { "stup" };

    /**
     * Snapshot routes each record by these sets; a tag in none of them is logged as unexpected.
     */
    final HashSet<String> sysTags = new HashSet<String>(Arrays.asList(sysTagNames));

    final HashSet<String> opTags = new HashSet<String>(Arrays.asList(opTagNames));

    final HashSet<String> thrTags = new HashSet<String>(Arrays.asList(thrTagNames));

    final HashSet<String> modTags = new HashSet<String>(Arrays.asList(modTagNames));

    final HashSet<String> strmTags = new HashSet<String>(Arrays.asList(strmTagNames));

    /**
     * Set by run() and reset to null by close().
     */
    StreamBaseClient sbClient = null;

    final StreamBaseURI sbURI;

    final String sbStreamName;

    /**
     * volatile because terminate() may be called from another thread while run() loops.
     */
    private volatile boolean running = false;

    /**
     * Set by close(); a closed monitor reports isClosed() and run() does not connect again.
     */
    private volatile boolean closed = false;

    /**
     * Whether Snapshot keeps each operator's status and port counts; the sums, size and profiler values are
     * kept either way.
     */
    volatile boolean operatorDetail = true;

    // support more than one receiver of snapshot info.
    private List<MonitorListener> monitorListeners = Collections.synchronizedList(new ArrayList<MonitorListener>());

    /**
     * Returns a new Monitor object for the container at the specified URI.
     * <p>
     * Does not connect to StreamBase or start receiving statistical Tuples.
     *
     * @param uri
     *            The URI of the container to monitor, or null to take the URI from the environment.
     * @throws StreamBaseException
     */
    public StreamBaseMonitor(StreamBaseURI uri) throws StreamBaseException {
        this(uri, "system.statv2");
    }

    /**
     * Returns a new Monitor object for the container at the specified URI spec string.
     * <p>
     * Does not connect to StreamBase or start receiving statistical Tuples.
     *
     * @param uri
     *            The URI spec for the container to monitor
     * @throws StreamBaseException
     */
    public StreamBaseMonitor(String uri) throws StreamBaseException {
        this(new StreamBaseURI(uri));
    }

    /**
     * Returns a new Monitor object for the container at the specified URI and stream name.
     *
     * Does not connect to StreamBase or start receiving statistical Tuples.
     *
     * @param uri
     *            The URI of the container to monitor, or null to take the URI from the environment.
     * @param streamName
     *            The name of the stream used to pass along performance data.
     * @throws StreamBaseException
     */
    public StreamBaseMonitor(StreamBaseURI uri, String streamName) throws StreamBaseException {
        if (uri != null) {
            this.sbURI = uri;
        } else {
            this.sbURI = StreamBaseURI.fromEnvironment();
        }

        this.sbStreamName = streamName;
    }

    /**
     * Finalization from GC
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Disconnects the StreamBase Monitor from the StreamBase instance, if connected
     * <p>
     * This method may be called from another thread only (e.g., within a signal or shutdown handler) if necessary
     * while the original thread for this Monitor is StreamBaseMonitor.run.
     */
    public void close() {
        closed = true;
        if (sbClient != null) {
            try {
                sbClient.close();
            } catch (StreamBaseException e) {
                System.out.println("Exception in close: " + e);
            }
            sbClient = null;
        }
    }

    /**
     * @return whether close() has been called on this Monitor
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Chooses whether operator details (status and port counts of each operator) are kept; on by default.
     * With details off, {@link OperatorInfo} still holds the tuple counts, size and profiler values.
     */
    public void enableOperatorDetail(boolean enable) {
        operatorDetail = enable;
    }

    /**
     * Terminates the StreamBase Monitor's connection to the StreamBase instance.
     * <p>
     * This method may be called from another thread only (e.g., within a signal or shutdown handler),
     * if necessary, because the other thread for this Monitor will be blocked.
     *
     * @throws IllegalStateException
     *             if this Monitor is not running.
     */
    public void terminate() {
        if (!running) {
            // running becomes true only after run() has connected and subscribed, so terminate()
            // before that throws.
            throw new IllegalStateException(); // cannot terminate Monitor when it isn't runing.
        }
        // Only a flag: run() stops after the read in progress returns, not at once.
        this.running = false;
    }

    /**
     * Connects to StreamBase server and starts receiving statistical Tuples from the container at the URI passed to the
     * Monitor's constructor.
     * <p>
     * Blocks until StreamBaseMonitor.terminate is called, either from within a MonitorListener's snapshotReceived(), or
     * through the Monitor StreamBaseMonitor.terminate(), or until no further snapshot can be read.
     *
     * @throws StreamBaseException
     *             if connecting or subscribing fails.
     */
    public void run() throws StreamBaseException {
        if (closed) {
            return;
        }
        sbClient = new StreamBaseClient(this.sbURI);
        sbClient.subscribe(this.sbStreamName);
        Snapshot snap = new Snapshot(this);
        this.running = true;
        // The first completed snapshot is not passed to listeners; it only seeds previous totals
        // and the previous timestamp so later snapshots have deltas.
        boolean complete = snap.readNextMonitorSnap(sbClient);

        if (!complete) {
            this.running = false;
            return; // out of here if we didn't start on a new snapshot & no more to read.
        }

        snap.recycle();
        while (this.running) {
            complete = snap.readNextMonitorSnap(sbClient);

            if (!complete) {
                this.running = false;
            }

            // Checked after the read so a terminate() during it stops delivery of that snapshot.
            if (!this.running) {
                break;
            }

            // Listeners run on this thread while the list is locked; add and remove calls from
            // other threads wait until delivery ends.
            synchronized (monitorListeners) {
                for (Iterator<MonitorListener> it = monitorListeners.iterator(); it.hasNext();) {
                    MonitorListener cb = it.next();
                    cb.snapshotReceived(snap);
                }
            }

            // The same Snapshot is reused, so listeners must copy what they need before returning.
            snap.recycle();
        }
    }

    /**
     * Adds a listener to receive snapshots.
     * Does nothing if the listener is already registered.
     */
    public void addMonitorListener(MonitorListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener cannot be null");
        }

        synchronized (monitorListeners) {
            // check to be sure the listener doesn't already exist
            for (Iterator<MonitorListener> i = monitorListeners.iterator(); i.hasNext();) {
                MonitorListener ml = i.next();
                // Identity comparison, so equal but distinct listeners are both added.
                if (ml == listener) {
                    return;
                }
            }
            monitorListeners.add(listener);
        }
    }

    /**
     * Removes the corresponding listener from the set of listeners.
     * Does nothing if listener does not exist.
     */
    public void removeMonitorListener(MonitorListener listener) {
        monitorListeners.remove(listener);
    }

    /**
     * Removes all the registered listeners to this stream.
     */
    public void removeMonitorListeners() {
        monitorListeners.clear();
    }
}
