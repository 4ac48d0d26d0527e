package com.melnodor.sb.unittest;

import com.melnodor.sb.TimeService;
import com.melnodor.sb.runtime.ControllableTimeService;
import com.melnodor.sb.runtime.WallClockTimeService;

/**
 * Factory that provides implementations of {@link TimeService}.
 */
public class TimeServiceFactory
{
    /**
     * Returns the wall-clock time service.
     */
    @Deprecated
    public static TimeService getWallClockTimeService()
    {
        // Returns the shared SERVICE instance, not a new service.
        return WallClockTimeService.SERVICE;
    }

    /**
     * Returns a new controllable time service.
     */
    @Deprecated
    public static TimeService getControllableTimeService()
    {
        return new ControllableTimeService();
    }

    /**
     * @param initTargetTimeMsec the starting value, in {@code System.currentTimeMillis} terms
     */
    public static TimeService getControllableTimeService(long initTargetTimeMsec)
    {
        // Each call creates a separate controllable service, starting at the given milliseconds
        // value.
        return new ControllableTimeService(initTargetTimeMsec);
    }
}
