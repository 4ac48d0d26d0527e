package com.tibco.ep.streambase.configuration.sbclientapilistener;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * With the defaults, one client may hold at most maxClientPages 4096 pages of pageSize 4096. That
 * is 4096 * 4096 = 16,777,216 in pageSize's unit.
 */
public final class PagePool extends Configuration {

    /**
     * The size of pages used to buffer data on incoming and outgoing connections.
     */
    public long pageSize = 4096;

    /**
     * The maximum number of buffers to keep pooled for re-use with new connections.
     */
    public long maxPooledBuffers = 1024;

    /**
     * Time to wait after a dequeue on an enqueue-only client before dropping tuples. The default is -1.
     */
    public int slowDequeueClientWaitMilliseconds = -1;

    /**
     * Limit to individual client buffering.
     */
    public long maxClientPages = 4096;
}
