/*
 * Simulated clock whose time moves only when advanceBy or advanceTo is called, starting from the
 * wall clock or a given positive value. Each advance schedules a do-nothing task at the new time
 * on every module registered for notifications. Timers made by createTimer are bound to this
 * service.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A TimeService that controls the passage of time.
 */
public class ControllableTimeService implements TimeServiceInternal {

    /**
     * Scheduled only for its timing; running it has no effect.
     */
    public static class DoNothingModuleRunnable implements ModuleRunnable {
        @Override
        public void run() throws EvalException {
            // Do Nothing.
        }
    };
    private static final ModuleRunnable DO_NOTHING = new DoNothingModuleRunnable();

    /**
     * A HashSet, so registering a module twice keeps one entry and notification order is
     * unspecified.
     */
    private final Set<ParallelModule> modulesToNotify = new HashSet<>();

    private long targetTimeMsec;

    @Override
    public long getTargetTime() {
        return targetTimeMsec;
    }

    @Override
    public void registerAccelerationNotifications(ParallelModule module) {
        modulesToNotify.add(module);
    }

    @Override
    public void unregisterAccelerationNotifications(ParallelModule module) {
        final boolean removed = modulesToNotify.remove(module);
        assert removed;
    }

    /** Create a ControllableTimeService initialized to the current time */
    public ControllableTimeService() {
        targetTimeMsec = System.currentTimeMillis();
    }

    public ControllableTimeService(long initTargetTimeMsec) {
        assert initTargetTimeMsec > 0;
        targetTimeMsec = initTargetTimeMsec;
    }

    @Override
    public void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException {
        assert timeAdvance > 0;
        // Converted to whole milliseconds, so 1500 microseconds adds 1 ms and 500 microseconds
        // adds nothing, yet modules are still notified.
        targetTimeMsec += TimeUnit.MILLISECONDS.convert(timeAdvance, timeUnit);
        final Timestamp future = getFutureTimestamp(0, TimeUnit.MILLISECONDS);
        for (ParallelModule module : modulesToNotify) {
            module.schedule(future, DO_NOTHING);
        }
    }

    public void advanceTo(long targetTimeMsec) throws StreamBaseException {
        // Time must move forward; from 3000 to 5000 this calls advanceBy(2000, MILLISECONDS).
        assert targetTimeMsec > this.targetTimeMsec;
        advanceBy(targetTimeMsec - this.targetTimeMsec, TimeUnit.MILLISECONDS);
    }

    public Timestamp getFutureTimestamp(final long targetAdvance, final TimeUnit timeUnit) {
        assert targetAdvance >= 0;
        // A target of 3000 plus 2 seconds gives a timestamp of 5000 milliseconds.
        return Timestamp.msecs(0, targetTimeMsec + TimeUnit.MILLISECONDS.convert(targetAdvance, timeUnit));
    }

    @Override
    public InternalTimer createTimer(final String name) {
        return new LocalTimer(name, this);
    }
}
