package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

/**
 * Publishes rows into a table: a row with the key of an existing one replaces it; a delete removes the row
 * of the key. Rows may be held until flush (or until the publisher's buffer fills).
 */
public interface TablePublisher
{
    void publish(Tuple tuple) throws LiveViewException;

    /**
     * Publishes with the sequence number of a reliable publisher: a number not above the last one the
     * server took is a resend and is dropped.
     */
    void publish(Tuple tuple, long sequenceNumber) throws LiveViewException;

    void delete(Tuple tuple) throws LiveViewException;

    void flush() throws LiveViewException;

    void close();
}
