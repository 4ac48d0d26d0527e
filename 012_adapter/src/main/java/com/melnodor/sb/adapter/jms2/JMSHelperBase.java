/*
 * Ties one JMS operator to a shared server connection and manages that operator's single
 * destination subscription. init stores the owner, gets the process-wide JMSManager, acquires the
 * named server with this helper as a connection listener, and caches the optional command-schema
 * fields. Subclasses handle tuples and declare whether they consume. subscribeToDestination builds
 * a destination config from the configured entry plus per-command overrides, registers it with the
 * manager and starts it, while disconnect and unsubscribeFromDestination undo that. Server
 * callbacks become status tuples on the owner's status port and log entries.
 */
package com.melnodor.sb.adapter.jms2;

import static com.melnodor.sb.DataType.BOOL;
import static com.melnodor.sb.DataType.INT;
import static com.melnodor.sb.DataType.LONG;
import static com.melnodor.sb.DataType.STRING;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.jms2.ConfigurationFileReader.DestinationConfig;
import com.melnodor.sb.util.Util;

import javax.jms.JMSException;

/**
 * Base class for connected JMS adapters.
 */
abstract public class JMSHelperBase implements IJMSHelper, JMSServer.IConnectionListener
{
	/**
	 * Process-wide singleton; JMSManager.getInstance keeps the config from its first call, so the
	 * config passed by later operators does not change it.
	 */
	protected JMSManager manager;
	protected JMSOperatorBase owner;
	protected JMSServer server;

	// Lazily created by the implementation.
	protected JMSSubscription sub = null;

	/**
	 * Each stays null when the owner has no command schema; otherwise cacheFields resolves it and
	 * applyOverrideSettings reads it per command tuple.
	 */
	protected Field cmdFldCommand = null;
	protected Field cmdFldCommandID = null;
	protected Field cmdFldDestinationName = null;
	protected Field cmdFldIsTempDest = null;
	protected Field cmdFldMsgConverter = null;
	protected Field cmdFldConverterCustomSettings = null;
	protected Field cmdFldAckMode = null;
	protected Field cmdFldDeliveryMode = null;
	protected Field cmdFldDisableMsgID = null;
	protected Field cmdFldDisableTS = null;
	protected Field cmdFldIsTopic = null;
	protected Field cmdFldIsTransacted = null;
	protected Field cmdFldSelector = null;
	protected Field cmdFldPriority = null;
	protected Field cmdFldTSFormat = null;
	protected Field cmdFldTTL = null;
	protected Field cmdFldSubName = null;
	protected Field cmdFldSessionID = null;
	protected Field cmdFldDestID = null;
	protected Field cmdFldMsgAckID = null;

	/**
	 * Set only when the owner names a server; subscribeToDestination looks up configured
	 * destinations in it.
	 */
	ConfigurationFileReader.ServerConfig serverConfig;

	@Override
	public void init(JMSOperatorBase adapter) throws StreamBaseException
	{
		owner = adapter;
		ConfigurationFileReader config = owner.getConfig();
		
		manager = JMSManager.getInstance(config);
		
		// Get the server config if the adapter requested it
		if (!Util.isEmpty(owner.getServerName()))
		{
			// A named server missing from the configuration fails init here, before anything is
			// acquired.
			serverConfig = config.getJMSServer(owner.getServerName());
			if (serverConfig == null)
				throw new StreamBaseException("Could not find JMS server configuration with name '" + owner.getServerName() + "'");
	
			// The manager creates the JMSServer on the first request for this name and reuses it
			// after that, adding this helper to the set of operators using it; that set decides
			// when releaseJMSServer stops the connection.
			server = manager.acquireJMSServer(serverConfig.name, owner.getExpectedJMSProvider(), this);
			// Registration makes the onConnected, onConnectionClosed, onConnectionLost,
			// onException, onStatus and logError callbacks reach this helper.
			server.registerConnectionListener(this);
		}
		
		// Runs even when no server is named, so command fields are available either way.
		cacheFields();
	}

	protected void cacheFields() throws StreamBaseException
	{
		Schema cmdSchema = owner.getCmdSchema();
		
		if (cmdSchema != null)
		{
			// Names and types must match the command schema fields exactly; each lookup passes
			// false as its last argument.
			cmdFldCommand = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "command", false);
			cmdFldDestinationName = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "destinationName", false);
			cmdFldIsTempDest = AdapterUtil.ensureFieldExists(cmdSchema, BOOL, "isTempDestination", false);
			cmdFldMsgConverter = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "messageConverter", false);
			cmdFldConverterCustomSettings = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "messageConverterCustomSettings", false);
			cmdFldAckMode = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "ackMode", false);
			cmdFldDeliveryMode = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "deliveryMode", false);
			cmdFldDisableMsgID = AdapterUtil.ensureFieldExists(cmdSchema, BOOL, "disableMsgID", false);
			cmdFldDisableTS = AdapterUtil.ensureFieldExists(cmdSchema, BOOL, "disableMsgTimestamp", false);
			cmdFldIsTopic = AdapterUtil.ensureFieldExists(cmdSchema, BOOL, "isTopic", false);
			cmdFldIsTransacted = AdapterUtil.ensureFieldExists(cmdSchema, BOOL, "isTransacted", false);
			cmdFldSelector = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "selector", false);
			cmdFldPriority = AdapterUtil.ensureFieldExists(cmdSchema, INT, "priority", false);
			cmdFldTSFormat = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "timestampFormat", false);
			cmdFldTTL = AdapterUtil.ensureFieldExists(cmdSchema, LONG, "timeToLive", false);
			cmdFldSubName = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "subscriberName", false);
			cmdFldSessionID = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "sessionID", false);
			cmdFldDestID = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "destinationID", false);
			cmdFldMsgAckID = AdapterUtil.ensureFieldExists(cmdSchema, STRING, "messageAckID", false);
		}
	}

	@Override
	abstract public void processTuple(int inPort, Tuple tuple) throws StreamBaseException;

	@Override
	public void resume()
	{
		// Do nothing
	}

	@Override
	public void suspend()
	{
		// Do nothing
	}

	@Override
	public void shutdown()
	{
		// Non-forced, so the connection keeps running for other operators on the same server; an
		// exception is dropped so shutdown carries on.
		try { disconnect(false); }
		catch (StreamBaseException ex) { /* ignore */ }
	}

	/**
	 * Listener removal is separate from the release in shutdown, so callbacks can still arrive
	 * until this runs.
	 */
	@Override
	public void postShutdown()
	{
		// unregister from the server
		if (server != null)
			server.unregisterConnectionListener(this);
	}

	/**
	 * Returns true if the current type of operator needs to manage its subscription membership.
	 */
	protected boolean wantSubscriptions()
	{
		// With false, onConnected neither auto-subscribes nor emits a Connected status; subclasses
		// that manage subscriptions override this.
		return false;
	}

	@Override
	public boolean connect(boolean sync) throws StreamBaseException
	{
		// Requires server, which init sets only when the owner names a server.
		return server.startConnection(sync);
	}

	@Override
	public void disconnect(boolean force) throws StreamBaseException
	{
		// The subscription is closed before it is removed from the manager and the field is
		// cleared.
		if (sub != null)
		{
			sub.close();
			manager.removeSubscription(sub);
			sub = null;
		}

		if (server != null)
		{
			// Removing this helper from the server's operator set makes the manager stop the
			// connection, non-forced, once the set is empty and the server is started. With force,
			// stopConnection(true) also runs whether or not others still use the server.
			manager.releaseJMSServer(server.getConfig().name, this);

			if (force)
				server.stopConnection(true);
		}
	}

	/**
	 * Subscribe to the destination on the current JMS server.
	 * @param t The tuple that provides the destination name the adapter should subscribe to. 
	 * @throws StreamBaseException All exceptions that may occur while attempting to subscribe to the destination
	 */
	public void subscribeToDestination(Tuple t) throws StreamBaseException
	{
		// Only one subscription per helper: an existing one is torn down first, and t is passed on
		// for the status tuple.
		if (sub != null)
			unsubscribeFromDestination(t);

		// Try to load the destination config from the settings
		DestinationConfig destCfg = null;
		String destName = owner.getDestinationName();
		
		if (!Util.isEmpty(destName))
		{
			// The adapter-level destination name selects a configured entry; the command's
			// destinationName is applied later as an override.
			destCfg = serverConfig.destinations.get(destName);
		}
		
		// If we don't have an existing one, create from the settings; a configured one is copied,
		// so the overrides below stay with this subscription
		if (destCfg == null)
			destCfg = new DestinationConfig();
		else
			destCfg = destCfg.clone();

		// Overrides change only this fresh or cloned config, never the shared server
		// configuration.
		applyOverrideSettings(destCfg, t);

		// Create the subscription
		sub = new JMSSubscription(owner, destCfg, server, isConsumer());
		// Registered under its ID before starting, so ackMessage, which splits the messageAckID at
		// the first colon to get that ID, can find it.
		manager.addSubscription(sub);

		// start it
		sub.startDestination(t);
	}


	private void applyOverrideSettings(DestinationConfig destCfg, Tuple t) throws StreamBaseException
	{
		// A null tuple, as passed from onConnected, returns before the name check below, so the
		// configured values are used unchanged.
		if (destCfg == null || t == null)
			return;
		
		// Then update it's settings with any override settings they provided on the command
		String destName = JMSUtil.getFieldValueOrNull(t, cmdFldDestinationName);
		// Empty strings count as absent for string fields. For Boolean and numeric fields only
		// null counts as absent, so a tuple with isTopic false overrides a configured true.
		if (!Util.isEmpty(destName))
			destCfg.name = destName;
		
		Boolean tempDest = JMSUtil.getFieldValueOrNull(t, cmdFldIsTempDest);
		if (tempDest != null)
			destCfg.isTemp = tempDest;

		String conv = JMSUtil.getFieldValueOrNull(t, cmdFldMsgConverter);
		if (!Util.isEmpty(conv))
		{
			// One converter field serves both directions: consumers set the incoming converter and
			// producers the outgoing one.
			if (isConsumer())
				destCfg.fromMessageConverter = conv;
			else
				destCfg.toMessageConverter = conv;
		}

		String custSettings = JMSUtil.getFieldValueOrNull(t, cmdFldConverterCustomSettings);
		if (!Util.isEmpty(custSettings))
			destCfg.converterCustomSettings = custSettings;

		String ackMode = JMSUtil.getFieldValueOrNull(t, cmdFldAckMode);
		if (!Util.isEmpty(ackMode))
			destCfg.acknowledgeMode = ConfigurationFileReader.decodeAcknowledgeMode(ackMode, owner.logger);

		String deliveryMode = JMSUtil.getFieldValueOrNull(t, cmdFldDeliveryMode);
		if (!Util.isEmpty(deliveryMode))
			destCfg.deliveryMode = ConfigurationFileReader.decodeDeliveryMode(deliveryMode, owner.logger);

		Boolean disableID = JMSUtil.getFieldValueOrNull(t, cmdFldDisableMsgID);
		if (disableID != null)
			destCfg.disableMessageID = disableID;

		Boolean disableTS = JMSUtil.getFieldValueOrNull(t, cmdFldDisableTS);
		if (disableTS != null)
			destCfg.disableMessageTimestamp = disableTS;

		Boolean topic = JMSUtil.getFieldValueOrNull(t, cmdFldIsTopic);
		if (topic != null)
			destCfg.isTopic = topic;

		Boolean xacted = JMSUtil.getFieldValueOrNull(t, cmdFldIsTransacted);
		if (xacted != null)
			destCfg.isTransacted = xacted;

		String selector = JMSUtil.getFieldValueOrNull(t, cmdFldSelector);
		if (!Util.isEmpty(selector))
			destCfg.msgSelector = selector;

		Integer priority = JMSUtil.getFieldValueOrNull(t, cmdFldPriority);
		if (priority != null)
			destCfg.priority = priority;

		String format = JMSUtil.getFieldValueOrNull(t, cmdFldTSFormat);
		if (!Util.isEmpty(format))
			destCfg.timestampFormat = format;

		Long ttl = JMSUtil.getFieldValueOrNull(t, cmdFldTTL);
		if (ttl != null)
			destCfg.timeToLive = ttl;

		String subName = JMSUtil.getFieldValueOrNull(t, cmdFldSubName);
		if (!Util.isEmpty(subName))
			destCfg.subscriberName = subName;

		String sessID = JMSUtil.getFieldValueOrNull(t, cmdFldSessionID);
		if (!Util.isEmpty(sessID))
			destCfg.sessionID = sessID;

		String destID = JMSUtil.getFieldValueOrNull(t, cmdFldDestID);
		if (!Util.isEmpty(destID))
			destCfg.destinationID = destID;
		
		// Only complain if the destination name in the adapter is no specified *and* there's no destination name in the command *and* this isn't a temporary destination
		if (Util.isEmpty(destCfg.name) && !destCfg.isTemp && Util.isEmpty(destCfg.destinationID))
			throw new StreamBaseException(String.format("Expected either a destination name to be specified in the adapter properties or in the %s field, " +
					"or a non-null value for field %s, or a value of true for field %s",
					"destinationName", "destinationID", "isTempDestination"));
	}


	/**
	 * Unsubscribe from the current destination on the current JMS server.
	 * @param t The tuple that provides the destination name the adapter was subscribed to. 
	 */
	public void unsubscribeFromDestination(Tuple t)
	{
		// With nothing subscribed, a success status is still sent, so callers waiting for a reply
		// get one.
		if (sub == null)
		{
			// Send the status in case someone is expecting a success tuple
			if (owner.enableStatusPort && owner.processMessages)
			{
				try
				{
					Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, null, t, null, null, null, null, "Destination Unsubscription Successful");
					owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
				}
				catch (StreamBaseException ex) {}			
			}
			return;
		}

		// Remove it 
		JMSSubscription tempSub = sub;
		sub = null;
		manager.removeSubscription(tempSub);

		// clean it up
		tempSub.close();
	}

	@Override
	public void onConnected(JMSServer jmsServer)
	{
		// Dynamic destinations are not subscribed here. Others subscribe from configuration alone,
		// since the tuple is null.
		if (wantSubscriptions() && owner.getDestinationType() != JMSOperatorBase.DestinationType.Dynamic)
		{
			try { subscribeToDestination(null); }
			catch (StreamBaseException subscribeFailure)
			{
				// Output that subscription failed.
				if (owner.enableStatusPort && owner.processMessages)
				{
					try
					{					
						Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "Destination Subscription Failed");
						owner.sendOutput(owner.getStatusOutputPort(), statTuple);
					}
					catch (StreamBaseException ex) {}
				}
			}

			// Connected is reported even after a failed subscription, following the failure
			// status.
			outputConnectedStatus(jmsServer);
		}
	}

	protected void outputConnectedStatus(JMSServer jmsServer)
	{
		// Status tuples go out only when the status port is enabled and messages are being
		// processed. Send failures are swallowed, and the log line is still written.
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{					
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "Connected");
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);
			}
			catch (StreamBaseException subyatumSeaPee) {}
		}
		owner.logger.info("Connected to server " + jmsServer.getConfig().name);
	}
	
	@Override
	public void onConnectionClosed(JMSServer jmsServer)
	{
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{
				// A requested close is logged at info level, while onConnectionLost logs at error
				// level.
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "Disconnected");
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
			} catch (StreamBaseException subyatumSeaPee) {}
		}
		owner.logger.info("Disconnected from server " + jmsServer.getConfig().name);
	}

	@Override
	public void onConnectionLost(JMSServer jmsServer)
	{
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "Connection lost");
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
			} catch (StreamBaseException subyatumSeaPee) {}
		}
		owner.logger.error("Unexpectedly disconnected from server " + jmsServer.getConfig().name);
	}

	@Override
	public void onException(JMSServer jmsServer, JMSException ex)
	{
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{
				// The exception's localized message travels in the Reason entry of the status
				// tuple.
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "JMS Server Exception", "Reason", ex.getLocalizedMessage());
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
			} catch (StreamBaseException subyatumSeaPee) {}
		}
		
		// With debug enabled the full exception and stack trace are logged; otherwise only its
		// message is logged.
		if (owner.logger.isDebugEnabled())
			owner.logger.error("Exception from server " + jmsServer.getConfig().name, ex);
		else
			owner.logger.error("Exception from server " + jmsServer.getConfig().name + ": " + ex.getLocalizedMessage());
	}

	@Override
	public void onStatus(JMSServer jmsServer, String msg)
	{
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{
				// The server's message is passed through unchanged as the Reason.
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "JMS Server Status Message", "Reason", msg);
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
			} catch (StreamBaseException subyatumSeaPee) {}
		}
		owner.logger.info("Status message from server " + jmsServer.getConfig().name + ": " + msg);
	}

	@Override
	public void logError(JMSServer jmsServer, String msg, Throwable t)
	{
		// Without debug logging, the throwable's message is folded into msg and t is dropped, so
		// no stack trace is logged. For example, "send failed" with cause "timeout" becomes "send
		// failed: timeout" in both the log and the status Reason.
		if (t != null && ! owner.logger.isDebugEnabled())
		{
			msg = msg + ": " + t.getLocalizedMessage();
			t = null;
		}
		
		if (owner.enableStatusPort && owner.processMessages)
		{
			try
			{
				Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(), null, jmsServer.getConfig().name, null, null, null, null, null, "JMS Server Error Message", "Reason", msg);
				owner.sendOutput(owner.getStatusOutputPort(), statTuple);				
			} catch (StreamBaseException subyatumSeaPee) {}
		}
		
		owner.logger.error(msg, t);
	}

	/**
	 * Called to determine if the current operator type is an consumer of messages from the server.
	 */
	abstract protected boolean isConsumer(); 

}
