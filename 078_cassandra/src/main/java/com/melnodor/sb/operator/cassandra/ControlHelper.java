/*
 * Handles control tuples by their command field. Null or blank commands get an Error status.
 * Others are matched by case-insensitive prefix to connect, disconnect or a state query, and
 * anything else is reported as an unrecognized command.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public class ControlHelper extends CassandraHelper {

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		
		if (tuple.isNull("command")) {
			owner.sendStatus("Error", "Command field must not be null");
			return;
		}
		
		String cmd = tuple.getString("command");
		
		if (cmd.trim().isEmpty()) {
			owner.sendStatus("Error", "Command field must not be empty");
			return;
		}
		
		// Only the first three letters matter, so "Connect", "CONNECT" and "constant" all trigger
		// connect().
		if (cmd.toLowerCase().startsWith("con")) {
			connect();
		}
		else if (cmd.toLowerCase().startsWith("dis")) {
			disconnect();
		}
		else if (cmd.toLowerCase().startsWith("get")) {
			String msg = getState();
			
			owner.sendStatus("Success", msg);
		}
		else {
			owner.sendStatus("Error", "Unrecognized commmand. Expected 'connect', 'disconnect' or 'getConnectionState'", cmd);
		}
	}
}
