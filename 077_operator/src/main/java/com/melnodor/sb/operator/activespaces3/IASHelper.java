package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A helper is a class to enable functionality in the ActiveSpaces adapter on a
 * per-operation basis.
 */
public interface IASHelper {

	/**
	 * Must be called after constructing a helper
	 *
	 * @param owner
	 *            adapter
	 * @throws StreamBaseException
	 *             an error occurred constructing the helper
	 */
	void init(final ASBase owner) throws StreamBaseException;

	/**
	 * Connect to ActiveSpaces
	 *
	 * @throws StreamBaseException
	 */
	void connect() throws StreamBaseException;

	/**
	 * Disconnect from ActiveSpaces
	 */
	void disconnect() throws StreamBaseException;

	/**
	 * Get the current state of the operator as a string
	 *
	 * @return state string
	 */
	String getState() throws StreamBaseException;

	/**
	 * Handles one tuple arriving on the given input port. Failures surface as StreamBaseException.
	 */
	void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

	void resume();

	void suspend();

	void shutdown();

	void postShutdown();

	boolean isShuttingDown();
}
