/*
 * Publishes StreamBase tuples to TIBCO FTL and handles control commands. Port 0 commands set the
 * desired connection state, join or leave groups, or list joined group names. Port 1 tuples are
 * sent at once through a per-thread reused message, or, when a flush interval is set, queued for
 * the MessageFlush thread. That thread batches them into a preallocated array and sends the batch
 * when it is full or the interval has passed. connect() builds the realm, publisher, advisory
 * subscriber and event queue, and disconnect() tears them down; the flusher thread reads realm,
 * publisher and the message cache while they change.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTL;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.NotificationHandler;
import com.tibco.ftl.Publisher;
import com.tibco.ftl.Subscriber;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.group.Group;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FTLManagerOutputImpl extends FTLManagerCommonImpl implements FTLManager, NotificationHandler {

	/**
	 * Non null when buffering is enabled (flushIntervalMS != 0)
	 */
	BlockingQueue<Tuple> tupleQueue;

	private final TibcoFTLOutput adapter;

	private Publisher publisher = null;
	private Subscriber advisorySubscriber = null;
	private EventQueue eventQueue = null;
	/**
	 * Created in connect() for each new realm; it supplies reusable messages on the unbuffered
	 * path and is also passed to conversion by the flusher.
	 */
	private FTLUtil.ThreadLocalMessageCache threadLocalMessageCache = null;


	MessageFlush messageFlusher = null;

	/**
	 * Caps how long the flusher waits on the queue, so the shutdown check and the interval check
	 * run at least this often; the default is 250 ms unless the system property overrides it.
	 */
	private int MAX_POLL_INTERVAL = Util.getIntSystemProperty("streambase.adapter.ftl.maxpollms", 250);


	/**
	 * Optional control fields, found case-insensitively in input schema 0, and null when absent;
	 * only joingroup and leavegroup require GroupID.
	 */
	private Schema.Field grpIDField = null;
	private Schema.Field isObserverField = null;
	private Schema.Field grpDescField = null;
	private Schema.Field grpActivationIntervalField = null;

	/**
	 * The same set is passed to every conversion call, from both the caller thread and the flusher
	 * thread.
	 */
	Set<String> uniquePerFieldWarnings = new HashSet<String>();

	public FTLManagerOutputImpl(final TibcoFTLOutput adapter) {
		super(adapter, adapter.getLogger(), adapter.getStatusPort(), adapter.getRealmServerURL(), adapter.isConnectOnStartup());
		this.adapter = adapter;

		Schema sch = adapter.getInputSchema(0);
		grpIDField = AdapterUtil.findFieldIgnoreCase(sch, "GroupID");
		isObserverField = AdapterUtil.findFieldIgnoreCase(sch, "IsObserver");
		grpDescField = AdapterUtil.findFieldIgnoreCase(sch, "GroupMemberDescriptor");
		grpActivationIntervalField = AdapterUtil.findFieldIgnoreCase(sch, "GroupActivationInterval");

		// With a flush interval of 0, tupleQueue and messageFlusher stay null, and port 1 sends
		// each tuple directly.
		if (adapter.getFlushIntervalMS() != 0) {
			tupleQueue = new LinkedBlockingQueue<Tuple>();
			messageFlusher = new MessageFlush();
			messageFlusher.start();
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) {
		switch (inputPort) {
		case 0: // Control input stream
			try {
				// Every exception thrown in this block, including bad or null commands, ends as a
				// "Rejected" status that carries the original tuple.
				if (tuple.isNull("Command")) {
					throw new Exception(String.format(
							"Control port command must not be null. Valid values are: %s", 
							Util.join(", ",TibcoFTLOutput.ControlPortCommand.values()))
					);
				} else {
					String commandString = tuple.getString("Command");
					TibcoFTLOutput.ControlPortCommand command;
					try {
						 // The command is lower-cased before lookup, so "JoinGroup" maps to
						 // joingroup; any lookup failure becomes an Exception that lists the valid
						 // commands.
						 command = TibcoFTLOutput.ControlPortCommand.valueOf( commandString.toLowerCase() );
					} catch(Throwable t) {
						throw new Exception( String.format(
								"Invalid control port command '%s'. Valid actions are: %s",
								commandString,
								Util.join(", ", TibcoFTLOutput.ControlPortCommand.values() )) );
					}

					switch( command ) {
					case connect:
						// Only the desired state changes here; no connection is opened or closed
						// in this method.
						shouldBeConnected = true;	
						break;
					case disconnect:
						shouldBeConnected = false;
						break;
					case joingroup:
						if (grpIDField == null || tuple.isNull(grpIDField)) {
							throw new Exception( String.format(
									"A string field named %s must be present and non-null to join a group.",
									"GroupID" ));
						}
						String grpID = tuple.getString(grpIDField);
						// Missing or null optional fields fall back to observer false, no
						// descriptor and an activation interval of 0.
						boolean isObserver = false;
						if (isObserverField != null && !tuple.isNull(isObserverField))
							isObserver = tuple.getBoolean(isObserverField);
						String grpDesc = null;
						if (grpDescField != null && !tuple.isNull(grpDescField))
							grpDesc = tuple.getString(grpDescField);
						double grpActivationInt = 0;
						if (grpActivationIntervalField != null && !tuple.isNull(grpActivationIntervalField))
							grpActivationInt = tuple.getDouble(grpActivationIntervalField);
						joinGroup(grpID, isObserver, grpDesc, grpActivationInt);
						break;
					case leavegroup:
						if (grpIDField == null || tuple.isNull(grpIDField)) {
							throw new Exception( String.format(
									"A string field named %s must be present and non-null to leave a group.",
									"GroupID" ));
						}
						grpID = tuple.getString(grpIDField);
						leaveGroup(grpID);
						break;
					case getjoinedgroupnames:
						getJoinedGroupNames();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) { // ControlPortCommand.valueOf() throws for invalid values of the control port command
				// The stack trace is attached to the warning only when debug logging is on.
				String message = e.getLocalizedMessage();
				statusPort.onStatus("Rejected",
						new String[] { "Reason", message, "OriginatingTuple", tuple.toString() }
						);
				if (logger.isWarnEnabled()) {
					logger.warn(message, logger.isDebugEnabled() ? e : null);
				}

			}
			break;
		case 1: // main input stream
			com.tibco.ftl.Message message = null;
			try {
				if (logger.isTraceEnabled())
					logger.trace(String.format("Processing tuple: %s", tuple.toString(true)));

				// The field is read once so that the check and the error text agree; connected
				// with shouldBeConnected false means a disconnect has been requested.
				boolean connected = this.connected;
				if (!connected || !shouldBeConnected) {
					throw new Exception(
							connected
									? "Realm server disconnect in progress"
									: "Not connected to realm server");
				}

				// In buffered mode the tuple is only queued, so send errors are reported later by
				// flush(), without the originating tuple.
				if (adapter.getFlushIntervalMS() != 0) {
					tupleQueue.add(tuple);
				} else {
					// Faster path. We have no buffering so we can use a thread local
					// pool of FTL Message objects to reduce the impact of object
					// allocations on throughput.

					String format = adapter.getTopLevelMessageFormat();

					// The message is reused per thread, and clearAllFields removes the previous
					// tuple's values before conversion.
					message = threadLocalMessageCache.getMessage(format);
					message.clearAllFields();

					FTLUtil.convertTupleToFTLMessage("", tuple, message, realm, logger,
							uniquePerFieldWarnings, threadLocalMessageCache, adapter.getNestedMessageFormats());

					if (logger.isTraceEnabled())
						logger.trace(String.format("Sending FTL message: %s", message.toString()));

					publisher.send(message);
				}
			}

			catch (FTLException ftlex) {
				String msg = String.format("Error sending FTL message %s: %s", message.toString(),
						ftlex.getMessage());
				if (logger.isErrorEnabled())
					logger.error(msg, logger.isDebugEnabled() ? ftlex : null);
				statusPort.onStatus("Failed", new String[] { "Reason", "Error sending FTL message: " + ftlex.getLocalizedMessage(), "Message",
						message.toString(), "OriginatingTuple", tuple.toString() });
			}

			catch (Throwable e) {
				// Any other failure, including the not-connected exception above, is reported as
				// "Failed" with the originating tuple.
				String msg = String.format("Error processing tuple %s: %s", tuple.toString(true), e.getMessage());
				if (logger.isErrorEnabled())
					logger.error(msg, logger.isDebugEnabled() ? e : null);
				statusPort.onStatus("Failed", new String[] { "Reason", "Error processing tuple: " + e.getLocalizedMessage(), "OriginatingTuple", tuple.toString() });
			}

			break;
		}
	}

	@Override
	protected void connect() throws FTLException {
		TibProperties realmProperties = null;
		TibProperties subscriberProperties = null;
		try {
			realmProperties = FTL.createProperties();
			// Credentials always go on the realm properties; the application instance is set only
			// when non-empty, and the trust settings only when security is enabled.
			realmProperties.set("com.tibco.ftl.client.username", adapter.getUsername());
			realmProperties.set("com.tibco.ftl.client.userpassword", adapter.getPassword());

			String instance = adapter.getApplicationInstance();
			if (!Util.isEmpty(instance)) {
				realmProperties.set("com.tibco.ftl.client.appinstance.identifier", instance);
			}

			// Set certificate trust file if security is enabled
			if (adapter.isSecurityEnabled()) {
				realmProperties.set("com.tibco.ftl.trust.type", 1L);
				realmProperties.set("com.tibco.ftl.trust.file", adapter.getTrustFileName());
			}

			realm = FTL.connectToRealmServer(realmServerURL, adapter.getApplicationName(), realmProperties);
			// Realm notifications are delivered to this object, which implements
			// NotificationHandler.
			realm.setNotificationHandler(this);
			publisher = realm.createPublisher(adapter.getEndpointName());

			subscriberProperties = FTL.createProperties() ;
			subscriberProperties.set("com.tibco.ftl.client.subscriber.name", adapter.getEndpointName());
			// The advisory subscriber's messages go through the event queue to an AdvisoryListener
			// that reports on the status port; getEventQueue() exposes that queue.
			advisorySubscriber = realm.createSubscriber("_advisoryEndpoint", null);
			if (logger.isDebugEnabled())
				logger.debug(String.format("Created advisory subscriber '%s'", "_advisoryEndpoint"));

			eventQueue = realm.createEventQueue();
			if (logger.isDebugEnabled())
				logger.debug("Created event queue");

			eventQueue.addSubscriber(advisorySubscriber, new AdvisoryListener(statusPort, logger));
			if (logger.isDebugEnabled())
				logger.debug(String.format("Added advisory subscriber '%s' to event queue", "_advisoryEndpoint"));

			// A fresh cache bound to the new realm, so reused messages come from the current
			// realm.
			this.threadLocalMessageCache = new FTLUtil.ThreadLocalMessageCache(realm);

		} catch (final Throwable t) {
			// On any failure, whatever was created is closed and its field nulled, so a later
			// disconnect() does not close it again, and the error is rethrown to the caller.
			if (advisorySubscriber != null) {
				advisorySubscriber.close();
				advisorySubscriber = null;
			}

			if (eventQueue != null) {
				eventQueue.destroy();
				eventQueue = null;
			}

			if (publisher != null) {
				publisher.close();
				publisher = null;
			}

			if (realm != null) {
				realm.close();
				realm = null;
			}
			throw t;
		} finally {
			// Property objects are destroyed whether connect succeeded or failed.
			if (subscriberProperties != null) {
				subscriberProperties.destroy();
			}

			if (realmProperties != null) {
				realmProperties.destroy();
			}
		}
	}

	@Override
	protected void disconnect() {
		if (logger.isDebugEnabled())
			logger.debug("Disconnecting");

		// leave all groups
		for (String grpName : joinedGroups.keySet()) {
			// Each group is removed from the map and left before the publisher and realm close;
			// errors from leave are ignored so teardown continues.
			Group grp = joinedGroups.remove(grpName);
			try {
				grp.leave();
			} catch (Throwable e) {
				// ignore
			}
		}

		if (publisher != null) {
			// With publisher null, flush() reports "Not connected to realm server" instead of
			// sending.
			FTLUtil.closePublisher(publisher, logger);
			publisher = null;
		}

		if (advisorySubscriber != null) {
			FTLUtil.closeSubscriber(advisorySubscriber, eventQueue, "_advisoryEndpoint", logger);
			advisorySubscriber = null;
		}

		if (eventQueue != null) {
			FTLUtil.destroyEventQueue(eventQueue, logger);
			eventQueue = null;
		}

		if (realm != null) {
			FTLUtil.closeRealm(realm, logger);
			realm = null;
		}
	}

	@Override
	protected EventQueue getEventQueue() {
		return eventQueue;
	}

	@Override
	protected String getApplicationName() {
		return adapter.getApplicationName();
	}

	@Override
	public int size() {
		// Always 0 in unbuffered mode, where no queue exists.
		if( tupleQueue == null )
			return 0;
		else
			return tupleQueue.size();
	}
	
	/**
	 * The only thread that touches messages and messageIndex apart from flush(); it fills the
	 * array slot by slot and sends it as one batch.
	 */
	private class MessageFlush extends Thread {

		private long pollInterval;

		/**
		 * Number of filled slots, from 0 to bufferSize; it is reset to 0 after every flush.
		 */
		private int messageIndex ;

		private long lastFlushTime ;
		private long flushIntervalMS;
		private int bufferSize;
		private Message[] messages;
		private boolean messagesAllocated = false;
		/**
		 * The realm the array was created from, compared by reference to detect a reconnect.
		 */
		private Object messagesRealm = null;

		public MessageFlush() {
			bufferSize = adapter.getBufferSize() ;
			messages = new Message[bufferSize];
			flushIntervalMS = adapter.getFlushIntervalMS();
			// For example, a 1000 ms flush interval with the default cap gives 250 ms polls, while
			// a 100 ms interval polls every 100 ms.
			pollInterval = Math.min(flushIntervalMS, MAX_POLL_INTERVAL);
		}	

		public synchronized void flush() {
			// The timestamp resets even when nothing is sent, so the next interval starts from
			// this call; after a send error the batch is still discarded by resetting
			// messageIndex.
			lastFlushTime = System.currentTimeMillis();
			if( messageIndex == 0 )
				return;
			
			if( logger.isTraceEnabled() )
				logger.trace(String.format("Sending %s FTL messages", messageIndex));

			try {
				Publisher pub = publisher;
				if (pub == null) {
					statusPort.onStatus("Failed", new String[] { "Reason", "Not connected to realm server" });
				} else {
					pub.send(messages, messageIndex);
				}
			} catch (FTLException e) {
				String msg = String.format("Error processing message array: %s", e.getMessage());
				if (logger.isErrorEnabled())
					logger.error(msg, logger.isDebugEnabled() ? e : null);
				statusPort.onStatus("Failed", new String[] { "Reason", msg });
			}

			messageIndex = 0 ;
		}

		@Override
		public void run() {
			messageIndex = 0 ;
			lastFlushTime = System.currentTimeMillis();

			while(!isShuttingDown()) {
				Tuple tuple = null;
				try {
					// poll returns null on timeout, and the loop then still checks whether the
					// interval has elapsed.
					tuple = tupleQueue.poll(pollInterval, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e) {
					// ignore; the loop condition decides whether to continue
				}

				if( tuple != null ) {
					try {
						// Messages are created on the first tuple and again after the realm
						// changes, from this thread, using the realm that is current at that moment.
						Object currentRealm = realm;
						// After a reconnect the realm reference differs, so all bufferSize
						// messages are recreated from the new realm before the slot is used.
						if (!messagesAllocated || messagesRealm != currentRealm) {
							allocateMessages();
							messagesAllocated = true;
							messagesRealm = currentRealm;
						}

						messages[messageIndex].clearAllFields();

						FTLUtil.convertTupleToFTLMessage("", tuple, messages[messageIndex], realm, logger,
								uniquePerFieldWarnings, threadLocalMessageCache, adapter.getNestedMessageFormats());

						messageIndex++;
					} catch (Throwable t) {
						logger.error(Msg.format("Error converting tuple {0}", tuple), t);
						logger.debug(this.getName(), t);
					}
				}

				// Flush when the buffer is full or the flush interval has elapsed
				long currentTime = System.currentTimeMillis();
				// For example, with bufferSize 100 and an interval of 1000 ms, a batch is sent at
				// the 100th message or 1000 ms after the last flush, whichever comes first.
				if( messageIndex >= bufferSize || currentTime - lastFlushTime >= flushIntervalMS) {
					flush();
				}
			}
		}

		/**
		 * Fills every slot with a new message in the top-level format, created from the realm
		 * current at the time of the call.
		 */
		private void allocateMessages() {
			String format = adapter.getTopLevelMessageFormat();
			for (int i = 0; i < bufferSize; i++) {
				messages[i] = realm.createMessage(format);
			}
		}
	}
}
