package com.melnodor.sb.monitor;

/**
 * Class to hold information about overall resource usage on the StreamBase Server VM.
 *
 * <P>
 * Attributes here are derived from information collected in a snapshot over a server container/vm. Each Snapshot holds
 * at most one instance of SystemInfo, which is updated for each dequeue of tuples over the stats stream for this
 * container.
 *
 */
public class SystemInfo {

    // basic container stats.
    private int timeRunning = 0;

    // mem info.
    private long totalKB = 0; // total heap memory in kb.

    private long freeKB = 0; // free heap memory in kb.

    private long maxKB = 0; // max heap memory in kb.

    // remote client info if applicable.
    private int numDequeueClients = 0;

    private int numClients = 0;

    private int totalNumberThreads = 0;

    /**
     * Update or extract a value for a stat matching the given tag.
     *
     * <ul>
     * <li>begn: update timeRunning
     * <li>mtkb: updated totalKB
     * <li>mfkb: update freeKB
     * <li>mxkb: update maxKB
     * <li>ndeq: update numDequeueClients
     * <li>nclt: update numClients
     * <li>tott: update totalNumberThreads
     * </ul>
     *
     * @param st
     *            StatTuple holding stats received with dequeue.
     */
    void extractInfo(StatTuple st) {
        // The KB values go into long fields whole, so the byte conversions below cannot overflow.
        int val = (int) st.value;

        if (st.what.equals("begn")) {
            timeRunning = val;
        } else if (st.what.equals("mtkb")) {
            totalKB = st.value;
        } else if (st.what.equals("mfkb")) {
            freeKB = st.value;
        } else if (st.what.equals("mxkb")) {
            maxKB = st.value;
        } else if (st.what.equals("ndeq")) {
            numDequeueClients = val;
        } else if (st.what.equals("nclt")) {
            numClients = val;
        } else if (st.what.equals("tott")) {
            totalNumberThreads = val;
        }
    }

    /**
     * @return Time that StreamBase Server has been running.
     */
    public int getTimeRunning() {
        return timeRunning;
    }

    /**
     * @return Total memory allocated to this StreamBase Server vm in MB.
     */
    public int getProcessSize() {
        // Example: totalKB 2,097,152 gives 2,147,483,648 bytes, returned as 2048.
        return (int) (getTotalMemory() / 1024 / 1024);
    }

    /**
     * @return Total memory allocated to this StreamBase Server vm in bytes.
     */
    public long getTotalMemory() {
        return totalKB * 1024;
    }

    /**
     * @return Memory used in this StreamBase Server vm in bytes.
     */
    public long getUsedMemory() {
        // Example: totalKB 4096 and freeKB 1024 give 3,145,728 bytes used.
        return (totalKB - freeKB) * 1024;
    }

    /**
     * @return Free memory allocated to this StreamBase Server vm in bytes.
     */
    public long getFreeMemory() {
        return freeKB * 1024;
    }

    /**
     * @return Max memory allocated for this StreamBase Server vm in bytes.
     */
    public long getMaxMemory() {
        return maxKB * 1024;
    }

    /**
     * @return Absolute number of remote dequeuing clients.
     */
    public int getDequeueClientCount() {
        return numDequeueClients;
    }

    /**
     * @return Absolute number of remote clients connected.
     */
    public int getClientCount() {
        return numClients;
    }

    /**
     * @return Number of threads running in this server's VM.
     */
    public int getTotalNumberThreads() {
        return totalNumberThreads;
    }

    /**
     * Prints human-readable system information to stdout.
     */
    void prettyPrint() {
        System.out.println("  TimeRunning: " + getTimeRunning());
        System.out.println("  TotalKB: " + totalKB);
        System.out.println("  FreeKB:  " + freeKB);
        System.out.println("  MaxKB:   " + maxKB);
        System.out.println("  NumDequeue:   " + numDequeueClients);
        System.out.println("  NumClients:   " + numClients);
    }

    /**
     * Invoke at end of snapshot cycle to clear intermediate values.
     */
    void clear() {
        // numClients is reset along with the other values until another 'nclt' record arrives.
        numDequeueClients = 0;
        numClients = 0;

        timeRunning = 0;
        totalNumberThreads = 0;
        maxKB = 0;
        freeKB = 0;
        totalKB = 0;
    }
}
