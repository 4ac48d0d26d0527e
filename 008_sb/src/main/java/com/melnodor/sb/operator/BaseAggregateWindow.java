package com.melnodor.sb.operator;

import java.io.Serializable;

/**
 * Common super-class of {@link AggregateWindow} and {@link TransactionalMemoryAggregateWindow}: the interface the
 * server drives a user-defined aggregate (GroupBy window) through.
 */
public abstract class BaseAggregateWindow implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Called so the window can be initialized to receive new input.
	 */
	public abstract void init();

	/**
	 * Release any resources used by the window.
	 */
	public void release() {}

	/**
	 * Internal use only. Sets the runtime environment for this aggregate window; the server calls it before
	 * {@link #init()}.
	 * @param env the runtime environment.
	 */
	public abstract void setRuntimeEnv(Object env);

	/**
	 * @return the runtime environment for this aggregate window, null until it has been set
	 */
	public abstract Object getEnv();
}
