/*
 * Package-private contract for a helper bound to a JMSOperatorBase: it covers initialization,
 * connecting or reconnecting, per-port tuple processing, disconnecting, and the suspend, resume
 * and shutdown hooks.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

interface IJMSHelper
{
	void init(JMSOperatorBase inputOperatorReference) throws StreamBaseException;
	boolean connect(boolean reconnect) throws StreamBaseException;
	void disconnect(boolean isEndOfStream) throws StreamBaseException;
	void processTuple(int port, Tuple tuple) throws StreamBaseException;
	void resume();
	void suspend();
	void shutdown();
	void postShutdown();
}
