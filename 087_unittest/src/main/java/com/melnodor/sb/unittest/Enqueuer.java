package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * <code>Enqueuer</code> provides an interface that allows unit test processes to enqueue tuples to
 * a StreamBase stream.
 */
public interface Enqueuer {

    /**
     * Gets the properties for the stream that is being enqueued onto. This method returns an object
     * that contains at least the schema and "isReduced" status. It might contain additional
     * properties as well.
     *
     * @return the stream properties for the stream onto which tuples will be enqueued
     */
    public StreamProperties getStreamProperties();

    /**
     * Gets the schema used by enqueued tuples. This method is equivalent to calling
     * <code>getStreamProperties().getSchema()</code>.
     *
     * @return the schema used by the stream that tuples will be enqueued onto
     */
    public Schema getSchema();

    /**
     * Enqueues the given tuple onto the stream. The tuple must have the same schema as the stream.
     *
     * @param tuple the tuple to enqueue
     */
    public void enqueue(Tuple tuple) throws StreamBaseException;

    /**
     * Enqueues the given tuples on to the stream. All tuples must have the same schema as the
     * stream.
     *
     * @param tuples the tuples to enqueue
     */
    public void enqueue(List<Tuple> tuples) throws StreamBaseException;

    /**
     * Enqueues the given tuples on to the stream. All tuples must have the same schema as the
     * stream.
     *
     * @param tuples the tuples to enqueue
     */
    public void enqueue(Tuple... tuples) throws StreamBaseException;

    /**
     * Enqueues the given object onto the stream, converting it to a Tuple with the provided
     * {@link TupleMaker}.
     *
     * @param <T> the object "type" that the <code>tupMapper</code> will convert into tuple(s).
     * @param tupMapper defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param inputs the object to be converted into a tuple with the provided
     *        <code>tupMapper</code>
     */
    public <T> void enqueue(TupleMaker<T> tupMapper, T inputs) throws StreamBaseException;

    /**
     * Enqueues the given objects onto the stream, converting them to Tuples with the provided
     * {@link TupleMaker}.
     *
     * @param <T> the object "type" that the <code>tupMapper</code> will convert into tuple(s).
     * @param tupMapper defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param inputs the object to be converted into a tuple with the provided
     *        <code>tupMapper</code>
     */
    public <T> void enqueue(TupleMaker<T> tupMapper, T... inputs) throws StreamBaseException;

    /**
     * Enqueues the given objects onto the stream, converting them to Tuples with the provided
     * {@link TupleMaker}.
     *
     * @param <T> the object "type" that the <code>tupMapper</code> will convert into tuple(s).
     * @param tupMapper defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param inputs the object to be converted into a tuple with the provided
     *        <code>tupMapper</code>
     */
    public <T> void enqueue(TupleMaker<T> tupMapper, List<T> inputs) throws StreamBaseException;
}
