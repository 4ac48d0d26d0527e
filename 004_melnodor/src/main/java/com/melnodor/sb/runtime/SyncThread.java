/*
 * Runs a module's work on one dedicated thread. Callers on any thread add runnables through
 * schedule, which appends them under a private monitor and starts the thread lazily once the
 * module has started. Timed work waits in a priority queue checked against the module's target
 * time and moves to the ready list when due. The run loop swaps the ready list with a second list,
 * releases the monitor, and runs that batch under the module's ReentrantLock, each task inside its
 * own transaction. Suspend, resume and shutdown flip flags under the same monitor and notify the
 * waiting thread.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.SyncThreadException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A scheduler that queues tasks and runs one at a time.
 */
public class SyncThread extends Thread implements ModuleRunnableScheduler {
    private static final boolean DEBUG = CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_DEBUG;

    // Two kinds of work are handled here:
    //  - Tasks, which should run as soon as possible; they are added to the tasks list.
    //  - Scheduled tasks, which should run at a given time; they are kept in the
    //    scheduledTasks priority queue, ordered by time and then by uid.
    // Whenever the SyncThread wakes up, it moves scheduled tasks whose time has come
    // into the tasks list and then runs the queued tasks.

    private static class ScheduledTask implements Comparable<ScheduledTask>, Serializable, Cancellable {
        private static final long serialVersionUID = -3474330061066482562L;
    	/**
    	 * Due time in milliseconds, compared in doRun against the module's target time.
    	 */
    	private final long when;
    	private final ModuleRunnable runnable;
    	/**
    	 * Volatile so that a cancel from another thread is seen by the SyncThread, which skips
    	 * disabled tasks both when queueing them and when they fall due.
    	 */
    	private volatile boolean enabled = true; //Used to cancel this task
    	private final int uid; // To ensure we can tell elements apart even if they have the same priority

    	public ScheduledTask(Timestamp when, ModuleRunnable runnable, int uid) {
    		this.when = when.toMsecs();
    		this.runnable = runnable;
    		this.uid = uid;
    	}

		public boolean enabled() { return enabled; }
		public void cancel() { enabled = false; }

     	@Override
		public int compareTo(ScheduledTask otherTask) {
    		long other = otherTask.when;
    		final int ouid = otherTask.uid;
    		if (this.when < other)
    			return -1;
    		else if (this.when == other)
    			return this.uid < ouid ? -1 : (this.uid == ouid ? 0 : 1);
    		else
    			return 1;
    	}
    }

    /**
     * Drains nextTasks from taskIndex onward; doRun may call run several times per batch, taking
     * the module lock around each call.
     */
    public class SyncThreadRunnable implements Runnable {
    	private class SyncThreadRunTxn extends AbstractTransaction {
    		final ModuleRunnable mr;
    		
			SyncThreadRunTxn(String id, TransactionIsolationLevel isoLevel, ModuleRunnable mr) {
				super(id, isoLevel);
				this.mr = mr;
			}

			@Override
			public void executeTaskImpl() throws StreamBaseException {
				mr.run();
				module.checkExceptions();
			}
    	}

    	/**
    	 * Kept across run calls so that a batch cut short by the per-task lock break resumes at
    	 * the next task.
    	 */
    	private int taskIndex = 0;
    	
    	/**
    	 * Reset the SyncThreadRunnable's task index counter. Must be called before using the Runnable.
    	 */
    	void reset() {
    		taskIndex = 0;
    	}

    	/**
    	 * True once shutdown is requested or every task in the current batch has been taken.
    	 */
    	boolean done() { return done || taskIndex >= nextTasks.size(); }

    	@Override
		public void run() {
			while (!done()) {
				assert taskIndex >= 0 && nextTasks.size() >= taskIndex : taskIndex+"|"+nextTasks.size();

				// The index advances before the task runs, so a task that throws is not run again.
				ModuleRunnable mr = nextTasks.get(taskIndex++);

				if (DEBUG)
					Msg.debug("SyncThread for {0} running {1}", syncThreadPath, mr);
				try {
					new SyncThreadRunTxn("SyncThreadRunnable for module: "+module.getPath().toString(), module.getTransactionIsolationLevel(), mr).executeTask();
					tasksExecuted++;
				} catch (Throwable t) {
					Throwable cause = DtmUtils.checkForTransactionException(t);
					Msg.error(cause);
                    Msg.error("SyncThread exception caught in {0}: {1}", syncThreadPath, cause);
                    module.getMainModule().error(new SyncThreadException(mr, cause));
                }

				if (DEBUG)
					Msg.debug("(done)");
				// With this property set, each call runs at most one task, so doRun releases and
				// retakes the module lock between tasks.
				if (CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_MODULE_LOCK_PER_TASK)
					break; // Only take on one chunk of work, (and one lock) then yield
			}
			// Clearing the finished batch leaves an empty list for doRun to swap in as the next
			// ready list; on shutdown the unrun remainder is dropped as well.
			if (done())
				nextTasks.clear();
		}
    }

	private int tasksExecuted = 0;
    /**
     * Added to only by the wrapper tasks from scheduleCancellable, which run on this thread.
     */
    private final PriorityQueue<ScheduledTask> scheduledTasks = new PriorityQueue<ScheduledTask>();
    
    /**
     * Producers append here under lock; doRun swaps it with nextTasks so a batch can run without
     * holding lock while new tasks keep arriving.
     */
    private List<ModuleRunnable> tasks = new ArrayList<ModuleRunnable>();
    private List<ModuleRunnable> nextTasks = new ArrayList<ModuleRunnable>();
    /**
     * Guards tasks, the swap, suspended, threadStarted and uid, and is the monitor doRun waits on.
     */
    private Object lock = new Object();
    private volatile boolean done = false;
    /**
     * Snapshot of ready plus scheduled counts, refreshed under lock and read without it for
     * statistics.
     */
    private volatile int numTasks;

    private volatile boolean suspended = false;

    private final ParallelModule module;

    private final Path syncThreadPath;

    private int uid = 0;

	/**
	 * Set by run itself, so schedule stops trying to start the thread once it is running.
	 */
	private boolean threadStarted = false;

    SyncThread(ParallelModule module, Path syncThreadPath) {
        this.module = module;
        this.syncThreadPath = syncThreadPath;
        if (module instanceof MainModule)
            setName("Main module "+syncThreadPath);
        else
            setName("Module "+syncThreadPath);
    }

    @Override
	public TransactionIsolationLevel getTransactionIsolationLevel() {
    	return this.module.getTransactionIsolationLevel();
    }
    
    /**
     * Suspend execution of queued tasks. The SyncThread stays suspended
     * until {@code resumeSyncThread()} is called.
     *
     * @return True if the syncThread was already suspended.
     */
    public boolean suspendSyncThread() {
        synchronized (lock) {
            if (this.suspended)
                return true;
            else {
                this.suspended = true;
                lock.notify();
                return false;
            }
        }
    }

    /**
     * Resume execution of queued tasks.
     */
    public void resumeSyncThread() {
        synchronized (lock) {
            if (this.suspended) {
                this.suspended = false;
                lock.notify();
            }
        }
    }

	@Override
	public void run() {
	    // threadStarted is set under lock before anything else, so later schedule calls no longer
	    // call start; unregisterThread runs in finally even if doRun throws.
	    try {            
	        synchronized (lock) {
	            threadStarted = true;
	        }
	        
	        Msg.debug("{0}: Starting SyncThread with {1} tasks, nextTasks: {2}", syncThreadPath, scheduledTasks.size(), nextTasks.size());
	        module.getEnv().registerThread(syncThreadPath + ": Queue handler");

	        doRun();
	    } finally {
	        module.getEnv().unregisterThread();
	        if (DEBUG) Msg.debug("SyncThread {0} done", syncThreadPath);
	    }
	}
	
	private void doRun() {
	    long now = 0;
	    SyncThreadRunnable syncThreadRunnable = new SyncThreadRunnable();
	    while (true) {
	        taskDebugMsgs();
	        synchronized (lock) {
	            if (done)
	                return;
	            // Move things to tasks as necessary
	            if (!scheduledTasks.isEmpty()) {
	                // With now at 1000 and due times 900, 1000 and 1500, the first two move to
	                // tasks and the one at 1500 stays queued.
	                now = module.getTargetTime();
	                ScheduledTask first;
	                while ((first = scheduledTasks.peek()) != null) {
	                    if (first.when > now)
	                        break;
	                    else {
	                        scheduledTasks.remove();
	                        // A cancelled task is dropped here instead of being run.
	                        if (first.enabled())
	                            tasks.add(first.runnable);
	                    }
	                }
	            }

	            if (tasks.isEmpty()){
	                // scheduledTasks are scheduled to occur in the future
	                try {
	                    boolean isEmpty = true;
	                    ScheduledTask first;
	                    while ((first = scheduledTasks.peek()) != null) {
	                        if (!first.enabled()) {  // Don't have something waiting forever if it's been cancelled.
	                            scheduledTasks.remove();
	                        } else {
	                            // Every task left in the queue is due after now, so timeout is at
	                            // least 1 and never the 0 that would make wait block without
	                            // limit.
	                            long timeout = first.when - now;
	                            if (DEBUG)
	                                Msg.debug("SyncThread for {0} waiting {1} msecs...", syncThreadPath, timeout);
	                            // Wakes on timeout or on a notify from schedule, suspend, resume
	                            // or shutdown; the outer loop then re-examines everything, so
	                            // spurious wakeups do no harm.
	                            lock.wait(timeout);
	                            isEmpty = false;
	                            break;
	                        }
	                    }
	                    if (isEmpty) {
	                        if (DEBUG)
	                            Msg.debug("SyncThread for {0} waiting...", syncThreadPath);
	                        lock.wait();
	                    }
	                } catch (InterruptedException e) {
	                    Msg.warn(e);
	                    return;
	                }
	                // OK, we'll wake up and check if done is true.
	            } else {
	                // nextTasks is empty by this point because the previous batch ran until
	                // done(), which clears it, so tasks restarts empty.
	                List<ModuleRunnable> t = tasks;
	                tasks = nextTasks;
	                nextTasks = t;
	                updateNumTasks();
	                
	                // Waits in one-second slices, rechecking both flags each time.
	                while (!done && this.suspended) {
	                    try {
	                        if (DEBUG) Msg.debug("SyncThread is suspended; waiting");
	                        lock.wait(1000);
	                    } catch (InterruptedException e) {
	                        Msg.error(e);
	                        return;
	                    }
	                }

	                if (done)
	                    return;
	            }
	        }

	        // done is volatile, so this read outside lock still sees a shutdown.
	        if (done)
	            return;
	        
	        // The module lock is taken per run call rather than per batch, so with the per-task
	        // property other threads get the lock between tasks.
	        syncThreadRunnable.reset();
	        while (!syncThreadRunnable.done()) {
	            ReentrantLock l = this.module.getLock();
	            l.lock();
	            try {
	                syncThreadRunnable.run();
	            } finally {
	                l.unlock();
	            }
	        }
	    }
	}

    private void taskDebugMsgs() {
        if (Msg.debug2()) {
            
            Msg.debug2("Running SyncThread for: {0} with {1} tasks, nextTasks: {2}", getName(), String.valueOf(scheduledTasks.size()), String.valueOf(nextTasks.size()));
            for (ScheduledTask task : scheduledTasks) {
                String className = task.runnable.getClass().getName();
                Msg.debug2("Sched: {0}", className);
            }
            for (ModuleRunnable task : nextTasks) {
                String className = task.getClass().getName();
                Msg.debug2("Next: {0}", className);
            }
        }
    }

    private int getNumTasks() {
        return numTasks;
    }
    
    private void updateNumTasks() {
        assert Thread.holdsLock(lock) : Msg.format("Not holding lock for syncThread: {0}", this.getPath());
        numTasks = tasks.size() + scheduledTasks.size();
    }
    
    @Override
	public final void schedule(ModuleRunnable runnable) {
        if (DEBUG)
            Msg.debug("Scheduling " + runnable);
        synchronized (lock) {
            tasks.add(runnable);
            updateNumTasks();
            // A task scheduled before the module has started is queued but does not start the
            // thread here.
            if (module.isStarted() && !threadStarted) {
            	// Only start the SyncThread if the module has been started
            	try {
            		this.start(); // .start() can't happen twice, so if you get an IllegalThreadStateException we ignore
            	} catch (IllegalThreadStateException e) {
            		// The thread was already started; nothing to do.
            	}             
            }
            // Wakes doRun if it is waiting for work.
            lock.notify();
        }
    }

    public final void schedule(Timestamp when, ModuleRunnable runnable) {
        this.scheduleCancellable(when, runnable);
    }
    
    /**
     * Returns the ScheduledTask itself as the Cancellable. The uid is taken under lock, so tasks
     * due at the same instant keep the order in which they were scheduled.
     */
    public Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable) {
        // type 0 is TIMESTAMP
        if (when.getType() != 0L)
            throw new IllegalArgumentException("Provided timestamp not a TIMESTAMP, cannot schedule");
        final int curUid;
        synchronized (this.lock) {
            curUid = this.uid;
            this.uid++;
        }
        final ScheduledTask task = new ScheduledTask(when, runnable, curUid);
        // The task reaches scheduledTasks through an ordinary queued task, so only the SyncThread
        // adds to the queue. If the task is cancelled before that wrapper runs, it is never
        // inserted.
        schedule(new ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                if (task.enabled())
                    scheduledTasks.add(task); // schedule a ScheduledTask to be run
            }
        });
        return task;
    }
    
    void shutdownAndJoin() {
        synchronized (lock) {
            // Sets done and wakes the thread, then waits for it up to the configured join timeout;
            // queued tasks not yet started are not run.
            done = true;
            lock.notify();
        }
        Util.join(this, CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_JOIN_TIMEOUT);
    }

    void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        // Reports the ready and scheduled task count under the mtsq key for this scheduler's path.
        snapshot.addModuleStat("mtsq", syncThreadPath.toString(), getNumTasks());
    }

    public String schedulerStatus() {
        return Msg.format("scheduler={0}; scheduledTasks={1}; tasks={2}; nextTasks={3}; tasksExecuted={4}",
                syncThreadPath, scheduledTasks.size(), tasks.size(), nextTasks.size(), tasksExecuted);
    }

	@Override
	public Path getPath() {
		return this.syncThreadPath;
	}

	@Override
	public long incrementTupleId() {
		return this.module.incrementTupleId();
	}

	@Override
	public MemoryStats getMemoryStats() {
		return this.module.getMemoryStats();
	}

	@Override
	public ReentrantLock getLock() {
		return this.module.getLock();
	}

	@Override
	public void checkExceptions() throws EvalException {
		this.module.checkExceptions();
	}
}
