package com.melnodor.sb.monitor;

/**
 * Class to hold information about StreamBase thread.
 *
 * <P>
 * Attributes here are derived from information collected in a snapshot over a server container/vm. Each Snapshot holds
 * all ThreadInfo instances collected over that cycle. Previous ThreadInfo instances are tracked for percent usage
 * calculations, which are derived from the change in utime, stime, and time elapsed.
 *
 */
public class ThreadInfo implements Cloneable {

    private String name; // name of the thread --- probably won't use this.

    // cpu information.
    private int utime = 0;

    private int stime = 0;

    // derived data from cpu info.
    private double utime_pct = 0.0;

    private double stime_pct = 0.0;

    boolean isActive = false;

    ThreadInfo prevThr;

    ThreadInfo(String name) {
        this.name = name;
    }

    /**
     * Accumulates tutm/tstm stat records on a per-interval basis.
     *
     * tuples are delivered for:
     * <ul>
     * <li>tutm: user CPU time
     * <li>tstm: system CPU time
     * </ul>
     */
    void extractInfo(StatTuple st) {
        if (st.what.equals("tutm")) {
            // Added rather than assigned, so several records with the same tag in one cycle sum;
            // clear() zeroes them between cycles.
            utime += st.value;
        } else if (st.what.equals("tstm")) {
            stime += st.value;
        }
        this.isActive = true;
    }

    /**
     * Returns a clone of this ThreadInfo.
     */
    @Override
    public Object clone() {
        try {
            // prevThr is cloned as well so saveForNextCycle() on the copy does not change the
            // original's previous totals.
            ThreadInfo ti = (ThreadInfo) super.clone();
            if (ti.prevThr != null) {
                ti.prevThr = (ThreadInfo) ti.prevThr.clone();
            }
            return ti;
        } catch (CloneNotSupportedException e) {
            // should not happen.
            throw new RuntimeException(e);
        }
    }

    void saveForNextCycle() {
        if (this.prevThr == null) {
            // The holder gets a null name; only its utime and stime are read.
            this.prevThr = new ThreadInfo(null);
        }
        this.prevThr.utime = utime;
        this.prevThr.stime = stime;
    }

    /**
     * Calculates user and system cpu percent from the change in utime and stime since the previous cycle,
     * relative to the time elapsed between the previous and current snapshot timestamps.
     *
     * utime_pct = (utime - prev utime) / elapsed * 100, likewise for stime_pct; negative results become 0.
     */
    void calculate(Snapshot ms, SystemInfo si) {
        if (prevThr != null) {
            long delta_ms = ms.timestamp.toMsecs() - ms.prev_timestamp.toMsecs();

            if (delta_ms > 0) {
                // Example: utime 500 against previous 300 over 1000 ms gives 0.2, shown as 20.0.
                // Negative deltas, when totals drop, become 0.
                double u = (double) (utime - prevThr.utime) / delta_ms;
                double s = (double) (stime - prevThr.stime) / delta_ms;
                this.utime_pct = Math.max(0.0, u * 100);
                this.stime_pct = Math.max(0.0, s * 100);
            } else {
                // Zero or negative elapsed time yields 0% rather than dividing.
                this.stime_pct = 0.0;
                this.utime_pct = 0.0;
            }
        }
    }

    /**
     * @return the thread name
     */
    public String getName() {
        return name;
    }

    /**
     * @return total user time or 0 if unavailable
     */
    public int getUserTimeTotal() {
        return utime;
    }

    /**
     * @return raw difference between current and last total user time or 0 if unavailable
     */
    public int getUserTimeDelta() {
        return (prevThr == null) ? 0 : utime - prevThr.utime;
    }

    /**
     * @return total system time or 0 if unavailable
     */
    public int getSystemTimeTotal() {
        return stime;
    }

    /**
     * @return raw difference between current and last total system time or 0 if unavailable
     */
    public int getSystemTimeDelta() {
        return (prevThr == null) ? 0 : stime - prevThr.stime;
    }

    /**
     * @return calculated total cpu percent utilization or 0.0 if unavailable
     */
    public double getPercentCPU() {
        return stime_pct + utime_pct;
    }

    /**
     * @return calculated total user cpu percent utilization or 0.0 if unavailable
     */
    public double getPercentUser() {
        return utime_pct;
    }

    /**
     * @return calculated total system cpu percent utilization or 0.0 if unavailable
     */
    public double getPercentSystem() {
        return stime_pct;
    }

    /**
     * Compact representation of this object as "<i>name</i>: <i><b>attr</b></i> <i><b>val</b></i>..."
     *
     * @return Thread information as name/value pairs
     */
    @Override
    public String toString() {
        String s = (name == null) ? "" : name + ": ";
        s += " tutm=" + utime + ",tstm=" + stime + ((isActive) ? "" : " (defunct)");
        return s;
    }

    /**
     * Prints human-readable thread information to stdout.
     */
    void prettyPrint() {
        System.out.println("Thr: " + this.toString());
        System.out.println("  : User;Sys total/delta: " + getUserTimeTotal() + "/" + getUserTimeDelta() + " ; "
                + getSystemTimeTotal() + "/" + getSystemTimeDelta() + "  % cpu/user/sys = " + getPercentCPU() + "/"
                + getPercentUser() + "/" + getPercentSystem());
    }

    void clear() {
        stime = 0;
        utime = 0;
        // With isActive false, recycle() removes this thread unless a record for it arrives before
        // the next recycle.
        isActive = false;
    }
}
