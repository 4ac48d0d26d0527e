package com.melnodor.sb.runtime;

import com.melnodor.sb.TimeService;

/**
 * Internal TimeService that adds per-module acceleration notifications and timers which follow the
 * clock accelerator. Registrations are paired with unregistrations.
 */
public interface TimeServiceInternal extends TimeService {
    /**
     * Registers a module to be informed whenever the acceleration state
     * changes.
     *
     * @param module the module to notify
     */
    void registerAccelerationNotifications(ParallelModule module);

    /**
     * Stops acceleration notifications for a module.
     *
     * @param module the module to stop notifying
     */
    void unregisterAccelerationNotifications(ParallelModule module);

    /**
     * Create a timer which operates much like a {@link java.util.Timer}, with
     * the exception that it is sensitive to the clock accelerator.
     *
     * @param name the timer name
     * @return the new timer
     */
    InternalTimer createTimer(String name);
}
