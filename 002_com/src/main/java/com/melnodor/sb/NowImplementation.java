package com.melnodor.sb;

/**
 * Where the now() function of an application takes its time from.
 */
public enum NowImplementation {
    /** The system clock, read when now() is evaluated. */
    IMPL_SYSTEM,
    /** A clock thread that reads the system clock every millisecond: cheaper, at most a millisecond behind. */
    IMPL_THREAD,
    /** The target time of the container's {@link TimeService}, which may be controlled. */
    IMPL_TIME_SERVICE
}
