package com.melnodor.liveview.client;

/**
 * A registered query: its events go to its listener until it is closed.
 */
public interface Query
{
    long getId();

    QueryConfig getConfig();

    /**
     * Ends the query; its listener gets a closed event.
     */
    void close();
}
