/*
 * Defines integer codes for simulation states (running, paused, stopped, completed, error) and
 * matching lowercase string names; the interface holds constants only and declares no methods.
 */
package com.melnodor.sb.feedsim.runner;

public interface IFeedSimStatus {
    public static final int RUNNING = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;
    public static final int COMPLETED = 3;
    public static final int ERROR = 4;
    
    public static final String PAUSED_STRING = "paused";
    public static final String COMPLETED_STRING = "completed";
    public static final String STOPPED_STRING = "stopped";
    public static final String RUNNING_STRING = "running";
    public static final String ERROR_STRING = "error";
}
