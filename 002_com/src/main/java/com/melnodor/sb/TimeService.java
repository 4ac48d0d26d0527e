package com.melnodor.sb;

import java.util.concurrent.TimeUnit;

/**
 * The source of the time an application sees: either the wall clock or a clock that is advanced
 * on request.
 */
public interface TimeService {
    /**
     * @return the current target time, in milliseconds since the epoch
     */
    long getTargetTime();

    /**
     * Moves the target time forward.
     *
     * @throws StreamBaseException if this service cannot be advanced
     */
    void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException;
}
