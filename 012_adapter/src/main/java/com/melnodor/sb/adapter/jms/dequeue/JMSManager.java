/*
 * Routes tuples from the writer adapter's data port to JMS servers and their destination
 * subscriptions, and turns command-port tuples into connect, disconnect, pause and resume actions.
 * init must run first: it builds the Configuration, takes its server map and registers this object
 * as the connection listener on every server. Later connect and disconnect callbacks then rebuild
 * or clear each server's subscriptions. processTuple chooses servers by an optional server-name
 * field, and dispatchTuple chooses subscriptions by an optional destination-name field. A
 * subscription can be created on demand when the server config allows it. Connection and
 * destination events become status tuples.
 */
package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.jms.common.Util;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;

class JMSManager implements JMSServer.ConnectionListener {

	private final JMSWriterBase _adapter;
	private Map<String, JMSServer> _jmsServers;
	private Configuration _configuration;

	/**
	 * Both fields are null when the input schema lacks them, which init permits only for a single
	 * server holding a single destination. A null field means broadcast.
	 */
	private Schema.Field _cachedDestinationField;
	private Schema.Field _cachedServerField;
	/**
	 * add returns false for a name already present, so each unknown name is warned about only once
	 * per manager.
	 */
	private Set<String> _alreadyWarnedAboutDestinationName = new CopyOnWriteArraySet<String>();
	private Set<String> _alreadyWarnedAboutServerName = new CopyOnWriteArraySet<String>();

	JMSManager(JMSWriterBase adapter) {
		_adapter = adapter;
	}

	void init() throws StreamBaseException {
		_configuration = new Configuration(_adapter.getConfigFile(), _adapter);
		_jmsServers = _configuration.getJMSServers();
		for (JMSServer server : _jmsServers.values()) {
			server.addConnectionListener(this);
		}


		_cachedServerField = null;
		_cachedDestinationField = null;
		// This is true only for one configured server whose config lists exactly one destination.
		// For example, two servers, or one server with two destinations, make both routing fields
		// mandatory.
		boolean exactlyOneDest = _jmsServers.size() == 1 && _jmsServers.values().iterator().next().config._destinations.size() == 1;
		try {
			// getField throws TupleException for an absent field. That exception is turned into a
			// typecheck error unless exactlyOneDest holds.
			_cachedServerField = _adapter.getInputSchema(_adapter.getDataInputPortNumber()).getField("__JMSServerName");
		} catch (TupleException e) {
			if (!exactlyOneDest) {
				throw new TypecheckException(String.format("Required field '%s' not found in input stream %d", "__JMSServerName", _adapter.getDataInputPortNumber()));
			}
		}
		try {
			_cachedDestinationField = _adapter.getInputSchema(_adapter.getDataInputPortNumber()).getField("__JMSDestinationName");
		} catch (TupleException e) {
			if (!exactlyOneDest) {
				throw new TypecheckException(String.format("Required field '%s' not found in input stream %d", "__JMSDestinationName", _adapter.getDataInputPortNumber()));
			}
		}
	}

	void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if (inputPort == _adapter.getCommandPortNumber()) {
			processCommand(tuple);
			return;
		}

		// With no server field, or a null value, the tuple goes to every configured server without
		// the isRunning check used below. Each subscription's send then returns early if its
		// server is not running.
		if (_cachedServerField == null || tuple.isNull(_cachedServerField)) {
			for (JMSServer server : _jmsServers.values()) {
				dispatchTuple(inputPort, tuple, server);
			}
			return;
		}

		// A known but stopped server drops the tuple with a warning every time. An unknown server
		// name is warned about only the first time it is seen.
		JMSServer server = _jmsServers.get(tuple.getString(_cachedServerField));
		if (server != null) {
			if (server.isRunning()) {
				dispatchTuple(inputPort, tuple, server);
			} else {
				getLogger().warn(String.format("Connection to JMS Server '%s' is currently unavailable. Dropping tuple.", tuple.getString(_cachedServerField)));
			}
		} else if (_alreadyWarnedAboutServerName.add(tuple.getString(_cachedServerField))) {
			getLogger().warn(String.format("JMS Server name '%s' was not found in the list of configured JMS servers. Dropping tuple.", tuple.getString(_cachedServerField)));
		}
	}

	void dispatchTuple(int inputPort, Tuple tuple, JMSServer server) throws StreamBaseException {
		// With no destination field, or a null value, the tuple is sent to every subscription of
		// this server.
		if (_cachedDestinationField == null || tuple.isNull(_cachedDestinationField)) {
			for (Object destSubObj : server.getDestinationSubscriptions().values()) {
				DestinationSubscription destSub = (DestinationSubscription) destSubObj;
				destSub.send(inputPort, tuple);
			}
			return;
		}

		DestinationSubscription destSub = (DestinationSubscription) server.getDestinationSubscription(tuple.getString(_cachedDestinationField));
		// A missing subscription is created only if the server config allows creating destinations
		// and has a default destination. addDestination registers it under the tuple's name, so
		// later tuples find it directly. If addDestination returns null on failure, the tuple
		// falls through to the drop warning.
		if ((destSub == null) && server.config._createDestinations && server.config._defaultDestination != null) {
			String destName = tuple.getString(_cachedDestinationField);
			destSub = _configuration.addDestination(server, destName);
		}

		if (destSub != null) {
			destSub.send(inputPort, tuple);

		} else if (_alreadyWarnedAboutDestinationName.add(tuple.getString(_cachedDestinationField))) {
			getLogger().warn(String.format("Destination name '%s' was not found in the list of configured JMS destinations. Dropping tuple.", tuple.getString(_cachedDestinationField)));
		}
	}

	/**
	 * The null check lets this run before init has filled the server map.
	 */
	void shutdown() {
		if (_jmsServers != null) {
			for (JMSServer jmsServer : _jmsServers.values()) {
				jmsServer.stop();
			}
		}
	}

	void startJMSServers() {
		// A StreamBaseException from one server's start is swallowed, so the remaining servers are
		// still started.
		for (JMSServer jmsServer : _jmsServers.values()) {
			try {
				jmsServer.start();
			} catch (StreamBaseException ex) {
				// a failed start is ignored here
			}
		}
	}

	/**
	 * A null command, or a named server that is not configured, logs an error and does nothing.
	 * Without a server name, connect and disconnect apply to all servers, while resume and pause
	 * apply only to running ones.
	 */
	private void processCommand(Tuple t) throws StreamBaseException {

		if(t.isNull(Util.CMD_COMMAND)) {
			getLogger().error(String.format("%s string must not be null", Util.CMD_COMMAND));

			return;
		}

		String sCmd = t.getString(Util.CMD_COMMAND);
		JMSServer server = null;
		String sServer = null;

		if(!t.isNull(Util.CMD_SERVER)) {
			sServer = t.getString(Util.CMD_SERVER);
			server = _jmsServers.get(sServer);
			if(server == null) {
				getLogger().error(String.format("Cannot process command '%s': Server %s not found.", sCmd, sServer));
				return;
			}
		}

		if(sCmd.equalsIgnoreCase(Util.CMD_CONNECT_COMMAND)) {
			if(server == null) {
				// start can throw StreamBaseException. That propagates to the caller and leaves
				// later servers in the loop unstarted.
				for(JMSServer svr : _jmsServers.values())
					if(!svr.isRunning()) svr.start();
			} else {
				if(!server.isRunning()) server.start();
			}

			return;
		}

		if(sCmd.equalsIgnoreCase(Util.CMD_DISCONNECT_COMMAND)) {
			if(server == null) {
				for(JMSServer svr : _jmsServers.values())
					if(svr.isRunning()) svr.stop();
			} else {
				if(server.isRunning()) server.stop();
			}
			return;
		}

		// The destination name is read only for resume and pause. A null name means every
		// destination of the server.
		String sDest = null;
		if(!t.isNull(Util.CMD_DESTINATION)) {
			sDest = t.getString(Util.CMD_DESTINATION);
		}

		// Commands other than connect, disconnect, resume and pause fall through and are ignored
		// without any log.
		if(sCmd.equalsIgnoreCase(Util.CMD_RESUME_COMMAND)) {
			if(server != null)
				addDestination(server, sDest);
			else for(JMSServer jmsServer : _jmsServers.values())
				if(jmsServer.isRunning()) addDestination(jmsServer, sDest);

		} else if(sCmd.equalsIgnoreCase(Util.CMD_PAUSE_COMMAND)) {
			if (server != null)
				removeDestination(server, sDest);
			else for(JMSServer jmsServer : _jmsServers.values())
				if(jmsServer.isRunning()) removeDestination(jmsServer, sDest);
		} 
	}

	/*
	 * If dest == null, then add them all.
	 */
	private void addDestination(JMSServer server, String sDest) {
		// A null name calls addAllDestinations, which clears the server's subscriptions and
		// re-adds every configured destination. A given name calls addDestination, which replaces
		// any existing subscription of that name and closes its old producer.
		if(sDest == null)
			_configuration.addAllDestinations(server);
		else
			_configuration.addDestination(server, sDest);
	}

	/*
	 * If dest == null, then remove them all.
	 */
	private void removeDestination(JMSServer server, String sDest) {
		// For a null name, the method recurses over a snapshot array of the current subscription
		// names.
		if(sDest != null) {
			// Pause closes the producer and nulls the converter but leaves the subscription
			// registered, so send drops tuples until resume rebuilds it. Any exception, including
			// a missing subscription, is logged.
			DestinationSubscription sub = (DestinationSubscription) server.getDestinationSubscription(sDest);
			try {
				sub.getProducer().close();
				sub.setMessageConverter(null);
			} catch (Exception e) {
				getLogger().error(String.format("Unable to pause destination %s on server %s", sDest, server.getName()), e);
			}
		} else {
			// if (sDest == null), try to remove them all
			for(String dest : server.getDestinationSubscriptions().keySet().toArray(new String[0]))
				removeDestination(server, dest);
		}
	}

	/*
	 * JMSSERVER.ConnectionListener interface.
	 */

	@Override
	public void onConnection(String serverName) {
		getLogger().debug(String.format("Server %s is now connected.", serverName));
		// Every connect rebuilds all destinations, so producers come from the server's current
		// session. A connected status tuple is emitted after that.
		JMSServer server = _jmsServers.get(serverName);
		_configuration.addAllDestinations(server);
		onStatus(serverName, null, Util.STAT_CONNECTED_STATUS);
	}

	@Override
	public void onDisconnection(String serverName) {
		getLogger().debug(String.format("Server %s is disconnected.", serverName));
		JMSServer server = _jmsServers.get(serverName);
		// Clearing the subscriptions means sends find no targets until the next connect rebuilds
		// them.
		_configuration.removeAllDestinations(server);
		onStatus(serverName, null, Util.STAT_DISCONNECTED_STATUS);
	}

	@Override
	public void onDestinationAvailable(String serverName,
			String destinationName) {
		getLogger().debug(String.format("Destination %s:%s is available.", serverName, destinationName));
		// Destination availability events only report status; they leave subscriptions unchanged.
		onStatus(serverName, destinationName, Util.STAT_AVAILABLE_STATUS);
	}

	@Override
	public void onDestinationUnavailable(String serverName,
			String destinationName) {
		getLogger().debug(String.format("Destination %s:%s is unavailable.", serverName, destinationName));
		onStatus(serverName, destinationName, Util.STAT_UNAVAILABLE_STATUS);
	}

	@Override
	public void onStatus(String serverName, String destinationName, String msg) {
		// A status tuple is built only when a status port exists. Blank server or destination
		// names leave those fields null. The tuple is sent asynchronously, and failures only log a
		// warning.
		if(_adapter.getStatusPortNumber() != JMSWriterBase.INVALID_PORT_NUMBER){
			try {
				Tuple t = _adapter.getStatusPortSchema().createTuple();
				if(serverName != null && !serverName.trim().isEmpty()) {
					t.setString(Util.STAT_SERVER, serverName);
				}
				if(destinationName != null && !destinationName.trim().isEmpty()) {
					t.setString(Util.STAT_DESTINATION, destinationName);
				}
				t.setString(Util.STAT_STATUS, msg);
				t.setTimestamp(Util.STAT_TIME, Timestamp.now());
				_adapter.sendOutputAsync(_adapter.getStatusPortNumber(), t);
			}catch(StreamBaseException e) {
				getLogger().warn("Unable to send tuple to status port. Exception: " + e);
			}
		}
	}

	@Override
	public void logError(String msg, Throwable t, boolean emitOnErrorPort) {
		// The stack trace is logged only when debug logging or full call stacks are enabled.
		// Whenever a throwable is given, its localized message is appended to the error text. For
		// example, msg "Send failed" with cause text "timeout" becomes "Send failed: timeout" on
		// the error port.
		String errorMsg = msg;

		if (t == null) {
			getLogger().error(msg);

		} else if (getLogger().isDebugEnabled() || _adapter.getLogFullCallstacks()) {
			getLogger().error(msg, t);
			errorMsg += ": " + t.getLocalizedMessage();

		} else {
			getLogger().error(msg + ": " + t.getLocalizedMessage());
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
