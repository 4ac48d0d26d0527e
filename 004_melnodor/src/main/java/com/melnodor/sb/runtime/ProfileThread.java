/*
 * Runs a background profiler that, on each pass, calls tick() on every entry of the current
 * ContainerProfileStats array and then pauses, until done() clears the loop flag. The pause is
 * either a busy spin of random length between the configured minimum and maximum microseconds, or
 * a wait on this thread's own monitor for the compiler's profile interval. Because done() also
 * holds that monitor, its notify() can end a wait early.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Util;

public class ProfileThread extends Thread {
    static final int PROFILE_MAX_INTERVAL_NSECS = 50 * 1000 * 1000; // 50ms

    private final RuntimeEnv runtimeEnv;
    private volatile boolean notDone = true;
    
	private final boolean favorAccuracy;
	private final int minWaitTimeuS;
	private final int maxWaitTimeuS;

	private volatile MainModule.ContainerProfileStats[] profileInfos;

    public ProfileThread(RuntimeEnv runtimeEnv) {
        super("profiler");
        this.favorAccuracy = 
        	Util.getBooleanSystemProperty("streambase.profile.favor-accuracy", false);
        this.minWaitTimeuS =
        	Util.getIntSystemProperty("streambase.profile.min-wait", 1000);
        this.maxWaitTimeuS =
        	Util.getIntSystemProperty("streambase.profile.max-wait", 10000);
        this.profileInfos = new MainModule.ContainerProfileStats[0];
        this.runtimeEnv = runtimeEnv;
    }

    public void done() {
        synchronized (this) {
            notDone = false;
            notify();
        }
    }
    
    public void setProfileInfo(MainModule.ContainerProfileStats[] profileInfos) {
        this.profileInfos = profileInfos;
    }

    public void run() {
        runtimeEnv.registerThread("Profiler thread");
        // This is the width of the random range. With the defaults of 1000 and 10000 it is 9000,
        // so each spin lasts from 1000 up to just under 10000 microseconds.
        int waitTimeuS = maxWaitTimeuS - minWaitTimeuS;
        try {
            while (notDone) {
				// The volatile array is read once per pass, so an array set by setProfileInfo is
				// picked up on the next pass.
				MainModule.ContainerProfileStats[] pis = profileInfos;
				for (int i = 0; i < pis.length; ++i) {
					pis[i].tick();
				}
                if (favorAccuracy) {
                	long waituS = minWaitTimeuS + (long)(waitTimeuS * Math.random());
                	long nextTime = System.nanoTime() + waituS * 1000;
                	// The spin also checks notDone, so done() stops it before the deadline.
                	while (nextTime > System.nanoTime() && notDone) {
                		// spin now
                	}
                } else {
                    // A false result from the wait makes run return at once, and the finally block
                    // still unregisters the thread.
                    if (!Util.wait(this, CompilerProperties.getInstance().SYSTEM.PROFILE_INTERVAL_MSECS)) {
                        return;
                    }
                }
            }
        } finally {
            runtimeEnv.unregisterThread();
        }
    }
}
