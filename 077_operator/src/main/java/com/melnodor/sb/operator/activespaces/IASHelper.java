/*
 * Lifecycle contract an operator drives on its helper: init with the owner, then connect and
 * disconnect, per-tuple processing, suspend and resume, shutdown, post-shutdown, a shutting-down
 * query and log level.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

interface IASHelper {

	void init(ASOperatorBase owner) throws StreamBaseException;

	void connect() throws StreamBaseException;

	void disconnect() throws StreamBaseException;

	void processTuple(int inputPort, Tuple t) throws StreamBaseException;

	void resume();

	void suspend();

	void shutdown();

	void postShutdown();

	boolean isShuttingDown();

	void setLogLevel(Operator.LogLevel level);

}
