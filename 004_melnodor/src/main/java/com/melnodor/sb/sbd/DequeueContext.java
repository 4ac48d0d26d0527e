/*
 * Holds the reusable state for one dequeue call: a byte buffer in the runtime's byte order, a
 * fixed start offset, a pop timeout, and the stream, tuple count and leadership status filled in
 * by the last dequeue. Call resetForWrite before each fill. It clears the buffer, moves its
 * position to startPosition so the bytes before that offset stay free, and zeroes the count.
 * dequeueTuples then lets the event write into the buffer and records how many tuples it wrote.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.ByteBufferUtils;

import java.nio.ByteBuffer;

public class DequeueContext
{
    private final int startPosition;
    private final ByteBuffer buffer;
    private final long timeout;
    private	int numTuples;
    private StreamProperties stream;
    private int leadershipStatus;
  
    public DequeueContext(int bufferSize, int startPosition, long timeout)
    {
        // The buffer is allocated once per context and reused for every dequeue, so bufferSize
        // caps how much one event can write.
        this.buffer = ByteBufferUtils.allocate(bufferSize).order(RuntimeEnv.getByteOrder());
        this.startPosition = startPosition;
        this.timeout = timeout;
    }
  
    public void resetForWrite(StreamProperties stream) 
    {
        this.stream = stream;
        this.buffer.clear();
        this.buffer.position(this.startPosition);
        this.numTuples = 0;
    }
  
    /**
     * @return Returns the numTuples.
     */
    public int getNumTuples() 
    {
        return numTuples;
    }
  
    /**
     * @param numTuples The numTuples to set.
     */
    public void setNumTuples(int numTuples) 
    {
        this.numTuples = numTuples;
    }
  
    /**
     * @return Returns the props.
     */
    public StreamProperties getProps() 
    {
        return stream;
    }
  
    public void setStream(StreamProperties props) 
    {
        this.stream = props;
    }
  
    /**
     * @return Returns the leadershipStatus.
     */
    public int getLeadershipStatus()
    {
        return leadershipStatus;
    }

    /**
     * @param leadershipStatus The leadershipStatus to set.
     */
    public void setLeadershipStatus(int leadershipStatus) 
    {
        this.leadershipStatus = leadershipStatus;
    }
  
    public int getStartPosition()
    {
        return startPosition;
    }
    
    public ByteBuffer getBuffer() 
    {
        return buffer;
    }

    public long getTimeout() 
    {
        return timeout;
    }
  
    public int dequeueTuples(TupleQueueEvent event) throws DequeueBufferTooSmallException
    {
        // If the event does not fit, it throws before setNumTuples runs, so the count stays at the
        // zero set by resetForWrite.
        int numTuples = event.dequeueTuples(getBuffer());
        setNumTuples(numTuples);
        return numTuples;
    }
}
