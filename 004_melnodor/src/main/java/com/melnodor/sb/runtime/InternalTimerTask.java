package com.melnodor.sb.runtime;

/**
 * A scheduled unit of work. getInterval() uses the constants below to tell one-shot tasks from
 * repeating ones.
 */
public interface InternalTimerTask {

    public static final long ONE_SHOT_TIMER = 0L;
    public static final long NOT_RUN_YET = -1L;

    /**
     * Method to actually run the timer's activity
     */
    void run();

    /**
     * Get this task's unique ID
     * @return Identifier String
     */
    String getId();

    /**
     * Get how often to run this timer again.
     * If a one-shot timer, then it should be ONE_SHOT_TIMER (i.e. 0)
     * If a repeatable timer, interval should be positive milliseconds
     * If waiting for some future time, then should be NOT_RUN_YET (-1)
     */
    long getInterval();

    /**
     * Delay before the first run.
     */
    long getFirstDelay();
}
