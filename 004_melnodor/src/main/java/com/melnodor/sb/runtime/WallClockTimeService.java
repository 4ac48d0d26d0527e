/*
 * Time service backed by the system clock: the target time is the current wall-clock time in
 * milliseconds, both advance operations throw, acceleration registration is ignored, and every
 * timer is built against this shared instance.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * Singleton TimeServiceInternal whose {@link #getTargetTime()} returns the
 * current system time and does not support any other time service operations.
 */
public class WallClockTimeService implements TimeServiceInternal
{
    /**
     * The constructor is private, so this constant is the only instance callers can use.
     */
    public static final TimeServiceInternal SERVICE = new WallClockTimeService();

    private WallClockTimeService()
    {
    }

    @Override
    public long getTargetTime()
    {
        return System.currentTimeMillis();
    }

    @Override
    public void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException
    {
        // Wall-clock time cannot be moved, so any advance request fails with a
        // StreamBaseException; advanceTo does the same.
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }

    public void advanceTo (long targetTimeMsec) throws StreamBaseException
    {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }

    public Timestamp getFutureTimestamp(long targetAdvance, TimeUnit timeUnit)
    {
        assert targetAdvance >= 0;
        
        // The advance is converted to milliseconds, truncating, and added to now; for example, an
        // advance of 2 seconds at a current time of 1000 gives 3000, and 1500 microseconds adds
        // only 1.
        return Timestamp.msecs(0L,
                getTargetTime() + TimeUnit.MILLISECONDS.convert(targetAdvance, timeUnit));
    }

    @Override
    public void registerAccelerationNotifications(ParallelModule module)
    { 
        // This service doesn't do anything
    }

    @Override
    public void unregisterAccelerationNotifications(ParallelModule module)
    {
        // This service doesn't do anything
    }

    @Override
    public InternalTimer createTimer(String name)
    {
        // Each timer is handed this shared service rather than its own clock.
        return new LocalTimer(name, this);
    }
}
