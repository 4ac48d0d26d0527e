package com.melnodor.sb.sbd;

import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bytes an output queue writes its tuples into, shared by the dequeue events that point into
 * it. The queue holds one reference while it writes, each event one more; when the last is given
 * up with {@link #done()} the buffer goes back to its cache.
 */
class OutputBuffer
{
    private final ByteOrderedDataOutput buffer;
    private final OutputBufferCache cache;
    private final AtomicInteger refCount = new AtomicInteger();

    OutputBuffer(ByteOrderedDataOutput buffer, OutputBufferCache cache)
    {
        this.buffer = buffer;
        this.cache = cache;
    }

    ByteOrderedDataOutput getBuffer()
    {
        return buffer;
    }

    void incrementRefCount()
    {
        refCount.incrementAndGet();
    }

    /** Gives up one reference; the last one returns the buffer to the cache. */
    void done()
    {
        if (refCount.decrementAndGet() == 0) {
            cache.recycle(this);
        }
    }

    /** Starts holding one reference, for the queue that writes into it. */
    OutputBuffer reset()
    {
        buffer.setPosition(0);
        refCount.set(1);
        return this;
    }

    /** @return an event for the subscription's tuples in this buffer */
    TupleQueueEvent newEvent(OutputQueue.Subscription subscription)
    {
        return new TupleQueueEvent(this, subscription, TupleQueueEvent.EventStatus.GOOD);
    }

    /** @return an event carrying no tuples, only the status */
    TupleQueueEvent emptyEvent(OutputQueue.Subscription subscription, TupleQueueEvent.EventStatus status)
    {
        return new TupleQueueEvent(this, subscription, status);
    }
}
