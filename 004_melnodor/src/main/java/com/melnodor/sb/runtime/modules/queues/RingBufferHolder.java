package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.disruptor.AlertException;
import com.melnodor.disruptor.BlockingWaitStrategy;
import com.melnodor.disruptor.BusySpinWaitStrategy;
import com.melnodor.disruptor.RingBuffer;
import com.melnodor.disruptor.Sequence;
import com.melnodor.disruptor.SequenceBarrier;
import com.melnodor.disruptor.SleepingWaitStrategy;
import com.melnodor.disruptor.TimeoutException;
import com.melnodor.disruptor.WaitStrategy;
import com.melnodor.disruptor.YieldingWaitStrategy;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * One ring buffer of a parallel region queue ({@link StreamTargetSequencer}): many producers
 * publish tuples for the region's stream targets into it, and the region's drain thread consumes
 * them in order. When a buffer fills up the sequencer chains a bigger one behind it
 * ({@link #extendBufferChain}); the drain thread moves on once this one is empty.
 */
public final class RingBufferHolder {

    /** One queued tuple and the target it goes to. */
    static final class Slot {
        SequencedStreamTarget target;
        DataClassBase data;
    }

    private final RingBuffer<Slot> ring;
    private final SequenceBarrier barrier;
    /** Last sequence the drain thread has processed. */
    private final Sequence consumed = new Sequence(-1L);
    private final StreamTargetSequencer sequencer;
    private volatile RingBufferHolder next;

    RingBufferHolder(CompilerProperties.System.QueueWaitStrategy waitStrategy, StreamTargetSequencer sequencer, int size) {
        this.sequencer = sequencer;
        this.ring = RingBuffer.createMultiProducer(Slot::new, powerOfTwo(size), waitStrategy(waitStrategy));
        this.ring.addGatingSequences(consumed);
        this.barrier = ring.newBarrier();
    }

    private static int powerOfTwo(int size) {
        int n = 1;
        while (n < size && n < (1 << 30)) {
            n <<= 1;
        }
        return n;
    }

    private static WaitStrategy waitStrategy(CompilerProperties.System.QueueWaitStrategy ws) {
        if (ws == null) {
            return new BlockingWaitStrategy();
        }
        switch (ws) {
        case BUSY_SPIN:
            return new BusySpinWaitStrategy();
        case SLEEPING:
            return new SleepingWaitStrategy();
        case YIELDING:
            return new YieldingWaitStrategy();
        case BLOCKING:
        default:
            return new BlockingWaitStrategy();
        }
    }

    /**
     * Puts one tuple into the buffer.
     *
     * @return false, without publishing, if the buffer is full
     */
    public boolean publish(Translator t) {
        return ring.tryPublishEvent(t);
    }

    /**
     * Blocks until the given sequence is published.
     *
     * @return the highest published sequence, at least {@code sequence}
     * @throws AlertException when {@link #alertConsumer()} is called meanwhile
     */
    public long waitForSequence(long sequence) throws AlertException, InterruptedException, TimeoutException {
        return barrier.waitFor(sequence);
    }

    /** Hands the tuple at the sequence to its target and frees the slot. */
    public void enqueueElement(long sequence) throws EvalException {
        Slot s = ring.get(sequence);
        SequencedStreamTarget target = s.target;
        DataClassBase data = s.data;
        s.target = null;
        s.data = null;
        if (target != null) {
            target.deliver(data);
        }
    }

    /** Last sequence processed by the drain thread. */
    public long getSequence() {
        return consumed.get();
    }

    /** Records the processed sequence; frees the slots up to it for producers. */
    public void setSequence(long sequence) {
        consumed.set(sequence);
    }

    public boolean isEmpty() {
        return ring.getCursor() <= consumed.get();
    }

    public boolean isFull() {
        return !ring.hasAvailableCapacity(1);
    }

    public int getBufferSize() {
        return ring.getBufferSize();
    }

    /** The buffer producers moved on to once this one was full, or null. */
    public RingBufferHolder getNext() {
        return next;
    }

    public void extendBufferChain(RingBufferHolder next) {
        this.next = next;
    }

    /** Wakes the drain thread waiting in {@link #waitForSequence}. */
    public void alertConsumer() {
        barrier.alert();
    }

    public void clearConsumerAlert() {
        barrier.clearAlert();
    }

    StreamTargetSequencer getSequencer() {
        return sequencer;
    }

    @Override
    public String toString() {
        return "RingBufferHolder[" + sequencer.getPath() + ", size " + getBufferSize() + ", published "
            + ring.getCursor() + ", consumed " + consumed.get() + "]";
    }
}
