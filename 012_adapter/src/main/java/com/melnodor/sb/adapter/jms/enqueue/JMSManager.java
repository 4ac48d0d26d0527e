/*
 * Runs the reader adapter's JMS servers. init builds a Configuration from the adapter's config
 * file, takes its map of servers keyed by name, and registers itself as connection listener on
 * each. Command tuples start or stop servers and add or pause destinations, on one named server or
 * on all. Connection callbacks configure or remove destinations and emit status tuples. init must
 * run before anything else, since the map and configuration stay null until then.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.jms.common.Util;

import java.util.Map;

import org.slf4j.Logger;

/*
 * This class manages JMS Servers.
 *
 */
class JMSManager implements JMSServer.ConnectionListener
{
	private JMSReaderBase _adapter;
	private Configuration _configuration;
	/**
	 * Keyed by server name; both the command's server field and the listener callbacks look
	 * servers up here.
	 */
	private Map<String, JMSServer> _jmsServers;

	JMSManager(JMSReaderBase adapter)
	{
		_adapter = adapter;
	}

	/**
	 * Relies on typecheck having already fixed the port numbers; shutdown checks the map for null
	 * in case this never ran.
	 */
	void init() throws StreamBaseException {

		_configuration = new Configuration(_adapter.getConfigFile(), _adapter);
		_jmsServers = _configuration.getJMSServers();

		// handle our connection listener.
		for (JMSServer server : _jmsServers.values()) {
			server.addConnectionListener(this);
		}
	}

	void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {

		// The command port number is 0 only when that port is enabled and -1 otherwise, so without
		// it every tuple is ignored.
		if (inputPort == _adapter.getCommandPortNumber()) {
			processCommand(tuple);
			return;
		}
	}

	private void processCommand(Tuple t)
			throws StreamBaseException {

		// A missing command is logged and the tuple dropped without an exception.
		if (t.isNull(Util.CMD_COMMAND)) {
			getLogger()
					.error(String.format("%s string must not be null",
							Util.CMD_COMMAND));
			return;
		}

		String sCmd = t.getString(Util.CMD_COMMAND);
		String sServer = null;
		JMSServer server = null;


		// A null server field targets every server. A named server that is unknown rejects the
		// whole command before any action.
		if (!t.isNull(Util.CMD_SERVER)) {

			sServer = t.getString(Util.CMD_SERVER);
			server = _jmsServers.get(sServer);
			if (server == null) {
				getLogger()
						.error(String
								.format("Cannot process command '%s': Server %s not found.",
										sCmd, sServer));
				return;
			}
		}

		// Connect starts only stopped servers, so repeating it does not restart a running one;
		// disconnect below mirrors this.
		if (sCmd.equalsIgnoreCase(Util.CMD_CONNECT_COMMAND)) {
			if (server == null) {
				for (JMSServer svr : _jmsServers.values()) {
					if (!svr.isRunning()) {
						svr.start();
					}
				}
			} else {
				if (!server.isRunning()) {
					server.start();
				}
			}
			return;
		}

		if (sCmd.equalsIgnoreCase(Util.CMD_DISCONNECT_COMMAND)) {
			if (server == null) {
				for (JMSServer svr : _jmsServers.values()) {
					if (svr.isRunning()) {
						svr.stop();
					}
				}
			} else {
				if (server.isRunning()) {
					server.stop();
				}
			}
			return;
		}

		// Reached only by commands other than connect and disconnect; a null destination means all
		// destinations of the targeted servers.
		String sDest = null;

		if (!t.isNull(Util.CMD_DESTINATION)) {
			sDest = t.getString(Util.CMD_DESTINATION);
		}

		// Resume and create share one path. Across all servers, only running ones are touched, but
		// a named server is used even if stopped. An unrecognized command matches neither branch
		// and does nothing.
		if (sCmd.equalsIgnoreCase(Util.CMD_RESUME_COMMAND)
				|| sCmd.equalsIgnoreCase(Util.CMD_CREATE_COMMAND)) {
			if (server != null) {
				addDestination(server, sDest);
			} else {
				for (JMSServer jmsServer : _jmsServers.values()) {
					if (jmsServer.isRunning()) {
						addDestination(jmsServer, sDest);
					}
				}
			}
		} else if (sCmd.equalsIgnoreCase(Util.CMD_PAUSE_COMMAND)) {

			if (server != null) {
				removeDestination(server, sDest);
			} else {
				for (JMSServer jmsServer : _jmsServers.values()) {
					if (jmsServer.isRunning()) {
						removeDestination(jmsServer, sDest);
					}
				}
			}
		}
	}

	private void addDestination(JMSServer server, String sDest) {
		if (sDest == null) {
			_configuration.addAllDestinations(server);
		} else {
			_configuration.addDestination(server, sDest);
		}
	}

	/**
	 * Pausing closes the consumer and clears the converter but leaves the subscription registered
	 * with the server. Any exception during close is logged. With a null destination, the names
	 * are copied to an array first so the recursive calls walk a snapshot, not the live key set.
	 */
	private void removeDestination(JMSServer server, String sDest) {
		if (sDest != null) {
			DestinationSubscription sub = (DestinationSubscription) server
					.getDestinationSubscription(sDest);
			try {
				sub.getConsumer().close();
				sub.setMessageConverter(null);
			} catch (Exception e) {
				getLogger().error(String.format(
						"Unable to pause destination %s on server %s", sDest,
						server.getName()), e);
			}
		} else {

			for (String dest : server.getDestinationSubscriptions().keySet()
					.toArray(new String[0])) {
				removeDestination(server, dest);
			}
		}
	}

	/**
	 * Start failures are swallowed so each remaining server still gets its attempt.
	 */
	void startJMSServers() {
		for (JMSServer jmsServer : _jmsServers.values()) {
			try {
				jmsServer.start();
			} catch (StreamBaseException e) {
			}
		}
	}

	void shutdown() {
		if (_jmsServers != null) {
			for (JMSServer jmsServer : _jmsServers.values()) {

				jmsServer.stop();
			}
		}
	}

	@Override
	public void onConnection(String serverName) {
		this.getLogger().debug(
				String.format("Server %s is now connected.", serverName));

		// the server is now connected, so configure its destinations.
		JMSServer server = _jmsServers.get(serverName);
		// The connected status is sent only after configureDestinations returns.
		_configuration.configureDestinations(server);


		onStatus(serverName, null, Util.STAT_CONNECTED_STATUS);

	}

	@Override
	public void onDisconnection(String serverName) {
		getLogger().debug(
				String.format("Server %s is disconnected.", serverName));
		// if JMSServer is disconnected, then remove all the destinations.
		JMSServer server = _jmsServers.get(serverName);
		_configuration.removeAllDestinations(server);
		onStatus(serverName, null, Util.STAT_DISCONNECTED_STATUS);
	}

	@Override
	public void onDestinationAvailable(String serverName, String destinationName) {
		getLogger().debug(
				String.format("Destination %s:%s is available.", serverName,
						destinationName));

		onStatus(serverName, destinationName, Util.STAT_AVAILABLE_STATUS);
	}

	@Override
	public void onDestinationUnavailable(String serverName,
			String destinationName) {
		getLogger().debug(
				String.format("Destination %s:%s is unavailable.", serverName,
						destinationName));

		onStatus(serverName, destinationName, Util.STAT_UNAVAILABLE_STATUS);
	}

	@Override
	public void onStatus(String serverName, String destinationName, String msg) {
		// Stays -1 unless typecheck set it to 1 for an enabled status port. A null or blank server
		// or destination leaves that field null; onConnection passes a null destination, so only
		// server, status and time are set. Send failures are only logged.
		if (_adapter.getStatusPortNumber() != JMSReaderBase.INVALID_PORT_NUMBER) {
			try {
				Tuple t = _adapter.getStatusPortSchema().createTuple();
				if (serverName != null && !serverName.trim().isEmpty()) {
					t.setString(Util.STAT_SERVER, serverName);
				}
				if (destinationName != null && !destinationName.trim().isEmpty()) {
					t.setString(Util.STAT_DESTINATION, destinationName);
				}
				t.setString(Util.STAT_STATUS, msg);
				t.setTimestamp(Util.STAT_TIME, Timestamp.now());
				_adapter.sendOutputAsync(_adapter.getStatusPortNumber(), t);
			} catch (StreamBaseException e) {
				getLogger().warn("Unable to send tuple to status port. Exception: "
						+ e);
			}
		}
	}


	@Override
	public void logError(String msg, Throwable t, boolean emitOnErrorPort) {

		String errorMsg = msg;

		if (t == null) {

			getLogger().error(msg);
		} else {

			// The full stack trace is logged when debug is on or full callstacks are requested.
			// The error port gets the short form: msg "Pause failed" with exception text "closed"
			// yields "Pause failed: closed".
			if (getLogger().isDebugEnabled()
					|| _adapter.getLogFullCallstacks()) {
				getLogger().error(msg, t);
			} else {
				getLogger().error(
						msg + ": " + t.getLocalizedMessage());
			}
			errorMsg += ": " + t.getLocalizedMessage();
		}

		if (emitOnErrorPort) {
			_adapter.sendErrorOutput(errorMsg);
		}

	}

	private Logger getLogger() {
		return _adapter.getLogger();
	}

}
