package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object returned from a dequeue operation. This
 * wrapper class is necessary to avoid allocation of an array
 * of tuples on each dequeue operation.
 */

public abstract class DequeueResult implements Iterable<Tuple> {
    /** Result indicating that the connection is active and tuples have
     * been returned from dequeue(). */
    public static final int GOOD = 0;

    /** Result indicating that a dequeue timeout has
     * expired with no tuples. The TupleConnection is still active
     * and dequeue should be called again as soon as possible.
     * */
    public static final int TIMEOUT = 1;

    /** Result indicating that the dequeue connection is closed and no more
     * tuples will be available from the TupleConnection.
     * If getThrowable() is non-null the connection was closed with an error. */
    public static final int CLOSED = 2;

    /**
     * All fields are final and set only in the constructor. props may be null, which is why the
     * name and schema getters test it.
     */
    protected final StreamProperties props;
    private final StreamBaseURI server;
    /**
     * A non-null throwable together with CLOSED status means the connection ended with an error.
     */
    protected final Throwable throwable;
    protected final Constants.LeadershipStatus leadershipStatus;

    public DequeueResult(StreamProperties props, StreamBaseURI server, Throwable throwable, Constants.LeadershipStatus leadershipStatus) {
        this.props = props;
        this.server = server;
        this.throwable = throwable;
        this.leadershipStatus = leadershipStatus;
    }

    /**
     * Tell the socket channel managed by this dequeue result that it can reuse its buffer.
     */
    public void reuseTuple(){}
    
    /**
     * release the tuple dequeued into given tuple so that it can be reused.
     * 
     * @param tupleToRelease
     */
    public void reuseTuple(Tuple tupleToRelease){}
    
    /**
     * Obtain the stream's name, if available.
     * @return the stream's name, or <code>null</code>
     */
    public String getStreamName() { return (props == null ? null : props.getName()); }

    /**
     * Obtain the stream's {@link Schema}, if available.
     * @return the stream's schema, or <code>null</code>.
     */
    public Schema getSchema() { return (props == null ? null : props.getSchema()); }

    public StreamProperties getStreamProperties() {
        return props;
    }

    /**
     * This is package-private, so code outside the package cannot read the throwable.
     */
    Throwable getThrowable() {
        return throwable;
    }

    public Constants.LeadershipStatus getLeadershipStatus() {
        return leadershipStatus;
    }

    public StreamBaseURI getServerURI() {
        return server;
    }

    /**
     * Get the number of tuple returned in this result.
     */
    public abstract int getTupleCount();

    /**
     * obtain a tuple by index.
     */
    public abstract Tuple getTuple(int index);

    /**
     * Convenience method, calls getTuple(0).
     */
    public Tuple getTuple() {
        // Check getTupleCount first. What index 0 does on an empty result is decided by the
        // subclass.
        return getTuple(0);
    }

    /**
     * Convenience method to obtain tuples in a list. can be used to do:
     * <pre>
     *   for(Tuple tuple : result.tuples()) {
     *   }
     * </pre>
     */
    public List<Tuple> tuples() {
        // A new list is built on every call. Changing it does not affect this result, but it does
        // allocate, unlike index access.
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        for (Tuple t : this) {
            tuples.add(t);
        }
        return tuples;
    }
    
    /**
     * tuples() and the for-each form both depend on this iterator.
     */
    public abstract Iterator<Tuple> iterator();

    /** get the status of the result, {@link #GOOD}, {@link #TIMEOUT} or {@link #CLOSED}. */
    public int getStatus() {
        // The base class always reports GOOD. TIMEOUT and CLOSED can come only from subclasses
        // that override this.
        return GOOD;
    }

    @Override
    public String toString() {
        // Tuples are elided, so toString never walks the iterator or formats tuple contents.
        return "DequeueResult[streamName=" + (props == null ? null : props.getName()) +
        ", tuples=" + "..." + "]";
    }

    /**
     * An interface for a single-method interceptor to wrap or replace DequeueResult
     * objects.
     */
    public interface Interceptor {
        /**
         * Turn a DequeueResult object into another one.
         * @param dr DequeueResult to intercept/convert
         * @return An object that derives from {@link DequeueResult}.
         */
        DequeueResult processResult(DequeueResult dr);
    }
}
