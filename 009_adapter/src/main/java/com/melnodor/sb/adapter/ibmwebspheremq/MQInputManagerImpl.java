package com.melnodor.sb.adapter.ibmwebspheremq;

import com.ibm.mq.MQDestination;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.AcknowledgeSchemaHelper;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.MetadataSchemaHelper;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The IBMWebSphereMQInput adapter uses the WebSphere MQ Java API 
 * to read messages from MQ queues and topics.  This class encapsulates 
 * that logic.
 * 
 */
public class MQInputManagerImpl implements MQInputManager {

	private boolean useTopics;
	private String defaultTopic = null;
	private MQQueueManager queueManager;
	private DestinationReader destinationReader = null;
	private final Map<String, DestinationReader> subscribedTopics = new HashMap<String, DestinationReader>();
	private static final int MQ_CHARACTER_SET_EBCDIC = 37;
	private static final int MQ_CHARACTER_SET_UNICODE = 1200;
	private static final String EBCDIC_JAVA_CHARACTER_SET_NAME = "IBM1047";
	private IBMWebSphereMQInput adapter = null;
	private Logger logger = null;
	private String connectionInfo = "";
	boolean connectionUp = false;
	boolean firstConnectAttempt = true;
	private int messageReadWaitIntervalMS = 100;
	private AtomicBoolean disconnectFlag = new AtomicBoolean(false);
	private AtomicBoolean connectFlag = new AtomicBoolean(false);
	private AtomicBoolean forcedDisconnect = new AtomicBoolean(false);
	private List<String> hosts;
	private AtomicInteger currentHost = new AtomicInteger(0);

	private static String COMMAND_CONNECT = "connect";
	private static String COMMAND_DISCONNECT = "disconnect";
	private static String COMMAND_NEXT_HOST = "nexthost";

	/**
	 * Create a WebSphere MQ input manager. Loop waiting for data to receive
	 * from WebSphere MQ
	 * 
	 * @param adapterImpl
	 *            The IBMWebSphereMQInput adapter
	 * @param logger
	 * @param useTopics
	 *            True when working with topics
	 * @param destinationName
	 *            The name of the topic or queue
	 * @param messageReadWaitIntervalMS
	 *            Number of milliseconds to wait for input before looping and
	 *            yielding
	 */
	public MQInputManagerImpl(IBMWebSphereMQInput adapterImpl, Logger logger, boolean useTopics, String destinationName, int messageReadWaitIntervalMS) {

		this.adapter = adapterImpl;
		this.logger = logger;
		this.useTopics = useTopics;
		this.defaultTopic = useTopics ? destinationName : null;
		this.messageReadWaitIntervalMS = messageReadWaitIntervalMS;

		// A comma-separated host list, e.g. "a,b", gives two hosts that currentHost indexes into.
		this.hosts = Util.split(",", adapter.getHostName());

		// If queuing or a topic is specified in the config, start reading it
		if (!useTopics || !Util.isEmpty(destinationName))
			this.destinationReader = startDestinationReader(useTopics, destinationName);
	}

	/**
	 * Start reading messages from a topic or queue
	 * 
	 * @param useTopics
	 *            True for topic reading
	 * @param destinationName
	 *            Name of the topic or queue
	 */
	private DestinationReader startDestinationReader(boolean useTopics, String destinationName) {

		DestinationReader reader = new DestinationReader(useTopics, destinationName);
		// Gives names like "DestinationReader(ORDERS.queue)".
		String threadName = String.format("DestinationReader(%s.%s)", destinationName, getDestinationType());
		new Thread(reader, threadName).start();

		return reader;
	}

	/**
	 * Get the type of destination being read (queue or topic)
	 * 
	 * @return
	 */
	private String getDestinationType() {

		return this.useTopics ? "topic" : "queue";
	}

	/**
	 * Mark the specified queue manager as down so that it gets reconnected.
	 * If the queue manager in use has changed, nothing is done unless forced.
	 * 
	 * @param queueManager
	 *            The queue manager that went down
	 * @param e
	 *            The exception that threw this call, if any
	 * @param force
	 * 			  Handle the connection as down even if the queue manager has changed
	 */
	public synchronized void queueManagerIsDown(MQQueueManager queueManager, MQException e, boolean force) {

		// Check if still the same queue manager and isn't the first time trying
		// to connect
		if (force || queueManager == this.queueManager) {
			// Let the map and consumer adapter know the server is going down
			// (but only once)
			if (!adapter.isShuttingDown() && (connectionUp || firstConnectAttempt)) {
				// Line breaks in the MQ message are collapsed so the log entry and status message
				// stay on one line, e.g. "a\r\nb" becomes "a, b".
				String message = String.format("Connection is down to %s: %s", connectionInfo, (e == null) ? "" : e.getMessage().replaceAll("[\\r\\n]+", ", "));
				logger.warn(message);
				adapter.getStatusPort().onStatus(StatusPort.StatusType.Connection, connectionInfo.toString(), StatusPort.ACTION_CONNECTION_DOWN, message);
			}
		
			// Clearing the reference makes the run loop build a new queue manager on its next
			// pass. Each DestinationReader sees the reference change and closes its destination so
			// it gets reopened.
			if (this.queueManager != null) {
				try {
					this.queueManager.disconnect();
				} catch (MQException e2) {
					// Ignore
				}
			}
			this.queueManager = null;	
			connectionUp = false;
			// A disconnect command sets forcedDisconnect, so the down report that follows keeps
			// the current host instead of rotating. getAndSet clears the flag, so only that one
			// report is affected.
			if (!forcedDisconnect.getAndSet(false)) {
				setNextCurrentHost();
			}
		}
		// After the first down report, later failures are only announced if the connection had
		// come up in between.
		firstConnectAttempt = false;
	}

	/**
	 * Round robin through the hosts until we find a valid host 
	 */
	private void setNextCurrentHost() {
		// Wraps the index back to the start in one atomic step, e.g. with 3 hosts an index of 2
		// becomes 0.
		currentHost.updateAndGet(i -> (i + 1 >= hosts.size()) ? 0 : i + 1);
	}
	/**
	 * Loop waiting for connections from MQ and yielding when nothing is going on.
	 */
	@Override
	public void run() {

		if (logger.isDebugEnabled())
			logger.debug("Entering run method");

		// Stop the MQ library from writing messages to stderr.
		MQException.log = null;
		
		// If the user wants to give the MQ connection a KickStart via the control port
		// then don't connect right away.
		boolean reconnect = (adapter.isEnableControlPort()) ?  adapter.isConnectAtStartup() : true;

		while (!adapter.isShuttingDown() && (adapter.isDebugging() || adapter.shouldRun())) {
			// Read once per pass, so a host change from the control port is used on the next pass.
			String hostName = hosts.get(currentHost.get());
			
			try {
				// If the connect flag was set, then reconnect
				// If the disconnect flag was set, then attempt to
				// disconnect. Don't attempt to reconnect if the disconnect flag
				// was set.
				if (disconnectFlag.getAndSet(false)) {
					// After a disconnect command, the loop stays down until a connect command sets
					// reconnect again.
					reconnect = false;
					forcedDisconnect.set(true);
					if (this.queueManager != null)
						this.queueManager.disconnect();
				}
				// This flag is checked after the disconnect flag, so a "nexthost" command that
				// sets both ends with reconnect true.
				if (connectFlag.getAndSet(false)) 
					reconnect = true;
	
				if (reconnect && (this.queueManager == null)) {
					if (this.queueManager == null) {
						String destinationName = (destinationReader == null) ? "" : destinationReader.destinationName;
						connectionInfo = new IBMWebSphereMQInput.ConnectionInfo(adapter.isBindingsMode(), hostName, adapter.getPortNumber(), adapter.getUserID(), adapter.getChannel(), adapter.getQueueManagerName(),
								destinationName).toString();
						this.queueManager = MQOutputManagerImpl.createQueueManager(adapter.isBindingsMode(), hostName, adapter.getPortNumber(), adapter.getChannel(), adapter.getUserID(),
								adapter.getPassword(), adapter.getSslCipherSuite(), adapter.getQueueManagerName());
					}
					connectionUp = true;
					firstConnectAttempt = false;
					String message = String.format("Connection is up to %s", connectionInfo);
					logger.info(message);
					adapter.getStatusPort().onStatus(StatusPort.StatusType.Connection, connectionInfo.toString(), StatusPort.ACTION_CONNECTION_UP, message);
				}
	
				// Push the thread out of the run loop once in a while so it can
				// process commands from the Control port
				Util.sleep(100L);
			} catch (MQException e) {
				// 2033 = No message is available to process
				if ((e.completionCode != 2) || (e.reasonCode != 2033)) {
					if (adapter.isDebugging() || logger.isDebugEnabled())
						logger.warn(String.format("Exception attempting to create queue manager: %s", e.getMessage()), e);
					// force=true because this.queueManager may already be null or replaced when
					// creation fails. Unless a disconnect was forced, this also moves on to the
					// next host.
					this.queueManagerIsDown(this.queueManager, e, true);
	
					try {
						// The reconnect interval is in seconds, e.g. 5 gives a 5000 ms pause
						// before the next attempt.
						Thread.sleep(adapter.getReconnectInterval() * 1000);
					} catch (InterruptedException e1) {
						// Ignore
					}
				}
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Leaving run method");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.sb.adapter.ibmwebspheremq.MQInputManager#processTuple(int,
	 * com.melnodor.sb.Tuple)
	 */
	@Override
	public void processTuple(int portIndex, Tuple tuple) throws StreamBaseException {

		if (adapter.isEnableControlPort() && (portIndex == adapter.getControlPortNumber())) {
			String command = tuple.getString("command");
			if (Util.isEmpty(command))
				return;
			if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
				connectFlag.set(true);
			} else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
				disconnectFlag.set(true);
			} else if (command.equalsIgnoreCase(COMMAND_NEXT_HOST)) {
				// The run loop handles the disconnect flag before the connect flag in the same
				// pass, so the connection is dropped and then re-established on the newly selected
				// host. forcedDisconnect stops the host from being advanced a second time.
				setNextCurrentHost();
				disconnectFlag.set(true);
				connectFlag.set(true);
			}
		} else if (adapter.isAcknowledgeMessages() && (portIndex == adapter.getAcknowledgePortNumber())) {
			if (destinationReader != null)
				destinationReader.acknowledgeMessage(tuple);
		} else if (adapter.isUseTopics() && (portIndex == adapter.getSubscribeToTopicPortNumber())) {
			final String subscribeFieldName = "Subscribe";
			final String topicFieldName = "Topic";
			// Both fields are checked before getBoolean and getString read them.
			if (tuple.isNull(subscribeFieldName)) {
				adapter.reportUserInputRejected(tuple, String.format("The %s field may not be null", subscribeFieldName));
				return;
			}
			if (tuple.isNull(topicFieldName)) {
				adapter.reportUserInputRejected(tuple, String.format("The %s field may not be null", topicFieldName));
				return;
			}
			boolean subscribe = tuple.getBoolean(subscribeFieldName);
			String topic = tuple.getString(topicFieldName);

			DestinationReader reader;
			if (subscribe) {
				// The user wants to start reading a topic
				if (!Util.isEmpty(defaultTopic) && topic.equals(defaultTopic)) {
					adapter.reportUserInputRejected(tuple, String.format("Already subscribed to the default topic '%s'", topic));
					return;
				}
				if (subscribedTopics.containsKey(topic)) {
					adapter.reportUserInputRejected(tuple, String.format("Already subscribed to topic '%s'", topic));
					return;
				}
				int maxTopics = adapter.getMaxTopicCount();
				// The limit counts only topics added through this port, not the default topic.
				if (subscribedTopics.size() >= maxTopics) {
					adapter.reportUserInputRejected(tuple, String.format("Maximum topic count of %d exceeded", maxTopics));
					return;
				}
				// subscribe is true here, so this always starts a topic reader.
				subscribedTopics.put(topic, startDestinationReader(subscribe, topic));
				if (logger.isInfoEnabled())
					logger.info(String.format("Subscribed to topic '%s'", topic));
			} else {
				// The user wants to stop reading a topic
				if (!Util.isEmpty(defaultTopic) && topic.equals(defaultTopic)) {
					adapter.reportUserInputRejected(tuple, String.format("Cannot unsubscribe from the default topic '%s'", topic));
					return;
				}
				reader = subscribedTopics.remove(topic);
				if (reader == null) {
					adapter.reportUserInputRejected(tuple, String.format("Not currently subscribed to topic '%s'", topic));
					return;
				}
				reader.shutdown();
				if (logger.isInfoEnabled())
					logger.info(String.format("Unsubscribed from topic '%s'", topic));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.sb.adapter.ibmwebspheremq.MQInputManager#shutdown()
	 */
	@Override
	public void shutdown() {

		if (logger.isInfoEnabled())
			logger.info("Shutting down");

		// Readers are stopped before the queue manager is disconnected.
		if (this.destinationReader != null)
			this.destinationReader.shutdown();

		for (DestinationReader destinationReader : subscribedTopics.values()) {
			destinationReader.shutdown();
		}

		if (queueManager != null) {
			try {
				queueManager.disconnect();
			} catch (Exception e) {
				adapter.logError(e);
			}
		}
	}

	/**
	 * Reads messages from a queue or topic. Each subscribed topic is read by
	 * a separate instance of the DestinationReader.
	 * 
	 */
	private class DestinationReader implements Runnable {

		private static final int ONE_SECOND = 1000;
		private boolean useTopics;
		private String destinationName;
		private volatile boolean shouldRun;
		private MQQueue acknowledgeQueue = null;
		private MQDestination destination = null;

		/**
		 * Set up the DestinationReader
		 * 
		 * @param useTopics
		 *            True when dealing with topics
		 * @param destinationName
		 *            The name of the topic or queue being read
		 */
		public DestinationReader(boolean useTopics, String destinationName) {

			this.useTopics = useTopics;
			this.destinationName = destinationName;
			this.shouldRun = true;
		}

		/**
		 * Loop indefinitely reading the queue/topic. Persist and reconnect
		 * through connection errors.
		 */
		@Override
		public void run() {

			if (logger.isDebugEnabled())
				logger.debug("Entering run method");

			// MQ open option bits for the destination, the base queue and the acknowledge queue
			int openOptions = 0x2020 | (adapter.isExclusiveAccess() ? 4 : 2);
			int baseQueueOpenOptions = 32;
			if (adapter.isAcknowledgeMessages())
				openOptions |= 8;
			if (adapter.isEnableReadAhead()) 
				openOptions |= 0x10000000;
			
			// Same base bits as openOptions, but never the acknowledge or read-ahead bits.
			int openAcknowledgeOptions = 0x2020 | (adapter.isExclusiveAccess() ? 4 : 2);
			
			MQQueue baseQueue = null;
			String payload = "";
			byte[] payloadBytes = {};
			MQGetMessageOptions getMessageOptions = new MQGetMessageOptions();
			// The values are distinct bits, so adding them is the same as OR-ing them. With every
			// optional flag off the result is 8193. The debug log below does not include the bits
			// added after it.
			getMessageOptions.options = (adapter.isAllAvailableMessages() ? 131072 : 0) 
							+ 8192 + 1 + (adapter.isCompleteMessage() ? 65536 : 0);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("MQGetMessageOptions.options: %x", getMessageOptions.options));
			}
			if (adapter.isAcknowledgeMessages())
				getMessageOptions.options += 32;
			if (adapter.isSyncpointOnGet())
				getMessageOptions.options += 2;
			getMessageOptions.waitInterval = messageReadWaitIntervalMS;
			getMessageOptions.matchOptions = 0;
			Schema schema = adapter.getOutputSchema(IBMWebSphereMQInput.MESSAGE_PORT_NUMBER);
			// One tuple is reused for every message and cleared after each send.
			Tuple tuple = schema.createTuple();

			int characterSet = 0;
			MQQueueManager prevQueueManager = null;
			while (shouldRun) {
				// If the queue manager has changed, close the destination so it gets reopened
				MQQueueManager queueManager = MQInputManagerImpl.this.queueManager;
				// Compares references, so any new queue manager object, even for the same host,
				// causes the destination to be reopened.
				if (queueManager != prevQueueManager) {
					if (destination != null) {
						try {
							destination.close();
						} catch (MQException e) {
							// Ignore
						}
						destination = null;
					}
					prevQueueManager = queueManager;
				}
				
				try {
					// No connection: wait a bit, the destination is opened
					// again once MQ is back up.
					if (queueManager == null) {
						Util.sleep(ONE_SECOND);
						continue;
					}
	
					if (destination == null) {
						if (logger.isDebugEnabled())
							logger.debug(String.format("Accessing %s '%s'", getDestinationType(), destinationName));

						if (useTopics) {
							destination = queueManager.accessTopic(destinationName, null, 1, openOptions);
						} else {
							if (logger.isDebugEnabled())
								logger.debug(String.format("Accessing queue %s", destinationName));
							// Queues are always opened by the adapter's queue name. In queue mode,
							// destinationName is only used for logging.
							destination = queueManager.accessQueue(adapter.getQueueName(), openOptions);
							if (adapter.isAcknowledgeMessages())
								acknowledgeQueue = queueManager.accessQueue(adapter.getQueueName(), openAcknowledgeOptions);
							
							if (adapter.isIncludeDepthField()) {
								// Queue type 3 is an alias queue
								if (((MQQueue) destination).getQueueType() != 3) {
									if (logger.isDebugEnabled()) {
										logger.debug(String.format("Queue %s is not an alias queue", adapter.getQueueName()));
									}
									// For a non-alias queue, depth is read from the destination
									// itself.
									baseQueue = (MQQueue)destination;
								} else if (! adapter.isExclusiveAccess()) {
									// Base queue gets used to read the current depth of the queue
									// We will only read it if we are not in exclusive mode. Because in exclusive mode we wouldn't be able 
									// to access the base queue.
									String baseQueueName = destination.getAttributeString(2002, 1000).trim();
									
									if (logger.isDebugEnabled()) {
										logger.debug(String.format("Queue %s is an alias queue. Base queue: %s", adapter.getQueueName(), baseQueueName));
									}
									try {
										baseQueue = queueManager.accessQueue(baseQueueName, baseQueueOpenOptions);
									} catch (MQException exc) {
										// The depth is only informational, so a failure here is just logged.
										logger.warn(String.format("Error accessing base queue '%s' of alias queue '%s': %s. Queue depth information is unavailable.", baseQueueName, destinationName, exc.getMessage()), exc);
										baseQueue = null;
									}
								}
							}
						}
						
					}
					MQMessage msgIn = new MQMessage();
					destination.get(msgIn, getMessageOptions);

					// The buffer is sized to the whole message so readFully consumes all of it.
					payloadBytes = new byte[msgIn.getMessageLength()];
					characterSet = msgIn.characterSet;
					msgIn.readFully(payloadBytes);

					/*
					 * The message coming in to this adapter may be in
					 * a different character set than the Java default.
					 */
					switch (characterSet) {
						case MQ_CHARACTER_SET_EBCDIC:
							payload = new String(payloadBytes, EBCDIC_JAVA_CHARACTER_SET_NAME);
							break;
						case MQ_CHARACTER_SET_UNICODE:
							payload = new String(payloadBytes, adapter.getUnicodeCharset().name());
							break;
						// Any other character set is decoded with the JVM default charset.
						default:
							payload = new String(payloadBytes);
							break;
					}
	
					if (logger.isTraceEnabled())
						logger.trace(String.format("Payload character set: %s, buffer:\n%s", MetadataSchemaHelper.getCharacterSetName(characterSet), IBMWebSphereMQInput.dumpBuffer(payloadBytes)));
	
					if (logger.isTraceEnabled())
						logger.trace(String.format("Received message from %s '%s': '%s'", getDestinationType(), destinationName, payload));
	
					Schema.Field metadataField = null;
	
					if (adapter.isIncludeMetadataField()) {
						metadataField = tuple.getSchema().getField("__Metadata");
						Tuple metadataTuple = metadataField.getSchema().createTuple();
						MetadataSchemaHelper.populateTuple(msgIn, metadataTuple);
						tuple.setTuple(metadataField, metadataTuple);
					}
					
					tuple.setString("__Payload", payload);
					tuple.setBlobBuffer("__RawPayload", ByteArrayView.makeCopiedView(payloadBytes));
					
					// baseQueue stays null for an alias queue in exclusive mode, or when opening
					// it failed, so __Depth is then left unset.
					if (adapter.isIncludeDepthField() && baseQueue != null ) {
						int depth = baseQueue.getCurrentDepth();
						tuple.setInt("__Depth", depth);
					}
					
					if (msgIn.replyToQueueManagerName != null)
						tuple.setString("__ReplyToQueueManager", msgIn.replyToQueueManagerName);
				
					if (useTopics)
						tuple.setString("__Topic", destinationName);
					
					if (!useTopics && msgIn.replyToQueueName != null)
						tuple.setString("__ReplyToQueue", msgIn.replyToQueueName);
	
					if (adapter.isParsePayloadAsXML()) {
						adapter.getXmlTuplePopulator().populateTuple(payload, tuple, adapter, 0);
					}
	
					/*
					 * Now that we've extracted all the "live" data from msgIn
					 * and consumed its full contents, we can safely send it to
					 * the output port of unknown longevity.
					 */
					adapter.sendOutput(1, tuple);
	
					if (adapter.isDebugging() && adapter.isAcknowledgeMessages()) {
						final String PORT_NAME = "";
						Tuple acknowledgeTuple = AcknowledgeSchemaHelper.createSchema(PORT_NAME).createTuple();
	
						AcknowledgeSchemaHelper.populateTuple(msgIn, acknowledgeTuple);
						// In debugging mode each message is acknowledged right away by routing a
						// built tuple through the acknowledge port logic.
						processTuple(adapter.getAcknowledgePortNumber(), acknowledgeTuple);
					}
	
					tuple.clear();
					msgIn.clearMessage();
					// With acknowledgement on, the commit happens in acknowledgeMessage instead of
					// here.
					if (!adapter.isAcknowledgeMessages() && adapter.isSyncpointOnGet()) {
						queueManager.commit();
					}
				} catch (MQException e) {
					// 2033 = No message is available to process
					if ((e.completionCode != 2) || (e.reasonCode != 2033)) {
						if (adapter.isDebugging() || logger.isDebugEnabled())
							logger.warn(String.format("Exception attempting to read message from %s '%s': %s", getDestinationType(), destinationName, e.getMessage()), e);
						
						// Passing force=false means only a report for the current queue manager
						// counts. Several readers failing on the same manager lead to one
						// reconnect and one host advance.
						MQInputManagerImpl.this.queueManagerIsDown(queueManager, e, false);
						
						try {
							Thread.sleep(ONE_SECOND);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				} catch (Exception e) {
					String cause = (e.getCause() == null) ? "" : String.format(", cause: %s", e.getCause().toString());
					String object = String.format("Character set: %s, Payload: '%s', Raw payload: %s",MetadataSchemaHelper.getCharacterSetName(characterSet), payload, IBMWebSphereMQInput.dumpBuffer(payloadBytes, false));
					String message = String.format("Error processing received MQ message {%s}: %s%s", object, e.toString(), cause);
					logger.warn(message);
					adapter.getStatusPort().onStatus(StatusPort.StatusType.Message, object, StatusPort.ACTION_XML_PARSE_ERROR, message);
					if (adapter.isDebugging() || logger.isDebugEnabled())
						e.printStackTrace();
					try {
						Thread.sleep(ONE_SECOND);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			if (logger.isDebugEnabled())
				logger.debug("Leaving run method");
		}

		/**
		 * Acknowledge that the current message has been received and 
		 * processed.
		 * 
		 * @param tuple An input tuple that contains message "coordinates"
		 */
		public void acknowledgeMessage(Tuple tuple) {

			try {
				MQMessage msgIn = new MQMessage();
				MQGetMessageOptions getMessageOptions = new MQGetMessageOptions();
				getMessageOptions.options = 204802;

				// The tuple's coordinates are copied into the message and options so the get
				// selects that specific message.
				AcknowledgeSchemaHelper.populateMessage(tuple, msgIn, getMessageOptions);

				acknowledgeQueue.get(msgIn, getMessageOptions);

				queueManager.commit();

			} catch (MQException e) {
				if (adapter.isDebugging() || logger.isDebugEnabled())
					e.printStackTrace();
				String reason;

				// 2033 = No message is available to process
				if ((e.completionCode == 2) && (e.reasonCode == 2033))
					reason = String.format("The message being acknowledged is not present in the MQ queue");
				else
					reason = e.getMessage();

				adapter.reportUserInputRejected(tuple, reason);
			} catch (Exception e) {
				String reason = e.getMessage();
				adapter.reportUserInputRejected(tuple, reason);
				if (adapter.isDebugging())
					e.printStackTrace();
			}
		}

		/**
		 * Stop reading queue or topic and close up shop
		 */
		public void shutdown() {

			if (logger.isDebugEnabled())
				logger.debug("Shutting down");

            // Cleared first so the read loop exits after its current pass.
            this.shouldRun = false;
            
			if (destination != null) {
				try {
				    this.destination.close();
				} catch (Exception e) {
					adapter.logError(e);
				}
				this.destination = null;
			}
		}
	}
}
