package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public class JMSProducerHelper extends JMSHelperBase
{
	/**
	 * Main entry point for all runtime tuples from the server. Each tuple
	 * should be processed to completion before this method returns.
	 * 
	 * @param port
	 *            Port number for this tuple. This will either be a message
	 *            input port, or a command input port.
	 * @param tuple
	 *            The tuple from the server.
	 * @throws StreamBaseException
	 *             if there is a problem processing this tuple.
	 */
	@Override
	public void processTuple(int port, Tuple tuple) throws StreamBaseException
	{
		// Port 0 is tested first. Without a command port, getCommandInputPort returns -1, which
		// matches no real port, so any nonzero port throws.
		if (port == 0) // message input port
		{
			processMessage(tuple);
		}
		else if (port == owner.getCommandInputPort())
		{
			processCommand(tuple);
		}
		else
		{
			throw new StreamBaseException("Unknown input port number: " + port);
		}
	}

	// //////////////////////////////////////////////////////////////////

	// ---------------------------------------------------------------
	// Internal methods to transform StreamBase -> JMS
	// ---------------------------------------------------------------

	/**
	 * Convert a Tuple to a JMS Message and send it, subscribing to the
	 * default destination first if needed.
	 * 
	 * @param t
	 *            Incoming StreamBase Message data.
	 */
	private void processMessage(Tuple t) throws StreamBaseException
	{
		// The first message subscribes to the default destination; a null tuple means no command
		// fields are given.
		if (sub == null)
			subscribeToDestination(null);

		sub.sendJMSMsg(t);
	}

	/**
	 * Handle a command tuple.
	 */
	private void processCommand(Tuple t) throws StreamBaseException
	{
		/*
		 * Possible commands: "Subscribe" - subscribe to the destination
		 * described by the command tuple; "Unsubscribe" - the inverse of
		 * Subscribe.
		 * 
		 * Any other command is an error
		 */
		String cmd = (String) JMSUtil.getFieldValueOrNull(t, cmdFldCommand);
		// Only null is rejected here. An empty string falls through to the "Command not
		// recognized" error.
		if (cmd == null)
			throw new StreamBaseException(String.format("Expected a " +
					"non-null, non-empty value for field %s", "command"));

		// Matching ignores case, so "subscribe" and "SUBSCRIBE" are both accepted.
		if (cmd.equalsIgnoreCase("Subscribe"))
			subscribeToDestination(t);
		else if (cmd.equalsIgnoreCase("Unsubscribe"))
			unsubscribeFromDestination(t);
		else
			throw new StreamBaseException("Command not recognized: '" + cmd +
					"'");
	}

	// //////////////////////////////////////////////////////////////////

	/**
	 * Return true if this JMS client is a consumer. That is, I receive data
	 * from a Message Queue (or a Topic)
	 */
	@Override
	protected boolean isConsumer()
	{
		return false;
	}

	/**
	 * Determine at runtime if the operator should support Subscriptions to
	 * destinations rather than just one consumer.
	 */
	@Override
	protected boolean wantSubscriptions()
	{
		// The producer is routed through the subscription mechanism; processMessage always sends
		// through sub.
		return true;
	}
}
