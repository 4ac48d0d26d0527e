package com.melnodor.sb.monitor;

/**
 * Statistics for one operator built from StatTuples. The delta getters compare against prevOp,
 * which saveForNextCycle fills, and they return 0 until the first save.
 */
public class OperatorInfo implements Cloneable {

    String name;
    int sum_ideq, sum_ienq, sum_oenq, sum_qin;
    int inPortCount, outPortCount;
    int opSize;
    long profilerHits, totProfilerHits;
    String status;
    boolean isActive;
    OperatorInfo prevOp;

    public OperatorInfo(String n) {
        sum_ideq = sum_ienq = sum_oenq = sum_qin = 0;
        inPortCount = outPortCount = 0;
        opSize = 0;
        isActive = false;
        profilerHits = totProfilerHits = 0;
        name = n;
    }

    /**
     * Each "ienq", "ideq" and "oenq" tuple adds to its running sum. "bsta", "size", "bprh" and
     * "btph" replace the stored value. Any tuple marks the operator active. Without detail, the
     * status and the port counts are not kept.
     */
    void extractInfo(StatTuple st, boolean detail) {
        if (st.what.equals("bsta")) {
            if (detail) {
                status = st.status;
            }
        }
        else if (st.what.equals("ienq")) {
            sum_ienq += st.value;
        } else if (st.what.equals("ideq")) {
            sum_ideq += st.value;
            // Each "ideq" tuple counts as one input port, and each "oenq" tuple counts as one
            // output port. The counts are per cycle only if clear() runs before each cycle's
            // tuples.
            if (detail) {
                ++inPortCount;
            }
        } else if (st.what.equals("oenq")) {
            sum_oenq += st.value;
            if (detail) {
                ++outPortCount;
            }
        } else if (st.what.equals("size")) {
            opSize = (int) st.value;
        } else if (st.what.equals("bprh")) {
            // in milliseconds
            profilerHits = st.value;
        } else if (st.what.equals("btph")) {
            // in milliseconds
            totProfilerHits = st.value;
        }
        isActive = true;
    }

    public Object clone() {
        try {
            OperatorInfo oi = (OperatorInfo)super.clone();
            if (oi.prevOp != null) {
                // prevOp is copied as well, so a later saveForNextCycle on the original does not
                // change the clone's deltas.
                oi.prevOp = (OperatorInfo)oi.prevOp.clone();
            }
            return oi;
        } catch (CloneNotSupportedException e) {
            // This should never happen because we are Cloneable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the current sums and profiler values as the baseline for the next cycle's deltas. For
     * example, sum_ienq 100 saved here and 130 in the next cycle gives a delta of 30. Port counts,
     * size and status are not saved.
     */
    void saveForNextCycle() {
        if (prevOp == null) {
            prevOp = new OperatorInfo(null);
            prevOp.isActive = true;
        }
        prevOp.sum_ideq = sum_ideq;
        prevOp.sum_ienq = sum_ienq;
        prevOp.sum_oenq = sum_oenq;
        prevOp.sum_qin = sum_qin;
        prevOp.profilerHits = profilerHits;
        prevOp.totProfilerHits = totProfilerHits;
    }

    /**
     * Returns the name of this operator
     *
     * @return operator name
     */
    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the number of input ports
     *
     */
    public int getInputPortCount() { 
        return inPortCount; 
    }

    /**
     * Returns the number of output ports
     *
     */
    public int getOutputPortCount() {
        return outPortCount;
    }

    /**
    *   
    * @returns The number of tuples enqueued by this operator's input streams.
    */
    public int getInputTuplesEnqueuedDelta() { 
        return prevOp == null ? 0 : (sum_ienq - prevOp.sum_ienq); 
    }

    /**
     * @returns The number of tuples dequeued by this operator.
     */
    public int getInputTuplesDequeuedDelta() { 
        return prevOp == null ? 0 : (sum_ideq - prevOp.sum_ideq); 
    }
 
    /**
     * @returns The number of tuples enqueued onto this operator's
     * output streams.
     */
    public int getOutputTuplesEnqueuedDelta() {
        return prevOp == null ? 0 : (sum_oenq - prevOp.sum_oenq); 
    }

    /**
    *   
    * @returns The total number of tuples enqueued by this operator's
    * input streams.
    */
    public int getInputTuplesEnqueuedTotal() { 
        return sum_ienq; 
    }

    /**
     * @returns The total number of tuples dequeued by this operator.
     */
    public int getInputTuplesDequeuedTotal() { 
        return sum_ideq; 
    }
 
    /**
     * @returns The total number of tuples enqueued onto this operator's
     * output streams.
     */
    public int getOutputTuplesEnqueuedTotal() {
        return sum_oenq; 
    }

    public int getSize() {
        return opSize;
    }

    public int getProfilerHits() {
        // The long difference is narrowed to int.
        return (int)(prevOp == null ? 0 : (profilerHits - prevOp.profilerHits));
    }

    /**
     * @return the profiler milliseconds of this operator since the previous cycle
     */
    public long getProfilerMSDelta() {
        return (prevOp == null ? 0 : (profilerHits - prevOp.profilerHits));
    }

    public int getTotalProfilerHits() {
        return (int)(prevOp == null ? 0 : (totProfilerHits - prevOp.totProfilerHits));
    }

    public long getTotalProfilerMS() {
        return (prevOp == null ? 0 : (totProfilerHits - prevOp.totProfilerHits));
    }

    /**
     * This operator's profiler delta divided by the total profiler delta. For example, 25 out of
     * 200 gives 0.125.
     */
    public double getPercentUsage() {
        double hits = getProfilerMSDelta();
        double total = getTotalProfilerMS();
        // Without a previous cycle, or when the total did not change, this returns 0.0 and never
        // divides by zero.
        if (total == 0)
            return 0.0;
        else
            return hits / total;
    }

    public String toString() {
        String s = (name == null ? "" : name + ": ");
        s += " Sums: ienq=" + sum_ienq +
            ",ideq=" + sum_ideq +
            ",oenq=" + sum_oenq +
            ",qin=" + sum_qin +
            (isActive ? "" : " (defunct)");
        return s;
    }

    public void prettyPrint() {
        System.out.println("Op: "+toString());
        if (prevOp != null)
            System.out.println("  : Previous: "+prevOp.toString());
        else
            System.out.println("  : Prev null ***");
        System.out.println("  : IN tup enq: "+getInputTuplesEnqueuedTotal()+"/"+getInputTuplesEnqueuedDelta()+
                                         "  deq: "+getInputTuplesDequeuedTotal()+"/"+getInputTuplesDequeuedDelta()+
                                         "  OUT tup enq: "+getOutputTuplesEnqueuedTotal()+"/"+getOutputTuplesEnqueuedDelta()+
                                         "  Port counts in/out: "+getInputPortCount()+"/"+getOutputPortCount());
        System.out.println("  : Size: "+getSize());
    }

    /**
     * Resets the sums and port counts and marks the operator defunct until its next tuple. Status,
     * size, the profiler values and prevOp are kept.
     */
    void clear() {
        sum_ideq = sum_ienq = sum_oenq = sum_qin = 0;
        outPortCount = inPortCount = 0;
        isActive = false;
    }
}
