package com.melnodor.sb.operator;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;

/**
 * A {@code TransactionalMemoryAggregateWindow} is the superclass for a DataCenter-level Aggregate Window implementation. 
 * Transactional subclasses should extend this class and be annotated by the {@code @com.kabira.platform.annotation.Managed}
 * annotation.  A DataCenter-based UDA must be fit to be managed, i.e. use only primitive and/or managed types as described in 
 * the StreamBase Platform Architect's Guide (e.g. ManagedVector only).
 * 
 * 
 * This class contains a reference to an Object which the engine maintains during 
 * the life of the aggregate window object.
 * 
 * There are several environment-related methods that the developer (or API) 
 * may use within your constructor implementation that can assist in cleanly 
 * handling runtime events:External Store Table operator(During System.init 
 * event): the connection to the data store, cached PreparedStatements, etc.
 * 
 * getEnv()
 * 
 */
@Managed
public abstract class TransactionalMemoryAggregateWindow extends BaseAggregateWindow {

	/**
	 * Kept fixed so serialized instances stay readable after recompiling; changing it breaks that
	 * compatibility.
	 */
	private static final long serialVersionUID = 8184621477012762560L;
	
	/**
	 * Runtime environment for this aggregate window.
	 */
	@ByReference private Object env;

	/**
	 * Internal use only.  Sets the runtime environment for this aggregate window.
	 *
	 * @param env the runtime environment.
	 */
	public final void setRuntimeEnv(Object env)
	{
		// final so subclasses cannot replace it. The value lives in a @ByReference field rather
		// than as ordinary managed state.
		this.env = env;
	}

	/**
	 * Returns the runtime environment for this aggregate window.
	 * @return runtime the environment for this aggregate window.
	 */
	public final Object getEnv()
	{
		// Returns null until setRuntimeEnv has been called.
		return env;
	}


}
