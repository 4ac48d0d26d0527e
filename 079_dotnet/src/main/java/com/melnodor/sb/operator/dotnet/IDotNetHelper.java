package com.melnodor.sb.operator.dotnet;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Helper/Delegate is used to communicate to the .NET object and hide the details of that interface
 * from the Operator Base class.
 *
 */

public interface IDotNetHelper {


	/**
	 * Initialize the .NET object to be the implementation of this DotNetHelper.
	 * Assumes the existence of properties on the owner that describe the
	 * assembly, class to load, and the configuration file, if any.
	 * @param owner the operator that owns this helper
	 */
	public void init(DotNETBase owner);

	/**
	 * Process a tuple by delegating to the .NET object.
	 * @param inputPort Which port the tuple arrived on
	 * @param tuple The tuple
	 * @throws StreamBaseException
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

	/**
	 * Tell the .NET object to resume if suspended.
	 */
	public void resume();

	/**
	 * Tell the .NET object to suspend.
	 */
	public void suspend();

	/**
	 * Tell the .NET object to shutdown.
	 */
	public void shutdown();
	
	/**
	 * Tell the .NET object that shutdown has completed.
	 */
	public void postShutdown();

}
