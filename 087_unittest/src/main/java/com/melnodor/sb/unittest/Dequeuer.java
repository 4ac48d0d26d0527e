package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <code>Dequeuer</code> provides an interface that allows unit test processes to dequeue tuples from
 * a StreamBase stream.
 *
 * @see Expecter
 */
public interface Dequeuer {
    /**
     * Gets the properties for the stream that is being dequeued. This method returns an object
     * that contains at least the schema and "isReduced" status. It might contain additional
     * properties as well.
     *
     * @return the stream properties for the stream from which tuples will be dequeued
     */
    public StreamProperties getStreamProperties();

    /**
     * Gets the schema used by dequeued tuples. This method is equivalent to calling
     * <code>getStreamProperties().getSchema()</code>.
     *
     * @return the schema for tuples that will be dequeued from the stream
     */
    public Schema getSchema();

    /**
     * Retrieves the given number of tuples from the stream. If fewer tuples than the given expected
     * number are dequeued before {@link #DEFAULT_TIMEOUT} {@link #DEFAULT_TIMEOUT_UNIT}, the actual
     * number of tuples dequeued is returned.
     *
     * @param expectedCount the expected number of tuples to retrieve, or &lt;0 to retrieve tuples
     *        until the default timeout elapses
     * @return the dequeued tuples
     */
    public List<Tuple> dequeue(int expectedCount) throws StreamBaseException;

    /**
     * Retrieves the given number of tuples from the stream, waiting at most timeout
     * {@link TimeUnit units}. If fewer tuples than the given expected number are dequeued before
     * the given timeout elapses, the dequeued tuples are returned.
     *
     * @param expectedCount the expected number of tuples to retrieve, or &lt;=0 to retrieve tuples
     *        until the timeout elapses.
     * @param timeout the maximum time to wait, or <= 0 for no wait
     * @param units the time units to wait
     * @return the dequeued tuples
     */
    public List<Tuple> dequeue(int expectedCount, long timeout, TimeUnit units) throws StreamBaseException;

    /**
     * Says that no more tuples are expected on this stream. If any tuples have been enqueued but
     * are still flowing through the StreamBase engine, this method takes steps to ensure that they
     * will not arrive on this stream. This method is implicitly called by
     * {@link #dequeue(int, long, TimeUnit)} when a timeout elapses and before returning all
     * expected tuples; it's only necessary for tests to call this method if they have a nonstandard
     * condition for returning from the dequeue calls.
     */
    public void drain() throws StreamBaseException;

    /**
     * Dequeuing is usually very fast, but paranoid unit-tests might wish to wait some amount of
     * time to ensure we receive the correct number of tuples if a test is failing to see a bug.
     */
    public static final long DEFAULT_TIMEOUT = 3;

    /**
     * Dequeuing is usually very fast, but paranoid unit-tests might wish to wait some amount of
     * time to ensure we receive the correct number of tuples if a test is failing to see a bug.
     */
    public static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS;
}
