package com.melnodor.liveview.client;

/**
 * Hears from the server about a publisher's rows: the last sequence number taken, and failures.
 */
public interface PublisherListener
{
    void acknowledged(String publisherName, long sequenceNumber);

    void error(LiveViewException exception);
}
