package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swtimer.TimerNotifier;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.runtime.InternalTimer;
import com.melnodor.sb.runtime.InternalTimerTask;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent timer service implemented using StreamBase Transactional Memory.
 */
@Managed
public class DtmTimer extends TransactionalMemory implements InternalTimer {
    /** The path to this DTM object */
    private final String m_path;

    /** The StreamBase partition this DTM object is deployed to */
    private final String m_partition;

    /**
     * Managed timer task. Knows how to manage its own next run time.
     */
    @Key(name = "ByIdentifier", fields = "m_identifier", mutable = false, ordered = false, unique = true)
    private static class ManagedTimerTask extends TimerNotifier implements InternalTimerTask {
        /**
         * INITIALIZED only until the first schedule. SCHEDULED while a platform timer runs under
         * m_timerIdentifier. SUSPENDED after that timer is canceled without deleting the task.
         */
        private enum State {
            INITIALIZED,
            SCHEDULED,
            SUSPENDED
        }

        /** This task's interval. Zero for one shot task. */
        private final long m_interval;

        /** Tracks the next intended run of this task. */
        private long m_nextRun = -1;

        /** Key identifying this task */
        private final String m_identifier;

        /** This task's timer identifier */
        private String m_timerIdentifier = "";

        /** Time to delay before first running task */
        private final long m_startDelay;

        /** If non-zero, time to delay for the next one shot. */
        private long m_makeUpTime = 0;

        /** The DTM-path prefix that created this timer */
        private final String  m_path;

        /** The timer state */
        private State m_state;

        /** The runnable task */
        @ByReference
        private final ModuleRunnable m_runnable;

        /**
         * Taken from the parent timer when the task is built, so a later lock change on the parent
         * does not reach existing tasks.
         */
        @ByReference
        private final Optional<Lock> m_lock;

        /**
         * Constructor
         * @param path Prefix path of the parent DTMTimer
         * @param runnable {@link ModuleRunnable} task to run.
         * @param delay If non-zero, milliseconds to delay starting the first run of this timer.
         * @param interval If non-zero the number of milliseconds between scheduled runs
         */
        private ManagedTimerTask(String path, String partition, ModuleRunnable runnable, Optional<Lock> lock,
                long delay, long interval) {
            super();
            assert delay >= 0 : delay;
            assert interval >= 0 : interval;
            assert runnable != null;

            m_path = path;
            m_runnable = runnable;
            m_interval = interval;
            m_startDelay = delay;
            m_state = State.INITIALIZED;
            m_lock = lock;

            // The object's own reference is the unique ByIdentifier key and the identifier the
            // schedule methods return, so get() can find the task again from that string.
            m_identifier = ManagedObject.objectToReference(this);
        }

        /** Return the task with identifier */
        private static Optional<ManagedTimerTask> get(String identifier) {
            assert identifier != null;

            final KeyManager<ManagedTimerTask> km = new KeyManager<>();
            final KeyQuery<ManagedTimerTask> kq = km.createKeyQuery(ManagedTimerTask.class, "ByIdentifier");
            final KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add("m_identifier", identifier);
            kq.defineQuery(kfvl);
            // Empty when the task was already canceled, since cancelTask deletes the object.
            ManagedTimerTask task = kq.getSingleResult(LockMode.READLOCK);

            return Optional.ofNullable(task);
        }

        /**
         * Timer callback. Runs the task under the optional lock, then cancels a one shot task or
         * switches a task that needed make-up time to its recurring schedule.
         */
        @Override
        public void timerNotify(String id, Object object) {
            assert (object instanceof ManagedTimerTask) : this;
            final ManagedTimerTask task = (ManagedTimerTask)object;
            assert task.equals(this) : object + ":" + this;
            assert getState() == State.SCHEDULED;

            task.log("Running");

            // Held around the run and any rescheduling, so the task never runs alongside other
            // holders of the same lock. It is released in finally even if run throws.
            Optional<Lock> lock = m_lock;
            if (lock.isPresent()) {
                lock.get().lock();
            }
            try {
                // If run throws, the schedule is left as it is: no cancel and no switch to
                // recurring happens.
                run();

                if (isOneShot()) {
                    cancelTask();
                }
                else if (needsMakeUpTime()) {
                    // A task that started with a make-up one-shot now moves to its regular
                    // interval. State must leave SCHEDULED before scheduleRecurringTask. hasRun()
                    // is now true because run() set m_nextRun, so the recurring branch is taken.
                    // Example: delay 500 and interval 1000 fire first at 1500, then every 1000.
                    cancel(m_timerIdentifier);
                    clearMakeUpTime();
                    m_state = State.SUSPENDED;
                    scheduleRecurringTask();
                }
            } finally {
                if (lock.isPresent()) {
                    lock.get().unlock();
                }
            }
        }

        @Override
        public void run() {
            try {
                m_runnable.run();
                // The next run is set only after a successful run, one interval from completion; a
                // one-shot gets now + 0.
                setNextRun();
            }
            catch(EvalException e) {
                /*
                 * Wrap the exception so that the original exception is kept as the cause.
                 */
                throw new StreamBaseRuntimeException(e.getLocalizedMessage(), e);
            }
        }

        /*
         * @see com.melnodor.sb.runtime.InternalTimerTask#getId()
         */
        @Override
        public String getId() {
            return m_identifier;
        }

        /*
         * @see com.melnodor.sb.runtime.InternalTimerTask#getInterval()
         */
        @Override
        public long getInterval() {
            return m_interval;
        }

        private State getState() {
            return m_state;
        }

        /** True if this task has run. Otherwise, the next run is unset. */
        private boolean hasRun() {
            return m_nextRun != -1;
        }

        /** Suspend this task */
        private void suspend() {
            assert m_state == State.SCHEDULED : this;
            cancel(m_timerIdentifier);
            m_state = State.SUSPENDED;
            // The remaining time is kept as make-up time so resume() fires when the run was due; a
            // next run at now+300 resumes as a 300 ms one-shot. Zero remaining leaves no make-up,
            // so a recurring task resumes straight onto its interval.
            m_makeUpTime = getTimeRemaining();
            log("Suspended");
        }

        /** Resume this task */
        private void resume() {
            assert getState() == State.SUSPENDED;
            log("Resuming");

            /*
             * If this is a one shot or if we need a "make up", always schedule as a one shot.
             */
            if (isOneShot() || needsMakeUpTime()) {
                // A one-shot suspended before it ran has no make-up time and restarts with its
                // full first delay.
                scheduleOneShotTask();
            }
            else {
                scheduleRecurringTask();
            }
        }

        /** Return the prefix to this timer task */
        private String getPath() {
            return m_path;
        }

        /*
         * @see com.melnodor.sb.runtime.InternalTimerTask#getFirstDelay()
         */
        @Override
        public long getFirstDelay() {
            return m_startDelay;
        }

        private void cancelTask() {
            assert getState() != State.INITIALIZED : this;
            if (getState() == State.SCHEDULED) {
                cancel(m_timerIdentifier);
            }
            log("Canceled");
            // Deleting the object removes it from the ByIdentifier key, so later lookups by this
            // identifier find nothing.
            ManagedObject.delete(this);
        }

        private long getTimeRemaining() {
            // Before the first run the full interval is reported; after it, the time left until
            // m_nextRun.
            long timeRemaining = (m_nextRun == -1 ? getInterval() : m_nextRun - System.currentTimeMillis());
            assert timeRemaining >= 0 : this;
            return timeRemaining;
        }

        private void setNextRun() {
            m_nextRun = System.currentTimeMillis() + m_interval;
        }

        private void log(String prefix) {
            _LOGGER.debug("{} task {} delay {} make-up {} interval {}", prefix, getId(), getFirstDelay(), m_makeUpTime,
                    (isOneShot() ? "ONE_SHOT" : getInterval()));
        }

        private boolean isOneShot() {
            return getInterval() == 0L;
        }

        private boolean needsMakeUpTime() {
            return m_makeUpTime != 0;
        }

        private void clearMakeUpTime() {
            m_makeUpTime = 0;
        }

        private String scheduleOneShotTask() {
            assert (getInterval() == 0L) || needsMakeUpTime() : this;
            assert getState() != State.SCHEDULED : this;
            // Make-up time takes precedence over the first delay.
            long startDelay = needsMakeUpTime() ? m_makeUpTime : getFirstDelay();
            m_timerIdentifier = highResolutionStartOneShot((int) startDelay, this);
            m_state = State.SCHEDULED;
            log("Scheduled one-shot");
            return m_identifier;
        }

        private String scheduleRecurringTask() {
            assert getInterval() != 0L : this;
            assert getState() != State.SCHEDULED : this;

            // Without a first delay, or once the task has run, the interval alone drives the
            // platform timer.
            if (hasRun() || (getFirstDelay() == 0L)) {
                m_timerIdentifier = highResolutionStartRecurring((int) getInterval(), this);
                m_state = State.SCHEDULED;
                log("Scheduled recurring");
            }
            else {
                // A first delay is honoured through a one-shot of delay plus interval, e.g. 500 +
                // 1000 = 1500 ms, after which timerNotify switches to the recurring schedule.
                m_makeUpTime = getFirstDelay() + getInterval();
                scheduleOneShotTask();
            }

            return m_identifier;
        }

        @Override
        public String toString() {
            return "ManagedTimerTask [m_interval=" + m_interval + ", m_nextRun=" + m_nextRun
                    + ", m_identifier=" + m_identifier + ", m_timerIdentifier=" + m_timerIdentifier + ", m_state="
                    + m_state + ", m_startDelay=" + m_startDelay + ", m_makeUpTime=" + m_makeUpTime + ", m_runnable="
                    + m_runnable + "]";
        }
    }

    /** For generating identifiers */
    private long m_counter = 0;

    /**
     * Passed to each task at creation; getOrCreate may replace it on an existing timer.
     */
    @ByReference
    private Optional<Lock> m_lock;

    /**
     * Constructor. There should be one of these instances per fragment.
     * @param path Unique prefix to identify this DTM timer instance
     * @param partition Partition this timer is deployed to
     */
    public DtmTimer(final String path, final String partition) {
        this(path, partition, (Lock)null);
    }

    /**
     * Constructor. There should be one of these instances per fragment.
     * @param path Unique prefix to identify this DTM timer instance
     * @param partition Partition this timer is deployed to
     * @param lock May be null.
     */
    private DtmTimer(final String path, final String partition, final Lock lock) {
        super(path, partition);
        m_path = path;
        m_partition = partition;
        m_lock = Optional.ofNullable(lock);
    }

    public static DtmTimer getOrCreate(String path, String partition, Lock lock) {
        // Write lock because an existing timer's lock is replaced below.
        final Optional<DtmTimer> timer = TransactionalMemory.getMemory(DtmTimer.class, path, LockMode.WRITELOCK);

        // An existing timer is reused with the given lock
        if (timer.isPresent()) {
            // A null lock clears it; tasks created earlier keep the lock they were built with.
            timer.get().m_lock = Optional.ofNullable(lock);
            return timer.get();
        }

        return new DtmTimer(path, partition, lock);
    }

    /*
     * Cancel and remove all existing tasks associated with this timer before
     * removing it from the extent
     */
    public static void delete(DtmTimer dtmTimer) {
        // Tasks are separate managed objects found only by path prefix, so they are canceled
        // before the timer is deleted.
        cancelAndRemoveAllTasks(dtmTimer.m_path);
        TransactionalMemory.delete(dtmTimer);
    }

    /**
     * Cancel the timer task created by a call to one of the schedule methods
     * @param identifier Identifier associated with task to cancel. Return value of
     *                   corresponding schedule call.
     */
    @Override
    public void cancelTimer(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        // With assertions off, an unknown identifier makes get() throw NoSuchElementException.
        assert task.isPresent() : identifier;

        task.get().cancelTask();
    }

    /**
     * Return the DTM path to this object.
     * @return Path supplied when creating this object.
     */
    @Override
    public String getPath() {
        return m_path;
    }

    /**
     * Return the DTM path to this object.
     * @return Path supplied when creating this object
     */
    @Override
    public String toString() {
        return m_path;
    }

    @Override
    public String scheduleOnceAt(ModuleRunnable task, long when) {
        long delay = when - System.currentTimeMillis();
        // A time already past is clamped to zero, so the task runs as soon as possible.
        return scheduleOnce(task, delay >= 0 ? delay : 0);
    }

    @Override
    public String scheduleOnce(ModuleRunnable runnable, long delay) {
        ManagedTimerTask task = new ManagedTimerTask(getUniquePath(), m_partition, runnable, m_lock, delay, 0);
        return task.scheduleOneShotTask();
    }

    @Override
    public String schedule(ModuleRunnable runnable, long delay, long interval) {
        ManagedTimerTask task = new ManagedTimerTask(getUniquePath(), m_partition, runnable, m_lock, delay, interval);
        return task.scheduleRecurringTask();
    }

    private String getUniquePath() {
        // Task paths such as "timers.0", "timers.1" share the prefix that cancelAndRemoveAllTasks
        // matches on.
        return m_path + "." + Long.toString(m_counter++);
    }

    @Override
    public void cancelAll() {
        cancelAndRemoveAllTasks(m_path);
    }

    /**
     * Suspends the task associated with identifier.
     * Time remaining to the next run time is retained.
     * @param identifier Identifier associated with task to suspend.
     */
    @Override
    public void suspend(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        // Only a SCHEDULED task can be suspended.
        assert task.isPresent() : identifier;

        task.get().suspend();
    }

    @Override
    public void resume(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        // Only a SUSPENDED task can be resumed.
        assert task.isPresent() : identifier;

        task.get().resume();
    }

    /** Cancel all existing tasks with the prefix matching this DtmTimer */
    private static void cancelAndRemoveAllTasks(String path) {
        // Every task of every timer is visited; only the prefix check limits cancelation.
        for(ManagedTimerTask task : ManagedObject.extent(ManagedTimerTask.class,
                LockMode.READLOCK)) {
            // Matching path plus "." keeps timer "a" from canceling tasks of timer "ab", whose
            // paths start "ab.".
            if(!task.getPath().startsWith(path + ".")) {
                task.log("Skipping cancelation (" + path + ")");
                continue;
            }
            task.cancelTask();
        }
    }

    private static final Logger _LOGGER = LoggerFactory.getLogger(DtmTimer.class);
}
