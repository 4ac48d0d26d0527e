package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds a "snapshot" of statistics from a StreamBaseServer, which is a value retrieved over a single snapshot interval.
 *
 * A Snapshot will hold attributes and allow derived calculation for:
 * <ul>
 * <li>{@link SystemInfo}: holds attributes from 'begn' record and other system records.</li>
 * <li>{@link ThreadInfo}: holds attributes for one StreamBase thread understood to be in the server.</li>
 * <li>{@link OperatorInfo}: holds attributes for one StreamBase operator understood to be in the server.</li>
 * <li>{@link ModuleInfo}: holds attributes for one Module (EventFlow) understood to be in the server.</li>
 * </ul>
 */
public class Snapshot {

    // Raw snapshot info.
    private int cycle;

    /**
     * Raw records of the current cycle, the 'begn' record included; emptied by recycle() and
     * replaced by reset().
     */
    private List<StatTuple> statTuples;

    // Extracted snapshot info.
    private HashSet<String> containers;

    /**
     * Container names from the previous cycle. recycle() compares its size with containers to
     * decide whether per-entity info carries over.
     */
    private HashSet<String> lastCycleContainers;

    /**
     * Keyed by record name. Entries persist across cycles so deltas can be computed; recycle()
     * drops those no longer active.
     */
    private HashMap<String, OperatorInfo> opInfos; // "regular" ops.

    private HashMap<String, ThreadInfo> thrInfos;

    private HashMap<String, ModuleInfo> modInfos;

    /**
     * Keyed by record name (the stream's hash), like opInfos.
     */
    private HashMap<String, StreamInfo> strmInfos;

    private SystemInfo sysInfo;

    // Monitor that created this snapshot.
    private final StreamBaseMonitor sbMonitor;

    // Time of this snapshot.
    protected Timestamp timestamp;

    // Time of previous snapshot.
    protected Timestamp prev_timestamp;

    // Has seen 'begn' StatTuple this Snapshot cycle.
    // Done if statTuples ready to process to populate other members.
    private boolean got_begn;

    /**
     * Unconsumed rest of the last dequeued batch, kept so the next call resumes where this one
     * stopped; null once the batch is used up.
     */
    private Iterator<Tuple> resultIterator;

    private DequeueResult result;

    /**
     * Returns a new, empty Snapshot instance.
     *
     * @param sbmon
     *            The StreamBaseMonitor instance that created this object.
     */
    Snapshot(StreamBaseMonitor sbmon) {
        // sbMonitor must be non-null by the first completed cycle, since extractSnapshotInfo()
        // reads its tag sets.
        sbMonitor = sbmon;
        reset();
    }

    /**
     * Reads StatTuples from the StreamBaseClient until data is ready to extract.
     *
     * <P>
     * Reads from the input stream and computes SystemInfo, OperatorInfo, ThreadInfo, and ModuleInfo.
     * Returns true if new data from a valid snapshot cycle of data is fully processed to compute SystemInfo,
     * OperatorInfo, ThreadInfo, and ModuleInfo.
     * @param sbClient
     *            The client to read from.
     * @return true if a snapshot was processed
     * @throws StreamBaseException
     */
    boolean readNextMonitorSnap(StreamBaseClient sbClient) throws StreamBaseException {
        // One dequeue batch may end one cycle and start the next, so tuples after the end marker
        // are kept for the next call rather than dropped.
        Iterator<Tuple> tupleIt = resultIterator;
        if (null != resultIterator) {
            while (tupleIt.hasNext()) {
                if (processOneSnapTuple(tupleIt.next())) {
                    // Keep the iterator only if it has more; otherwise the next call goes straight
                    // to dequeue().
                    if (tupleIt.hasNext()) {
                        resultIterator = tupleIt;
                    }
                    return true; // If got completed snapshot, break out of reading loop.
                }
            }
        }
        // We've consumed all tuples previously returned from dequeue().
        resultIterator = null;
        try {
            while (true) {
                // Loops across batches until an end marker completes a cycle; a batch with no end
                // marker only accumulates records.
                result = sbClient.dequeue();
                if (result == null) {
                    // Client has been closed (most likely during terminate()).
                    return false;
                }
                tupleIt = result.iterator();
                while (tupleIt.hasNext()) {
                    if (processOneSnapTuple(tupleIt.next())) {
                        if (tupleIt.hasNext()) {
                            resultIterator = tupleIt;
                        }
                        return true; // If got completed snapshot, break out of reading loop.
                    }
                }
            }
        } catch (StreamBaseException e) {
            Msg.debug(e);
            // Any read failure ends reading with false, which makes run() stop.
            Msg.error("Error reading snapshot: {0}", e);
            return false;
        }
    }

    // Does a snapshot get complete from this Tuple?
    private boolean processOneSnapTuple(Tuple tuple) {
        try {
            StatTuple st = new StatTuple(tuple);
            // A record with a null or empty 'what' is the end-of-cycle marker; a 'begn' record
            // starts a cycle.
            if (st.what.equals("begn")) {
                // A cycle number not above the current one means the stats restarted.
                int newCycle = tuple.getInt("cycle");
                // Example: cycle 7 followed by cycle 3 discards all carried info, so no delta
                // spans the restart. reset() zeroes cycle, so it is assigned afterwards.
                if (newCycle <= cycle) {
                    reset();
                }
                cycle = newCycle;
                got_begn = true;
                prev_timestamp = timestamp;
                timestamp = tuple.getTimestamp("time");
                // The 'begn' record is kept so SystemInfo picks up its value as timeRunning.
                statTuples.add(st);
                return false;
            }
            if (st.what.equals("")) {
                // An end marker with no preceding 'begn' is ignored, so reading may start
                // mid-cycle.
                if (!got_begn) {
                    return false; // before first begn, so we can't get complete
                                  // snapshot
                }
                // Process this snapshot for info in the tuples received for
                // this cycle.
                extractSnapshotInfo();
                // Cleared so a second end marker without a new 'begn' does not complete another
                // snapshot.
                got_begn = false;
                return true; // got complete snapshot
            }
            // Other records are stored even before the first 'begn'; a 'begn' that triggers
            // reset() discards them.
            statTuples.add(st);
        } catch (TupleException e) {
            // A tuple that cannot be read is logged and skipped; reading continues.
            Msg.debug(e);
            Msg.error("Snapshot tuple exception {0}: ", e);
        }
        // All done.
        return false;
    }

    /**
     * Terminates the StreamBase Monitor's connection to the StreamBase instance.
     * <p>
     * This method may be called from another thread only (e.g., within a signal or shutdown handler),
     * if necessary, because the other thread for this Monitor will be blocked.
     */
    public void terminate() {
        if (sbMonitor != null) {
            sbMonitor.terminate();
        }
    }

    /**
     * Derives useful information from the raw values received this snapshot cycle.
     *
     * <P>
     * Examine all statTuples for this snapshot.
     * From that, create, populate, and update OperatorInfo, SystemInfo, ModuleInfo, and ThreadInfo.
     */
    private void extractSnapshotInfo() {
        // Make note of old OperatorsInfo to find the ones
        // not reported this cycle.
        HashMap<String, OperatorInfo> removed_ops = new HashMap<String, OperatorInfo>(opInfos);

        // removed_ops starts as a copy of every known operator; each one reported this cycle is
        // taken out, leaving the unreported ones.
        Iterator<StatTuple> statIt = statTuples.iterator();
        while (statIt.hasNext()) {
            StatTuple st = statIt.next();
            // Tag sets are checked in this order, so a tag present in more than one set is handled
            // by the first match.
            if (sbMonitor.opTags.contains(st.what)) {
                OperatorInfo oi;
                if (opInfos.containsKey(st.name)) {
                    oi = opInfos.get(st.name);
                    removed_ops.remove(st.name);
                } else {
                    oi = new OperatorInfo(st.name);
                    opInfos.put(st.name, oi);
                }
                oi.extractInfo(st, sbMonitor.operatorDetail);
            } else if (sbMonitor.thrTags.contains(st.what)) {
                ThreadInfo ti;
                if (thrInfos.containsKey(st.name)) {
                    ti = thrInfos.get(st.name);
                } else {
                    ti = new ThreadInfo(st.name);
                    thrInfos.put(st.name, ti);
                }
                ti.extractInfo(st);
            } else if (sbMonitor.sysTags.contains(st.what)) {
                // Only 'begc' records name a container; their count is compared across cycles in
                // recycle().
                if ("begc".equals(st.what)) {
                    containers.add(st.name);
                }
                sysInfo.extractInfo(st);
            } else if (sbMonitor.modTags.contains(st.what)) {
                String name = st.name;
                // 'mtsq' records are named by the module itself; the others are named by an entity
                // inside it, so the last path component is dropped to group them under their
                // module.
                if (!st.what.equals("mtsq")) {
                    name = new Path(st.name).getAllButLastComponent().toString();
                }
                ModuleInfo modInfo = modInfos.get(name);
                if (modInfo == null) {
                    modInfo = new ModuleInfo(name);
                    modInfos.put(name, modInfo);
                }
                modInfo.extractInfo(st);
            } else if (sbMonitor.strmTags.contains(st.what)) {
                StreamInfo si = strmInfos.get(st.name);
                if (si == null) {
                    try {
                        si = new StreamInfo(st.name, sbMonitor.sbClient.getStreamPropertiesByHash(st.name));
                        strmInfos.put(st.name, si);
                    } catch (StreamBaseException e) {
                        // A stream the server no longer knows is left out of this cycle.
                        Msg.debug(e);
                        continue;
                    }
                }
                si.extractInfo(st);
            } else {
                Msg.warn("Unexpected tag: {0}", st.toString());
            }
        }

        // Clear defunct OperatorsInfo
        Iterator<OperatorInfo> removedIt = removed_ops.values().iterator();
        while (removedIt.hasNext()) {
            OperatorInfo oi = removedIt.next();
            oi.clear();
        }

        // Second pass of operator processing to compute sum_qin
        // for ops.
        Iterator<OperatorInfo> opIt = operatorInfos();
        while (opIt.hasNext()) {
            OperatorInfo oi = opIt.next();
            // Example: sum_ienq 120 and sum_ideq 100 give sum_qin 20.
            oi.sum_qin = oi.sum_ienq - oi.sum_ideq;
        }

        // Fourth pass to process thread utilization info.
        Iterator<ThreadInfo> thrIt = threadInfos();
        while (thrIt.hasNext()) {
            ThreadInfo ti = thrIt.next();
            // prevThr is set only by recycle() on a thread seen in an earlier cycle, so a newly
            // seen thread gets no percentages this cycle.
            if (ti.prevThr != null) {
                ti.calculate(this, sysInfo);
            }
        }
    }

    /**
     * Retrieve the container names that were reporting data during this snapshot cycle.
     *
     * @return A set of container names.
     */
    public Set<String> containerNames() {
        // The set is returned as is; after recycle() it holds the previous cycle's names and is
        // emptied one recycle later, so copy it to keep it.
        return containers;
    }

    /**
     * Retrieve the container information for this snapshot cycle.
     *
     * @return the container information for this snapshot cycle.
     */
    public SystemInfo getSystemInfo() {
        return sysInfo;
    }

    /**
     * Retrieve information for a particular operator during this snapshot cycle.
     *
     * @param name
     *            the name of the operator to look up.
     * @return OperatorInfo holding information from this snapshot cycle for the named operator
     */
    public OperatorInfo getOperatorInfo(String name) {
        return opInfos.get(name);
    }

    /**
     * Retrieve information for a particular thread during this snapshot cycle.
     *
     * @param name
     *            the name of the thread to look up.
     * @return ThreadInfo holding information from this snapshot cycle for the named thread
     */
    public ThreadInfo getThreadInfo(String name) {
        return thrInfos.get(name);
    }

    /**
     * Retrieve information for a particular module during this snapshot cycle.
     *
     * @param name
     *            the name of the module to look up.
     * @return ModuleInfo holding information from this snapshot cycle for the named module
     */
    public ModuleInfo getModuleInfo(String name) {
        return modInfos.get(name);
    }

    /**
     * @return OperatorInfo's for this snapshot cycle
     */
    public Iterator<OperatorInfo> operatorInfos() {
        // These iterators and key sets are live views of the maps and change when the snapshot is
        // recycled or reset.
        return opInfos.values().iterator();
    }

    /**
     * @return operator names found for this snapshot cycle.
     */
    public Set<String> operatorNames() {
        return opInfos.keySet();
    }

    /**
     * @return ThreadInfo's for this snapshot cycle
     */
    public Iterator<ThreadInfo> threadInfos() {
        return thrInfos.values().iterator();
    }

    /**
     * @return thread names found for this snapshot cycle.
     */
    public Set<String> threadNames() {
        return thrInfos.keySet();
    }

    /**
     * @return module info's for this snapshot cycle
     */
    public Iterator<ModuleInfo> moduleInfos() {
        return modInfos.values().iterator();
    }

    /**
     * @return StreamInfo's for this snapshot cycle
     */
    public Iterator<StreamInfo> streamInfos() {
        return strmInfos.values().iterator();
    }

    /**
     * @return module names found for this snapshot cycle.
     */
    public Set<String> moduleNames() {
        return modInfos.keySet();
    }

    /**
     * @return Cycle number for this snapshot cycle
     */
    public int getCycle() {
        return cycle;
    }

    /**
     * @return Timestamp taken at the begining of this snapshot cycle.
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Drops all carried state, so the next cycle starts with no previous values for deltas.
     */
    void reset() {
        // Should only reset only after all other usages are complete
        cycle = 0;
        statTuples = new ArrayList<StatTuple>();
        containers = new HashSet<String>();
        lastCycleContainers = new HashSet<String>();
        opInfos = new HashMap<String, OperatorInfo>();
        thrInfos = new HashMap<String, ThreadInfo>();
        modInfos = new HashMap<String, ModuleInfo>();
        strmInfos = new HashMap<String, StreamInfo>();
        sysInfo = new SystemInfo();
        timestamp = null;
        prev_timestamp = null;
        got_begn = false;
    }

    /**
     * Releases attributes and clears internal data in preparation for the next snapshot cycle.
     *
     * Call this method for the Snapshot object after the process* and pretty Print methods have returned.
     */
    void recycle() {
        sysInfo.clear();
        // Per-entity info carries over only on the first cycle or when the container count is
        // unchanged; otherwise everything is dropped so no delta spans a container change.
        if (lastCycleContainers.size() <= 0 || lastCycleContainers.size() == containers.size()) {
            Iterator<OperatorInfo> opIt = operatorInfos();
            while (opIt.hasNext()) {
                OperatorInfo oi = opIt.next();
                // Entries not reported this cycle are removed; reported ones keep their totals as
                // previous values and start the next cycle empty.
                if (oi.isActive) {
                    // saveForNextCycle() must run before clear(), which zeroes the totals it
                    // copies.
                    oi.saveForNextCycle();
                    oi.clear();
                } else {
                    opIt.remove();
                }
            }

            Iterator<ThreadInfo> thrIt = threadInfos();
            while (thrIt.hasNext()) {
                ThreadInfo ti = thrIt.next();
                if (ti.isActive) {
                    ti.saveForNextCycle();
                    ti.clear();
                } else {
                    thrIt.remove();
                }
            }

            Iterator<ModuleInfo> modIt = moduleInfos();
            while (modIt.hasNext()) {
                ModuleInfo mi = modIt.next();
                // Modules keep no previous-cycle values, so active ones are only cleared.
                if (mi.isActive) {
                    mi.clear();
                } else {
                    modIt.remove();
                }
            }

            Iterator<StreamInfo> strmIt = streamInfos();
            while (strmIt.hasNext()) {
                StreamInfo si = strmIt.next();
                if (si.isActive) {
                    si.saveForNextCycle();
                    si.clear();
                } else {
                    strmIt.remove();
                }
            }
        } else {
            opInfos.clear();
            thrInfos.clear();
            modInfos.clear();
            strmInfos.clear();
        }

        // The sets are swapped rather than reallocated; the old previous-cycle set is reused and
        // emptied for the next cycle.
        HashSet<String> tmp = lastCycleContainers;
        lastCycleContainers = containers;
        containers = tmp;
        containers.clear();

        statTuples.clear();
    }

    /**
     * Converts this Snapshot cycle to a String of StatTuples.
     *
     * @return the String
     */
    @Override
    public String toString() {
        String s = "{ cycle: " + cycle;
        Iterator<StatTuple> i = statTuples.iterator();
        while (i.hasNext()) {
            StatTuple st = i.next();
            s += " { " + st.toString() + " }";
        }
        s += " }";
        return s;
    }

    /**
     * Prints to console nicely formatted values representing this snapshot.
     *
     * @param do_sys
     *            true prints system.
     * @param do_op
     *            true prints operator info.
     * @param do_thr
     *            true prints thread info.
     * @param do_tuples
     *            true prints raw snapshot tuples used to derive all info in this object.
     */
    public void prettyPrint(boolean do_sys, boolean do_op, boolean do_thr, boolean do_tuples) {
        // timestamp is null until a 'begn' arrives, so call this only on a completed snapshot.
        System.out.println("\n======================== MonitorSnapshot: " + cycle + " - " + timestamp.toString());
        if (do_tuples) {
            // Print out the raw tuples used to extract all this info.
            System.out.println("StatTuples:");
            int n = 0;
            Iterator<StatTuple> i = statTuples.iterator();
            while (i.hasNext()) {
                StatTuple st = i.next();
                System.out.println("  " + n++ + ": " + st.toString());
            }
        }
        if (do_sys) {
            System.out.println("SystemInfo:");
            SystemInfo si = getSystemInfo();
            si.prettyPrint();
        }
        if (do_op) {
            System.out.println("OperatorInfo:");
            Iterator<OperatorInfo> i = operatorInfos();
            while (i.hasNext()) {
                OperatorInfo oi = i.next();
                oi.prettyPrint();
            }
        }
        if (do_thr) {
            System.out.println("ThreadInfo:");
            Iterator<ThreadInfo> i = threadInfos();
            while (i.hasNext()) {
                ThreadInfo ti = i.next();
                ti.prettyPrint();
            }
        }
        System.out.println("========================");
    }

    /**
     * Prints to console nicely formatted values representing the snapshot: SystemInfo, OperatorInfo
     * and ThreadInfo.
     */
    public void prettyPrint() {
        prettyPrint(true, true, true, false);
    }
}
