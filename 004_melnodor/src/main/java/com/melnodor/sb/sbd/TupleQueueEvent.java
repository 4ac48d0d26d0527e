/*
 * Records where each tuple for one subscription sits in a shared OutputBuffer, as start/length
 * pairs, and copies those slices into a caller's ByteBuffer on dequeue. reset takes a reference on
 * the buffer and dequeueTuples releases it through done() after copying. The byte total it keeps
 * is what TupleQueue adds and subtracts as events are pushed and popped.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;

class TupleQueueEvent  {
    
    public enum EventStatus {
        GOOD,
        WAKEUP
    }
    private EventStatus eventStatus;
    
    private int lengths[] = null;
    private int startPos[] = null;
    private OutputQueue.Subscription subscription;
    private int index , totalBytes;
    private OutputBuffer buffer;

    TupleQueueEvent(OutputBuffer buffer, OutputQueue.Subscription subscription, EventStatus eventStatus) {
        checkSize(10);
        reset(buffer, subscription, eventStatus);
    }
    
    /**
     * Reuses the event: index and totalBytes go back to zero while the arrays keep their capacity,
     * and each reset adds one reference to the buffer.
     */
    public void reset(OutputBuffer buffer, OutputQueue.Subscription subscription, EventStatus eventStatus) {
        this.buffer = buffer;
        buffer.incrementRefCount();
        this.subscription = subscription;
        index = 0;
        totalBytes = 0;
        this.eventStatus = eventStatus;
    }
    
    public EventStatus getEventStatus() {
        return eventStatus;
    }
    
    public void addEntry(int size) {
        // The size bytes must have just been written, so the tuple starts that many bytes before
        // the buffer's current position.
        int start = buffer.getBuffer().getPosition() - size;
        checkSize(index + 1);
        if (Msg.debug2()) {
            Msg.debug2("addEnqueueEntry: size {0}, start {1}, pos {2}", Integer.valueOf(size),
                       Integer.valueOf(start), Integer.valueOf(index));
        }
        lengths[index] = size;
        startPos[index] = start;
        ++index;
        totalBytes += size;
        dumpEvent("addEntry");
    }

	private void checkSize(int newsize) {
		if (lengths == null) {
        	lengths = new int[newsize];
        	startPos = new int[newsize];
        } else if (newsize > lengths.length) {
        	// Grows to at least double, so a 10-slot array asked for 11 slots becomes 20.
        	int growTo = Math.max(newsize, lengths.length<<1);
        	lengths = Arrays.copyOf(lengths, growTo);
            startPos = Arrays.copyOf(startPos, growTo);
        }
	}
    
    public OutputQueue.Subscription getSubscription() {
        return subscription;
    }
    
    public int dequeueTuples(ByteBuffer targetBuffer) throws DequeueBufferTooSmallException {
        // Checked before anything is copied, so on failure the target is untouched and the buffer
        // reference is still held.
        if (totalBytes > targetBuffer.remaining()) {
            throw new DequeueBufferTooSmallException(Msg.format("Connection: {0}, Stream {1} does not have enough buffer space",
                subscription.getConnectionId(), subscription.getPath()), totalBytes);
        }
        dumpEvent("dequeue");
        
        for (int i = 0; i < index; ++i) {
            targetBuffer.put(buffer.getBuffer().getBuffer(), startPos[i], lengths[i]);
        }
        // The result is the number of tuples copied, not bytes.
        int retIndex = index;
        buffer.done();
        return retIndex;
    }
    
    public void dumpEvent(String tag) {
    	if (CompilerProperties.getInstance().SBD.DEBUG_TUPLE_QUEUE_EVENT) {
            for (int i = 0; i < index; ++i) {
                // Runs only when the debug flag is set; the text is URL-encoded so that binary
                // tuple bytes print as text.
                String tuple = new String(buffer.getBuffer().getBuffer(), startPos[i], lengths[i]);
                Msg.notice("{0}/{1}: {2}: buf: {3} startpos: {4} length: {5} conn: {6} tup: {7}", tag, i,
                           System.identityHashCode(this), System.identityHashCode(buffer.getBuffer().getBuffer()),
                           startPos[i], lengths[i], subscription.getConnectionId(), URLEncoder.encode(tuple));
            }
        }
    }

    /**
     * The summed entry lengths, which TupleQueue uses to track queued bytes.
     */
    public int bufferSize() {
        return totalBytes;
    }
}
