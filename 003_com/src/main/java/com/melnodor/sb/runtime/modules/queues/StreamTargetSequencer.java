/*
 * Buffers elements from many publishing threads and drains them on one dedicated thread, which
 * runs each element as its own transaction under the scheduler's lock. Producers call publish
 * under a shared read lock on the current fill buffer. When that buffer is full, one producer
 * takes the write lock and either chains a larger buffer after it or waits for the drain thread to
 * make room. The drain thread follows the chain from the drain buffer, moving to the next buffer
 * only once the current one is empty, and signals waiting producers after each batch. start must
 * run before anything is drained, and stop ends the loop by setting done and alerting every
 * chained buffer.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.disruptor.AlertException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.google.common.base.Throwables;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.MemoryStats;
import com.melnodor.sb.runtime.ModuleRunnableScheduler;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.stats.MovingAverage;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ResetableCountDownLatch;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamTargetSequencer
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(StreamTargetSequencer.class);

    /**
     * A value of zero or less means batches are not capped, because the break at the end of the
     * batch loop only fires when this is positive.
     */
    private final int MAX_BATCH_SIZE;
    final long MAX_TUPLE_COUNT;
    final String DISTRIBUTION_POLICY_NAME;
    private final CompilerProperties.System.QueueWaitStrategy WAIT_STRATEGY;
    private final int INITIAL_SIZE;
    private final int MAX_RING_BUFFER_SIZE;

    public static int getApproximateSizeInMemory()
    {
        // Fixed base cost per buffer slot in bytes; sizePerBufferSlot starts from it and grows as
        // targets are added.
        return 40;
    }

    /**
     * Chooses whether producers are woken through processedDataLatch or through a wait and notify
     * on processDataLock; the drain thread and isDeadlockElseWait both branch on it.
     */
    private static final boolean USE_COUNTDOWN_LATCH = Util.getBooleanSystemProperty("streambase.runtime.stream-queue-use-countdown-latch", false);
    /**
     * Set by the drain thread when run begins and read by producers in isDeadlockElseWait, so it
     * stays null until start has launched the thread.
     */
    private DeadlockNode targetDeadlockNode;
    private final ModuleRunnableScheduler scheduler;
    private final StorageMethod queueStorageMethod;
    private final Path path;
    private final ReadWriteLock ringBufferLock;
    /**
     * The scheduler's own lock, held for the whole of each drained batch so that batches never run
     * alongside other work guarded by that lock.
     */
    private final Lock scheduleLock;
    /**
     * The single consumer thread; a new one is created on every call to start.
     */
    private class RingBufferThread extends Thread
    {
        public RingBufferThread() {
            super("RingBufferThread - " + scheduler.getPath());
        }
        @Override
        public void run()
        {
            targetDeadlockNode = DeadlockNode.getCurrentNode();
            // One-element arrays let the anonymous transaction below read the current buffer and
            // sequence, which a plain local variable could not do once reassigned.
            final RingBufferHolder[] h = new RingBufferHolder[]{ getDrainBuffer() };
            // The holder's sequence is the last consumed one, so consumption resumes one past it.
            final long[] nextSequence = { h[0].getSequence() + 1L };
            // Process the queue until stopped
            while (shouldContinueProcessing()) {
                try {
                    // If there are no values available in h, see if there's another one
                    // that's been filled.
                    final RingBufferHolder next = h[0].getNext();
                    // The drain thread moves on only when the current buffer is both chained and
                    // empty, so elements left in an older buffer are always drained before newer
                    // ones.
                    if ((next != null) && h[0].isEmpty()) {
                        // Hop to next buffer!
                        h[0] = advanceDrainBuffer(next);
                        nextSequence[0] = h[0].getSequence() + 1L;
                    }

                    // This blocks waiting for values in the queue.
                    long availableSequence = h[0].waitForSequence(nextSequence[0]);

                    // We schedule between the available sequence numbers.
                    long batchScheduleTimeNanos = System.nanoTime();
                    long batchReadyToRunTimeNanos;
                    long batchSize;
                    try {
                        scheduleLock.lock();
                        // The gap between the two timestamps is the time spent waiting for
                        // scheduleLock, which updateStats records as queue latency.
                        batchReadyToRunTimeNanos = System.nanoTime();

                        batchSize = 0;
                        // Checking shouldContinueProcessing here lets stop cut a batch short
                        // instead of waiting for every available sequence.
                        while (nextSequence[0] <= availableSequence && shouldContinueProcessing()) {
                            scheduler.incrementTupleId();
                            new AbstractTransaction("Enqueue on " + scheduler.getPath().toString(), scheduler.getTransactionIsolationLevel()) {
                                @Override
                                public void executeTaskImpl() throws StreamBaseException {
                                    h[0].enqueueElement(nextSequence[0]);
                                    scheduler.checkExceptions();
                                }
                            }.executeTask();
                            nextSequence[0]++;
                            ++batchSize;
                            // With a cap of 64 and 200 sequences available, the loop stops after
                            // 64; the remaining 136 are picked up on later passes because
                            // waitForSequence is called again and returns at once.
                            if (0 < MAX_BATCH_SIZE && MAX_BATCH_SIZE <= batchSize) {
                                // In order to not allow the batch size to get too big, deschedule this thread, so that we don't
                                // pick up another batch.
                                break;
                            }
                        }
                        // Records the last consumed sequence; nextSequence already points one past
                        // it.
                        h[0].setSequence(nextSequence[0] - 1);
                    } catch (Throwable ex) {
                        // The failing sequence is recorded as consumed and nextSequence moves past
                        // it, so that element is skipped rather than retried: if sequence 10
                        // fails, the holder records 10 and the next pass starts at 11.
                        h[0].setSequence(nextSequence[0]++);
                        throw Throwables.propagate(ex);
                    } finally {
                        // Producers blocked in isDeadlockElseWait are woken after every batch,
                        // whether it succeeded or not, so they can check again whether the full
                        // buffer has room.
                        scheduleLock.unlock();
                        if (USE_COUNTDOWN_LATCH) {
                            processedDataLatch.reset(1, ResetableCountDownLatch.ResetBehavior.ReleaseBlockedThreads);
                        } else {
                            synchronized(processDataLock) {
                               processDataLock.notify();
                            }
                        }
                    }
                    long batchCompletionTimeNanos = System.nanoTime();
                    updateStats(batchScheduleTimeNanos, batchReadyToRunTimeNanos,
                            batchCompletionTimeNanos, batchSize);
                } catch (AlertException ex) {
                    // An alert only interrupts waitForSequence; clearing it lets the loop start
                    // over, check for a chained buffer and check done again.
                    h[0].clearConsumerAlert();
                } catch (Throwable ex) {
                    h[0].setSequence(nextSequence[0] - 1);
                    _LOGGER.warn("Unexpected exception", ex);
                }
            }
            // Clears the alert that stop raised on every chained buffer, so a later start does not
            // begin with a pending alert.
            clearConsumerAlerts();
        }
    }

    /**
     * When drain-before-shutdown is configured, the loop keeps running after stop until every
     * buffer in the chain is empty.
     */
    public boolean shouldContinueProcessing() {
        if (parallelRegionQueueDrainBeforeShutdown) {
            // Run until the queue is empty, too.
            return !done || !isEmpty();
        }
        return !done;
    }

    /**
     * Called by a producer on a full buffer: it waits up to the expansion delay for the drain
     * thread to signal progress, and returns true when DeadlockNode reports that waiting on the
     * drain thread's node would deadlock. The monitor branch must hold processDataLock to wait on
     * it.
     */
    public boolean isDeadlockElseWait() {
        final DeadlockNode sourceNode = DeadlockNode.getCurrentNode();
        if (USE_COUNTDOWN_LATCH) {
            return sourceNode.isDeadlockElseAwait(targetDeadlockNode, processedDataLatch, parallelRegionQueueExpansionDelayMilliseconds);
        } else {
            synchronized(processDataLock) {
                return sourceNode.isDeadlockElseWait(targetDeadlockNode, processDataLock, parallelRegionQueueExpansionDelayMilliseconds);
            }
        }
    }

    private final Object processDataLock = new Object();
    private final ResetableCountDownLatch processedDataLatch = new ResetableCountDownLatch(1);
    private RingBufferHolder drainBuffer;
    private RingBufferHolder fillBuffer;
    private static final SequencedStreamTarget[] EMPTY = {};
    /**
     * Copy-on-write array updated by compare-and-set, so readers such as createStatSnapshot always
     * see a complete array.
     */
    private AtomicReference<SequencedStreamTarget[]> targets = new AtomicReference<SequencedStreamTarget[]>(EMPTY);
    /**
     * Estimated bytes per slot across all targets, used by approximateRingSpace for the memory
     * threshold and for log messages.
     */
    private volatile long sizePerBufferSlot = getApproximateSizeInMemory();
    private volatile boolean done = false;
    private final MovingAverage queueLatencyNanos = new MovingAverage(0);
    private final MovingAverage batchProcessingTimeNanos = new MovingAverage(0);
    private final MovingAverage batchSize = new MovingAverage(0);
    private final AtomicLong maxQueueSize = new AtomicLong(0);
    /**
     * How long a producer waits for room before a full buffer is grown anyway.
     */
    private final int parallelRegionQueueExpansionDelayMilliseconds;
    private final long parallelRegionQueueExpansionDelayReportThresholdMilliseconds;
    private final int parallelRegionQueuePerQueueHeapMemoryThresholdPercent;
    private final boolean parallelRegionQueueDrainBeforeShutdown;

    /**
     * Each setting is resolved from the configuration file, the scheduler's path and the passed
     * default. The first buffer starts as both drain and fill buffer, so producers and the drain
     * thread share it until the first growth.
     */
    public StreamTargetSequencer(ModuleRunnableScheduler scheduler, StorageMethod queueStorageMethod,
            String parallelRegionQueueDataDistributionPolicy, int parallelRegionQueueInitialBufferSize,
            int parallelRegionQueueMaxBufferSize, int parallelRegionQueueMaxOutstandingTuples,
            int parallelRegionQueueMaxProcessingBatchSize, String parallelRegionQueueWaitStrategy,
            ConfFile confFile) {
        this.scheduler = scheduler;
        this.queueStorageMethod = queueStorageMethod;

        // Get the configuration
        this.parallelRegionQueueDrainBeforeShutdown =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueDrainBeforeShutdown(confFile);
        this.parallelRegionQueueExpansionDelayMilliseconds =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueExpansionDelayMilliseconds(confFile);
        this.parallelRegionQueueExpansionDelayReportThresholdMilliseconds =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(confFile);
        this.parallelRegionQueuePerQueueHeapMemoryThresholdPercent =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(confFile);

        path = new Path(scheduler.getPath().toString() + ":ParallelSequence");

        WAIT_STRATEGY = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueWaitStrategy(confFile, scheduler.getPath(), parallelRegionQueueWaitStrategy);
        MAX_BATCH_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxProcessingBatchSize(confFile, scheduler.getPath(), parallelRegionQueueMaxProcessingBatchSize);
        MAX_TUPLE_COUNT = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxOutstandingTuples(confFile, scheduler.getPath(), parallelRegionQueueMaxOutstandingTuples);
        DISTRIBUTION_POLICY_NAME = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueDataDistributionPolicy(confFile, scheduler.getPath(), parallelRegionQueueDataDistributionPolicy);
        MAX_RING_BUFFER_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxBufferSize(confFile, scheduler.getPath(), parallelRegionQueueMaxBufferSize);
        INITIAL_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueInitialBufferSize(confFile, scheduler.getPath(), parallelRegionQueueInitialBufferSize);

        RingBufferHolder h = new RingBufferHolder(WAIT_STRATEGY, this, INITIAL_SIZE);
        drainBuffer = h;
        fillBuffer = h;
        ringBufferLock = new ReentrantReadWriteLock();
        scheduleLock = scheduler.getLock();
    }

    /**
     * Resets done so a stopped sequencer can be started again with a fresh drain thread.
     */
    public void start() {
        this.done = false;
        new RingBufferThread().start();
    }

    /**
     * The alert wakes the drain thread if it is blocked in waitForSequence, so it sees done
     * without waiting for new data.
     */
    public void stop() {
        this.done = true;
        alertConsumers();
    }

    /**
     * Walks the whole chain from the drain buffer, because elements may still sit in newer buffers
     * after the current one is empty.
     */
    protected boolean isEmpty() {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            if (!h.isEmpty()) {
                // If any parts of the chain are nonempty, we're not empty.
                return false;
            }
        }

        // If none of the drain buffers are nonempty, we're empty.
        return true;
    }

    private void updateStats(long batchScheduleTimeNanos, long batchReadyToRunTimeNanos,
            long batchCompletionTimeNanos, long batchSize) {
        queueLatencyNanos.update(batchReadyToRunTimeNanos - batchScheduleTimeNanos);
        batchProcessingTimeNanos.update(batchCompletionTimeNanos - batchReadyToRunTimeNanos);
        this.batchSize.update(batchSize);
    }

    /**
     * Reports each target's current and maximum queued count, then the summed total for the whole
     * sequencer, followed by the average batch timings and size.
     */
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        long currentSize = 0L;
        for (SequencedStreamTarget st : targets.get()) {
            long current = st.getQueuedCount();
            long max = st.recordCountAndGetMax(current);
            sendSizeSnapshot(snapshot, st.getPath(), current, max);
            currentSize += current;
        }
        // If the targets hold 30 and 50 elements and the recorded maximum is 60, the total of 80
        // becomes the new maximum.
        long maxSize = maxQueueSize.get();
        if (maxSize < currentSize) {
            // Not an atomic update; a lost race only affects the reported maximum.
            maxQueueSize.set(currentSize);
            maxSize = currentSize;
        }
        Path path = getPath();
        sendSizeSnapshot(snapshot, path, currentSize, maxSize);
        // The averages are kept in nanoseconds and reported in microseconds, so 2,500,000 ns is
        // reported as 2500.
        createNonZeroStatSnapshot(snapshot, path, "mbpt", getAvgBatchProcessingTimeNanos() / 1000);
        createNonZeroStatSnapshot(snapshot, path, "mltq", getAvgQueueLatencyNanos() / 1000);
        createNonZeroStatSnapshot(snapshot, path, "mbps", getAvgBatchSize());
    }

    public void sendSizeSnapshot(StatSnapshot snapshot, Path path, long current, long max) throws TupleException {
        // The maximum is reported unconditionally, while the current count goes through the
        // zero-value filter.
        assert current <= max;
        snapshot.addQueueStat("mimq", path.toString(), max);
        createNonZeroStatSnapshot(snapshot, path, "micq", current);
    }

    protected long getAvgBatchProcessingTimeNanos() {
        return batchProcessingTimeNanos.get();
    }

    protected long getAvgQueueLatencyNanos() {
        return queueLatencyNanos.get();
    }

    protected long getAvgBatchSize() {
        return batchSize.get();
    }

    private void createNonZeroStatSnapshot(StatSnapshot snapshot, Path path, String key, long value) throws TupleException {
        // Whether a value is reported at all is decided by StatSnapshot.sendZeroStats.
        if (StatSnapshot.sendZeroStats(value)) {
            snapshot.addQueueStat(key, path.toString(), value);
        }
    }

    public StreamTarget createParallelStreamTarget(
            Path path,
            StreamTarget st,
            FieldTransformer fieldTransformer) {
        // Uses the sequencer's own storage method.
        return createParallelStreamTarget(path, st, fieldTransformer, null);
    }

    public StreamTarget createParallelStreamTarget(
            Path path,
            StreamTarget st,
            FieldTransformer fieldTransformer,
            final StorageMethod sm) {
        // Roughly 8 bytes per field plus 8 bytes of overhead per slot
        sizePerBufferSlot += (long) (st.newDataClass().getFieldCount() * 8 + 8);

        final StorageMethod storageMethod = sm == null ? queueStorageMethod : sm;

        SequencedStreamTarget[] oldTargets;
        SequencedStreamTarget[] newTargets;
        SequencedStreamTarget ret;

        // Retries until the array grows without interference; each retry rebuilds the target, so
        // its id always equals its index in the array that was installed.
        do {
            oldTargets = targets.get();
            int id = oldTargets.length;
            newTargets = Arrays.copyOf(oldTargets, id + 1);
            ret = storageMethod.isTransactionalMemory()
                  ? new SequencedStreamTargetTransaction(path, this, st, fieldTransformer, id)
                  : new SequencedStreamTarget(path, this, st, fieldTransformer, id);
            Msg.debug("*** queue: " + path + ", storage = " + storageMethod);
            newTargets[id] = ret;
        } while (!targets.compareAndSet(oldTargets, newTargets));

        return ret;
    }

    public SequencedStreamTarget[] getTargets() {
        return targets.get();
    }

    public RingBufferHolder getDrainBuffer() {
        return drainBuffer;
    }

    /**
     * Called only by the drain thread, and only with the buffer chained directly after the current
     * drain buffer.
     */
    public RingBufferHolder advanceDrainBuffer(RingBufferHolder replacement) {
        // No locking needed because only called from the drain thread.
        assert(replacement != null && drainBuffer.getNext() == replacement);
        drainBuffer = replacement;
        return replacement;
    }

    public void publish( final Translator t )
    {
        final Lock publishLock = ringBufferLock.readLock();
        final Lock growLock = ringBufferLock.writeLock();
        try {
            publishLock.lock();
            RingBufferHolder h = fillBuffer;
            // A false result means the buffer had no free slot, so the producer tries to grow the
            // chain and then retries on whatever buffer is then the fill buffer.
            while(!h.publish(t)) {
                // If there is no space in the queue,
                //    perhaps it needs to grow.
                try {
                    // Can't take the write lock while holding the read lock
                    //   -> This can/will deadlock.
                    publishLock.unlock();
                    growLock.lock();

                    // If we were the bucket that found the grow event, we are the only thread
                    //   that can grow the queue. Create a new fill buffer chained from the
                    //   old one and make the new one the new fill buffer.

                    if (h == fillBuffer) {
                        fillBuffer = growOrBlock(h);
                        // growOrBlock may return the same buffer when space was freed while
                        // waiting, and then nothing is chained.
                        if (fillBuffer != h) {
                            h.extendBufferChain(fillBuffer);
                            // Wakes the drain thread if it is blocked on the old buffer, so it
                            // sees the chained buffer once the old one is empty.
                            h.alertConsumer();
                        }
                    }
                    h = fillBuffer;
                } finally {
                    // Swap back to a read lock which will release the
                    //    write lock.
                    publishLock.lock();
                    growLock.unlock();
                }
            }

        } finally {
            publishLock.unlock();
        }
    }

    /**
     * Grows at once while the buffer's estimated size is under the heap threshold; otherwise waits
     * for the drain thread and grows only on deadlock or if the buffer is still full after the
     * wait.
     */
    public RingBufferHolder growOrBlock( RingBufferHolder old )
    {
        if (canRingGrow(old)) {
            return growImpl(old);
         }
        final long startTime = System.nanoTime();
        if (isDeadlockElseWait()) {
            return growImpl(old);
        } else {
            // If space was freed while waiting, keep using the old buffer.
            if (! old.isFull()) {
                if (parallelRegionQueueExpansionDelayReportThresholdMilliseconds != 0L) {
                    // Converts nanoseconds to milliseconds, so 1,500,000,000 ns is 1500 ms.
                    final long durationMS = (System.nanoTime() - startTime) / (1000 * 1000);
                    if (durationMS > parallelRegionQueueExpansionDelayReportThresholdMilliseconds) {
                        _LOGGER.warn(String.format("Queue %s was full at size %d, but acquired " +
                                "space after waiting %d MS",
                                 this.path, approximateRingSpace(old), durationMS));
                    }
                }
                return old;
            }
        }

        _LOGGER.warn("Queue: \"{}\" expanding by {} tuples because the consumer is slower than the producer. Waited up to {} milliseconds (actually {}).",
                getPath(), old.getBufferSize(), parallelRegionQueueExpansionDelayMilliseconds, (System.nanoTime() - startTime) / 1e6);

        return growImpl(old);
    }

    private RingBufferHolder growImpl(RingBufferHolder old) {
        final int oldSize = old.getBufferSize();
        // Once the maximum is reached, new buffers keep the old size instead of doubling: with an
        // initial size of 1024 and a maximum of 4096, successive buffers hold 2048, 4096, 4096 and
        // so on.
        if (oldSize >= MAX_RING_BUFFER_SIZE) {
            _LOGGER.warn("The queue for the parallel region {} has reached its maximum size (approximately {} bytes)", scheduler.getPath(), approximateRingSpace(old));
            return new RingBufferHolder(WAIT_STRATEGY, this, oldSize);
        } else {
            return new RingBufferHolder(WAIT_STRATEGY, this, Math.min(2 * oldSize, MAX_RING_BUFFER_SIZE));
        }
    }

    private long approximateRingSpace(RingBufferHolder old)
    {
        final int numSlots = old.getBufferSize();
        // For example, 1024 slots at 88 bytes per slot give 90,112 bytes.
        return numSlots * sizePerBufferSlot;
    }

    private boolean canRingGrow( RingBufferHolder old )
    {
        MemoryStats memStats = scheduler.getMemoryStats();
        // Free heap plus heap not yet allocated up to the maximum, which together are how much
        // more the heap can hold.
        long availableMemory = memStats.getFreeMemory() + (memStats.getMaxMemory() - memStats.getTotalMemory());
        long spaceUsed = approximateRingSpace( old );
        // With 2,000,000,000 bytes available and a threshold of 10 percent, the buffer may grow
        // without waiting while its estimated size is below 200,000,000 bytes.
        return spaceUsed < ( availableMemory / 100 ) * parallelRegionQueuePerQueueHeapMemoryThresholdPercent;
    }

    public Path getPath()
    {
        return path;
    }

    private void clearConsumerAlerts()
    {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.clearConsumerAlert();
        }
    }

    /**
     * Used by stop so the drain thread wakes on whichever chained buffer it is waiting on.
     */
    private void alertConsumers()
    {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.alertConsumer();
        }
    }

    public boolean isParallelRegionQueueDrainBeforeShutdown() {
        return parallelRegionQueueDrainBeforeShutdown;
    }

    /**
     *
     * @return milliseconds to wait before expanding the queue
     */
    public int getParallelRegionQueueExpansionDelayMilliseconds() {
        return parallelRegionQueueExpansionDelayMilliseconds;
    }

    /**
     *
     * @return milliseconds of waiting before a warning is issued when a full queue acquires space, or zero
     * for no warning
     */
    public long getParallelRegionQueueExpansionDelayReportThresholdMilliseconds() {
        return parallelRegionQueueExpansionDelayReportThresholdMilliseconds;
    }

    /**
     * @return percentage of available heap the queue memory space may reach before growing requires waiting
     */
    public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent() {
        return parallelRegionQueuePerQueueHeapMemoryThresholdPercent;
    }

    /***
     * @return the parallel region distribution policy
     */
    public String getParallelRegionQueueDataDistributionPolicy() {
        return DISTRIBUTION_POLICY_NAME;
    }

    /**
     * @return the initial size of the buffer of a parallel region queue, in tuples
     */
    public int getParallelRegionQueueInitialBufferSize() {
        return INITIAL_SIZE;
    }

    /***
     * @return the max size of the buffer of a parallel region queue, in tuples
     */
    public int getParallelRegionQueueMaxBufferSize() {
        return MAX_RING_BUFFER_SIZE;
    }

    /***
     * @return the max number of outstanding tuples allowed in a parallel region queue
     */
    public long getParallelRegionQueueMaxOutstandingTuples() {
        return MAX_TUPLE_COUNT;
    }

    /***
     * @return the max size of a single batch of a parallel region
     */
    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return MAX_BATCH_SIZE;
    }

    /***
     * @return the parallel region wait strategy
     */
    public CompilerProperties.System.QueueWaitStrategy getParallelRegionQueueWaitStrategy() {
        return WAIT_STRATEGY;
    }
}
