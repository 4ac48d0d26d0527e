package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Helper for JMS consumer operators; handles subscription commands from the command input port.
 */

public class JMSConsumerHelper extends JMSHelperBase {

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		// Only the command port accepts tuples. Since that port exists only for Dynamic
		// destinations, a tuple on any other port is an error.
		if (inputPort == owner.getCommandInputPort()) {
			processCommand(tuple);
		} else {
			throw new StreamBaseException("Unknown input port number: "
					+ inputPort);
		}
	}

	/**
	 * Handles a subscription management command when it becomes available when
	 * using a dynamic input port.
	 */
	private void processCommand(Tuple t) throws StreamBaseException {
		String cmd = (String) JMSUtil.getFieldValueOrNull(t, cmdFldCommand);
		if (cmd == null)
			throw new StreamBaseException(String.format(
					"Expected a non-null, non-empty value for field %s",
					"command"));

		// Command matching ignores case, so "subscribe" and "SUBSCRIBE" both subscribe. An empty
		// string passes the null check and fails as unrecognized.
		if (cmd.equalsIgnoreCase("Subscribe")) {
			subscribeToDestination(t);
		} else if (cmd.equalsIgnoreCase("Unsubscribe")) {
			unsubscribeFromDestination(t);
		} else {
			throw new StreamBaseException("Command not recognized: '" + cmd
					+ "'");
		}
	}

	@Override
	protected boolean isConsumer() {
		return true;
	}

	@Override
	protected boolean wantSubscriptions() {
		return true;
	}

}
