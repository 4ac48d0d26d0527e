package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents a queue of events to be dequeued, limited
 * in size, in bytes.
 */
public class TupleQueue extends BlockingQueue<TupleQueueEvent> {

    private final AtomicInteger numBytes = new AtomicInteger(0);
    private final DequeueHandle handle;
    private final int maxSize;
    private final AtomicBoolean messageDisplayed = new AtomicBoolean(false);
    private final long slowClientWait;
    private final RuntimeEnv env;

    TupleQueue(RuntimeEnv env, DequeueHandle handle) throws StreamBaseException {
        this.handle = handle;
        this.env = env;
        slowClientWait = env.getConfFile().getLongParameter(0L, "page-pool", "slow-dequeue-client-wait");
        maxSize = getMaxQueueSize(env.getConfFile());
    }

    public static int getMaxQueueSize(ConfFile conf) throws StreamBaseException {
        int pageSize = conf.getIntParameter(SBDConf.PagePool.DEFAULT_PAGE_SIZE, "page-pool", "page-size");
        int maxClientPages = conf.getIntParameter(SBDConf.PagePool.DEFAULT_MAX_CLIENT_PAGES, "page-pool", "max-client-pages");
        // The multiplication is done in long so the product cannot wrap. Zero pages means no page
        // limit. With the defaults, 4096 * 2048 = 8388608 bytes (8 MiB).
        long maxSz = maxClientPages == 0 ? Integer.MAX_VALUE : (long) pageSize * maxClientPages;
        // A negative parameter, or a product above Integer.MAX_VALUE such as 65536 * 65536, is
        // rejected rather than truncated.
        if(maxSz < 0 || maxSz > Integer.MAX_VALUE) {
            throw new StreamBaseException(Msg.format("Calculation of maximum output queue size results in an invalid value.  Check conf <{0}> section params \"{1}\" * \"{2}\" is valid.  {3} * {4} == {5}", "page-pool", "page-size", "max-client-pages", pageSize, maxClientPages, (int)maxSz));
        }
        return (int)maxSz;
    }
        
    /**
     * Push a TQE to the front of the queue.  Used for putting dummy
     * events on the queue so a wakeup can occur.
     */
    public boolean pushFirst(TupleQueueEvent b) throws InterruptedException {
        // we don't need to do checkSize since we're pushing front a dummy event
        return super.pushFirst(b);
    }

    /** 
     * Push a TQE to the back of the queue.  Used for putting
     * an actual event on the queue.
     */
    public boolean push(TupleQueueEvent b) throws InterruptedException {
        boolean status = super.push(b);
        // Only real events are measured here. The pushing thread may block in this call or set off
        // a disconnect.
        checkSize();
        return status;
    }

    @Override
    /** 
     * Update counts
     */
    protected TupleQueueEvent popCallback(TupleQueueEvent value) {
        if (value != null) {
            // The size is read again at pop time, so an event's bufferSize must not change between
            // push and pop or the count drifts.
            numBytes.addAndGet(-value.bufferSize());
        }
        return value;
    }

    @Override
    /**
     * Update counts
     */
    protected TupleQueueEvent pushCallback(TupleQueueEvent value) {
        if (value != null) {
            numBytes.addAndGet(value.bufferSize());
        }
        return value;
    }

    /**
     * Get the number of bytes in the queue.  Note that this return value
     * should only be treated as a heuristic due to its non-synchronized nature.
     * @return
     */
    public int getMemoryUsed() {
        return numBytes.get();
    }
    
    /**
     * Check size.  If we're too big, we need to either block (if slow-dequeue-client-wait is set)
     * or disconnect the client.
     */
    private void checkSize() {
        // since we're not synchronized, we can still be in this
        // code even after all tuples have been dequeued.
        int nb;
        // numBytes is re-read on each pass. The loop ends once consumers bring it back under
        // maxSize or the queue closes.
        while ((nb = numBytes.get()) > maxSize && !isClosed()) {
            // The flag limits the blocking warning to the first time the limit is hit.
            boolean md = messageDisplayed.get();
            if (slowClientWait > 0) {
                // block the dequeuer
                if (!md) {
                    displaySizeMessage(nb, "Blocking server, waiting for client");
                }
                Util.sleep(slowClientWait);
                if (!md) {
                    messageDisplayed.set(true);
                }
            } else {
                // disconnect the dequeuer
                if (messageDisplayed.compareAndSet(false, true)) {
                    final int runnableNumBytes = nb;
                    // The close runs on the executor rather than on the pushing thread.
                    env.getExecutorService().submit(new Runnable() {
                        public void run() {
                            String message = displaySizeMessage(runnableNumBytes, "Disconnecting client");
                            handle.close(Status.error(message));
                        }
                    });                    
                }
                // Without this break the pusher would spin here, since nothing in this branch
                // waits for the dequeuer to drain.
                break;
            }
        }
    }
    
    /**
     * Display message to clue user as to why his client is being hung/disconnected
     * @param nb
     * @param actionMessage
     */
    private String displaySizeMessage(int nb, String actionMessage) {
        String message = "Dequeuing client's memory allocation of: " +
            Util.bytesWithUnits(nb, true) +
            ", has exceeded the maximum memory allocation of: " +
            Util.bytesWithUnits(maxSize, true) +
            ".  This may be a sign that the client is hung.";
        Msg.warn(message);
        String connID = handle.getConnectionId().toString();
        String remoteIP = env.getConnectionIpAddress(connID);
        Msg.warn("{0} Remote IP: {1} ConnectionID: {2}", actionMessage, remoteIP, connID);
        return message;
    }
}
