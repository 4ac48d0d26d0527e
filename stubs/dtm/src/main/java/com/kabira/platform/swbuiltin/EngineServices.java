// Stand-in for the host platform's EngineServices: the state of this engine (JVM).
package com.kabira.platform.swbuiltin;

import com.kabira.platform.SharedMemory;

public final class EngineServices {
	/** Whether work should be held back: Throttled while the engine's memory is nearly full. */
	public enum ThrottleState { Clear, Throttled }

	/** Share of the maximum heap in use above which the engine throttles. */
	private static final double THROTTLE_THRESHOLD = 0.95;

	private EngineServices() {
	}

	/** True once the engine has begun to stop (the JVM shuts down). */
	public static boolean isStopping() {
		return SharedMemory.isStopping();
	}

	public static ThrottleState throttle() {
		Runtime rt = Runtime.getRuntime();
		double used = rt.totalMemory() - rt.freeMemory();
		return used / rt.maxMemory() > THROTTLE_THRESHOLD ? ThrottleState.Throttled : ThrottleState.Clear;
	}
}
