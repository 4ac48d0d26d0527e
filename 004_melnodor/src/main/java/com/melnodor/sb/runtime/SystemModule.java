/*
 * An abstract MainModule base that adds the system services: it routes runtime errors onto the
 * error stream, runs a stats thread and optionally registers a JMX profiler bean, and schedules a
 * periodic memory calculation and client heartbeat on the heap timer. setupSystemModule resolves
 * the error and control streams, which error() and the heartbeat then use. stopMain undoes
 * startMain in steps: it unregisters the bean, stops and joins the stats thread, cancels the timer
 * tasks, stops the superclass, then clears the stat tuple cache. On suspend one final heartbeat
 * with id 0 is sent and further heartbeats are suppressed until resume. Subclasses supply
 * createStatsTuple, which fills the stat tuple cache.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.net.StreamBaseJmxAgent;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.concurrent.locks.Lock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/** SystemModule serves as a base class for modules that provide dataflow stats services. */

public abstract class SystemModule extends MainModule {
    private static final long serialVersionUID = 7023063094336483971L;

    /**
     * Profiler MBean name, overridable by system property.
     */
    private final String STREAMBASE_JMX_PROFILE_NAME = Util.getSystemProperty(
                                                                              "streambase.jmx.profile.name", //$NON-NLS-1$
                                                                              "StreamBase:type=Server,name=Profiler"); //$NON-NLS-1$
    /**
     * Created in startMain only when stats and JMX profiling are both enabled.
     */
    private StreamBaseJMXProfile jmxProfiler;

    /**
     * Pairs a fixed name with a GC time in milliseconds and a GC count; only the name is final, so
     * the time and count can be updated in place.
     */
    public static class GCStats {
        public final String name;
        public long gcTimeMS;
        public long gcCount;

        GCStats(String name, long GCTimeMS, long GCCount) {
            this.gcTimeMS = GCTimeMS;
            this.gcCount = GCCount;
            this.name = name;
        }
    }

    private final StatsUtil.IdentityManager identities = new StatsUtil.IdentityManager();
    private StreamInfo errorStream;
    private StreamInfo controlStream;
    private StatsThread statsThread;
    /**
     * Advanced by incrementAndGetStatsCycle, whose first call returns 1; it is a plain int with no
     * synchronization.
     */
    private int statsCycle;
    private InternalTimer timer;
    /**
     * Written by disableHeartBeat and enableHeartBeat and read by HeartBeatTask.run on another
     * thread; volatile makes the new value visible to that reader.
     */
    private volatile boolean sentSuspendHeartbeat;

    // Sends client heart beat messages on the control stream while the module is running.
    private static class HeartBeatTask implements ModuleRunnable {
        // since HeartBeat only runs on HeapTimer thread, doesn't need to be
        // synchronized
        private int cycle;
        /**
         * The same tuple is reused for every beat: subsystem and id are set once in the
         * constructor, and run rewrites only the first params field.
         */
        private final Tuple tuple = ControlStream.SCHEMA.createTuple();
        private final SystemModule sysMod;

        /**
         * If setting the fields throws, only an error is logged; the constructor still finishes
         * and the task can still be scheduled and run.
         */
        HeartBeatTask(int heartBeat, SystemModule sysMod) {
            Msg.debug("Starting Heart Beat interval with {0} sec period", heartBeat); //$NON-NLS-1$
            this.sysMod = sysMod;
            try {
                tuple.setString("subsystem", //$NON-NLS-1$
                                ControlStream.Subsystems.HEARTBEAT.toString());
                tuple.setInt(ControlStream.ID_FIELD, heartBeat);
            } catch (TupleException e) {
                Msg.error("Error configuring client heart beat, disabling"); //$NON-NLS-1$
            }
        }

        @Override
        public void run() {
            // Sends only while the module is RUNNING and no suspend heartbeat has gone out; the
            // counter gives the parameters "1", "2", "3" on successive sends. Each instance has
            // its own counter.
            if (sysMod.getState() == ParallelModule.RunState.RUNNING && !sysMod.sentSuspendHeartbeat) {
                cycle++;
                try {
                    tuple.setString(ControlStream.PARAMS_FIELDS[0], Integer.toString(cycle));
                } catch (TupleException e) {
                    Msg.error("Error configuring client heart beat, disabling"); //$NON-NLS-1$
                    return;
                }
                try {
                    Tuple t = tuple;
                    if (t != null) {
                        Enqueuer enqueuer = sysMod.controlStream.getEnqueuer();
                        // The parallel root's lock is held around both canEnqueue and enqueue so
                        // the check and the enqueue happen together. If the root cannot enqueue,
                        // the beat is dropped without a log entry.
                        Lock lock = enqueuer.getParallelRoot().getLock();
                        lock.lock();
                        try {
                            if (enqueuer.getParallelRoot().canEnqueue())
                                enqueuer.enqueue(t);
                        } finally {
                            lock.unlock();
                        }
                    }
                } catch (StreamBaseException e) {
                    // Enqueue failures are only logged at debug level; the periodic task tries
                    // again on its next run.
                    Msg.debug(e);
                    Msg.debug("Timer exception: {0}", new Object[] { e }); //$NON-NLS-1$
                }
            }
        }
    }

    private final MemoryStats memStats = new MemoryStats();
    private ModuleRunnable memThread;

    /**
     * allocateTuple delegates to the subclass's createStatsTuple, and the cache size comes from
     * MAX_STAT_TUPLES_CACHE; stopMain clears the cache.
     */
    private TupleCache statTupleCache = new TupleCache("StatTupleCache", //$NON-NLS-1$
                                                       CompilerProperties.getInstance().SYSTEM.MAX_STAT_TUPLES_CACHE) {

        @Override
        protected Tuple allocateTuple() {
            return createStatsTuple();
        }

    };

    protected SystemModule(RuntimeEnv env, String name, String fullyQualifiedTypeName,
                        Container container, Container.StreamStatus enqueueStatus,
                        Container.StreamStatus dequeueStatus, CaptureManager captureManager)
                                                                                            throws StreamBaseException {
        super(env, name, fullyQualifiedTypeName, container, enqueueStatus, dequeueStatus,
                        captureManager);
    }

    @Override
    protected void setupSystemModule() throws StreamBaseException {
        super.setupSystemModule();

        // Resolves the streams as children of this module's path; errorImpl and HeartBeatTask
        // dereference these fields, so they need this setup to have run first.
        this.errorStream =
            getMetaData().getStream(getPath().child(SystemApp.ERROR_STREAM),
                                    CaptureTransformStrategy.FLATTEN);
        this.controlStream =
            getMetaData().getStream(getPath().child(SystemApp.CONTROL_STREAM),
                                    CaptureTransformStrategy.FLATTEN);
    }

    @Override
    public final void error(final EvalException e) {
        // On one of this module's sync threads the error tuple is enqueued directly. From any
        // other thread the work is handed to schedule as a ModuleRunnable, so errorImpl runs later
        // and not on the caller.
        if (getSyncThreadManager().isSyncThread(Thread.currentThread())) {
            errorImpl(e);
        } else {

            schedule(new ModuleRunnable() {
                @Override
                public void run() throws EvalException {
                    errorImpl(e);
                }
            });
        }
    }

    protected void errorImpl(EvalException e) {
        try {
            // If building or enqueuing the error tuple fails, both that failure and the original
            // exception are logged and neither is rethrown.
            errorStream.getEnqueuer().enqueue(Errors.createErrorTuple(getEnv(),e));
        } catch (StreamBaseException ex) {
            Msg.error("Unable to create error message: {0}", new Object[] { ex }); //$NON-NLS-1$
            Msg.error(e);
        }
    }

    @Override
    protected Thread getStatsThread() {
        return statsThread;
    }

    public abstract Tuple createStatsTuple();

    @Override
    public void startMain() throws StreamBaseException {
        super.startMain();

        // The stats thread and profiler exist only when stats are enabled, and the profiler also
        // needs JMX_PROFILE_ENABLED. Registration failures never abort startup: a duplicate name
        // is logged at debug level and any other error as a warning.
        if (getEnv().statsEnabled()) {
            statsThread = StatsThread.createStatsThread(this);
            statsThread.start();
            if (CompilerProperties.getInstance().SYSTEM.JMX_PROFILE_ENABLED) {
                jmxProfiler = new StreamBaseJMXProfile(this);
                try {
                    StreamBaseJmxAgent.getDefault().getMBeanServer().registerMBean(jmxProfiler,
                                                                                   new ObjectName(
                                                                                                  STREAMBASE_JMX_PROFILE_NAME));
                }
                // If the bean is already registered in this JVM, log this
                // at debug level only.
                catch (InstanceAlreadyExistsException e) {
                    Msg.debug(Msg.format("Unable to register MBean {0}: it already exists in this JVM", //$NON-NLS-1$
                                         STREAMBASE_JMX_PROFILE_NAME), new Object[] { e });
                } catch (Exception e) {
                    Msg.debug(e);
                    Msg.warn("Couldn't register JMX profiler bean", new Object[] { e }); //$NON-NLS-1$
                }
            }
        }

        // Use the configuration file's heartbeat interval if there is one.
        int heartBeatPeriod = CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL;
        try {
            // The compiled default is also passed as the fallback to getIntParameter. If reading
            // the file throws, the period is reset to that default and a warning is logged.
            if (getEnv().getConfFile() != null) {
                heartBeatPeriod =
                    getEnv().getConfFile().getIntParameter(CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL,
                                                           new String[] { "server", //$NON-NLS-1$
                                                                         "client-heartbeat-interval" }); //$NON-NLS-1$
            }
        } catch (StreamBaseException ex) {
            heartBeatPeriod = CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL;
            Msg.warn("Error configuring Heart Beat interval, using default of {0} MS", //$NON-NLS-1$
                     heartBeatPeriod);
        }

        memThread = memStats.createCalculateMemoryTask();

        timer = this.getHeapTimer();
        // The same interval is used as both the first delay and the repeat period.
        timer.schedule(memThread, CompilerProperties.getInstance().SYSTEM.MEMORY_THREAD_INTERVAL,
                       CompilerProperties.getInstance().SYSTEM.MEMORY_THREAD_INTERVAL);

        // A period of zero or less schedules no heartbeat task at all; for example 0 disables
        // periodic beats.
        if (heartBeatPeriod > 0) {
            timer.schedule(new HeartBeatTask(heartBeatPeriod, this), heartBeatPeriod, heartBeatPeriod);

        }
    }

    @Override
    public void stopMain() throws InterruptedException {
        // Unregistration depends only on the property, not on whether stats were enabled or
        // registration succeeded, so any Throwable from it is swallowed.
        if (CompilerProperties.getInstance().SYSTEM.JMX_PROFILE_ENABLED) {
            MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();

            try {
                mbs.unregisterMBean(new ObjectName(STREAMBASE_JMX_PROFILE_NAME));
            } catch (Throwable e) {
                // Ignore
            }
        }

        if (statsThread != null) {
            // done and notify are called while holding statsThread's monitor, as notify requires,
            // so a thread waiting on that monitor wakes and can see the done state. The join
            // happens after the lock is released, and the field is then nulled so a second
            // stopMain skips this block.
            synchronized (statsThread) {
                statsThread.done();
                statsThread.notify();
            }
            statsThread.join();
            statsThread = null;
        }

        /* shutdown the heapTimer */
        if (timer != null) {
            // cancelAll is called on the heap timer that startMain used for both the memory task
            // and the heartbeat task.
            timer.cancelAll();
        }

        // shutdown threads
        super.stopMain();

        // Clearing the cache is the last step, after the superclass has stopped its threads.
        statTupleCache.clear();
    }

    @Override
    public void suspendMain() throws StreamBaseException {
        // HeartBeatTask.run sends only when getState() is RUNNING, so the id-0 beat is attempted
        // before super.suspendMain runs, in whatever state the module had on entry.
        disableHeartBeat();
        super.suspendMain();
    }

    @Override
    public void resumeMain() throws StreamBaseException {
        // Clearing the flag lets the periodic task send again on its next timer tick.
        enableHeartBeat();
        super.resumeMain();
    }

    // Sends one heartbeat with id 0, then suppresses further heartbeats.
    public void disableHeartBeat() {
        // The flag makes repeated calls send nothing until enableHeartBeat is called. The id-0
        // task is a new instance run on the calling thread; the flag is set after run, so run's
        // own check still sees false, and its separate counter makes its parameter "1".
        if (!sentSuspendHeartbeat) {
            new HeartBeatTask(0, this).run();
            sentSuspendHeartbeat = true;
        }
    }

    public void enableHeartBeat() {
        sentSuspendHeartbeat = false;
    }

    int incrementAndGetStatsCycle() {
        // Pre-increment, so the first call returns 1 and getStatsCycle then also reports 1.
        return ++statsCycle;
    }

    int getStatsCycle() {
        return statsCycle;
    }

    @Override
    public MemoryStats getMemoryStats() {
        return this.memStats;
    }

    public TupleCache getStatTupleCache() {
        return statTupleCache;
    }

    public StatsUtil.IdentityManager getIdentityManager() {
        return identities;
    }

}
