package com.melnodor.sb.sbd;

import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Buffers of one output queue that no event refers to any more, kept for reuse.
 */
class OutputBufferCache
{
    /** Idle buffers kept at most; more are left to the garbage collector. */
    private static final int MAX_IDLE = 16;

    private final ByteOrder order;
    private final Deque<OutputBuffer> idle = new ArrayDeque<OutputBuffer>();

    OutputBufferCache(RuntimeEnv env, ByteOrder order)
    {
        this.order = order;
    }

    /** @return an empty buffer holding one reference for its writer */
    OutputBuffer newBuffer()
    {
        OutputBuffer b;
        synchronized (idle) {
            b = idle.poll();
        }
        if (b == null) {
            b = new OutputBuffer(new ByteOrderedDataOutput(order), this);
        }
        return b.reset();
    }

    void recycle(OutputBuffer buffer)
    {
        synchronized (idle) {
            if (idle.size() < MAX_IDLE) {
                idle.push(buffer);
            }
        }
    }

    void clear()
    {
        synchronized (idle) {
            idle.clear();
        }
    }

    int size()
    {
        synchronized (idle) {
            return idle.size();
        }
    }
}
