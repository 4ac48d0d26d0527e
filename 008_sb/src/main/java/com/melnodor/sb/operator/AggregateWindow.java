package com.melnodor.sb.operator;

/**
 * An AggregateWindow subclass is the super-class of all UDAs (user-defined
 * aggregates). UDA implementations must be written in Java. Each aggregate can
 * accept any number of Fields and produces a single result.
 *
 */
public abstract class AggregateWindow extends BaseAggregateWindow {

	/** Runtime environment for this aggregate window. */
	private Object env;

	/**
	 * Internal use only.  Set the runtime environment for this aggregate window.
	 * @param env the runtime environment.
	 */
	public final void setRuntimeEnv(Object env) {
		// final so subclasses cannot intercept it; getEnv returns null until this has been called.
		this.env = env;
	}

	/**
	 * Returns the runtime environment for this aggregate window.
	 * @return runtime the environment for this aggregate window.
	 */
	public final Object getEnv() {
		return env;
	}
}
