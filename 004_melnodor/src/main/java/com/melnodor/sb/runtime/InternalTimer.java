package com.melnodor.sb.runtime;

/**
 * A Timer-like interface for scheduling {@link ModuleRunnable}s to run once, at an absolute
 * time, or periodically.
 */
public interface InternalTimer {

    /**
     * Schedule a task to be run after the specified interval
     */
    String scheduleOnce(ModuleRunnable modRunnable, long interval);

    /**
     * LocalTimer passes absoluteTime to new Date(), so it is read as milliseconds since the epoch.
     */
    String scheduleOnceAt(ModuleRunnable modRun, long absoluteTime);

    /**
     * Schedule a task to be run regularly run after the initial delay and period.
     */
    String schedule(ModuleRunnable task, long delay, long period);

    /**
     * The identifier is the one returned by a schedule method.
     */
    public void cancelTimer(String identifier);

    public void cancelAll();

	/**
	 * Stops execution of a timer task.
	 * @param timerId The id of the timer task.
	 */
	public void suspend(String timerId);

	/** 
	 * Resumes execution of a timer task.
	 * 
	 * @param timerId The id of the timer task.
	 */
	public void resume(String timerId);

    /**
     * Get the timer's path.
     * @return Path
     */
    String getPath();

}
