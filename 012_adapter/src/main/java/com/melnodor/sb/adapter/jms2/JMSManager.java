package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global state manager for the JMS adapter.  
 * This manager keeps track of currently active subscriptions and the session that consume them.
 * It also does session tracking so we can locate a session to ack a message on.
 */
public class JMSManager
{
	/**
	 * One manager for the whole JVM, shared by every JMS operator.
	 */
	private static JMSManager instance = null;
	
	public synchronized static JMSManager getInstance(ConfigurationFileReader config)
	{
		if (instance == null)
			instance = new JMSManager(config);
		return instance;
	}
	
	private final Map<String,CopyOnWriteArraySet<JMSHelperBase>> operatorsByServer;
	
	private final ConcurrentHashMap<String, JMSSubscription> subscriptionsByName = new ConcurrentHashMap<String, JMSSubscription>();

	private final ConcurrentHashMap<String, JMSServer> jmsServersByName = new ConcurrentHashMap<String, JMSServer>();

	// Both add and remove methods need to be serialized
	// since add sets a value to 1 and creates a map entry if not found
	// and remove decrements a value and may remove a map entry
	private final ConcurrentHashMap<String, Session> jmsSessionsByID = new ConcurrentHashMap<String, Session>();
    private final ConcurrentHashMap<String, Integer> jmsSessionRefCount = new ConcurrentHashMap<String, Integer>();
	/**
	 * Guards jmsSessionsByID and jmsSessionRefCount together, so a session and its count are
	 * always added and removed as a pair. getSession reads without it.
	 */
	private final Object mapLock = new Object();

	private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	// Our configuration object.
	private final ConfigurationFileReader config;

	public JMSManager(ConfigurationFileReader cfg)
	{
		super();
		this.config = cfg;
		operatorsByServer = new ConcurrentHashMap<String, CopyOnWriteArraySet<JMSHelperBase>>();
	}
	
	/**
	 * Servers are created on first use and kept by name. The same JMSServer is returned to every
	 * helper that names it.
	 */
	public synchronized JMSServer acquireJMSServer(String serverName, String expectedProvider, JMSHelperBase op)
	{
		JMSServer server = jmsServersByName.get(serverName);
		if (server == null)
		{
			ConfigurationFileReader.ServerConfig cfg = config.getJMSServer(serverName);
			server = new JMSServer(cfg, expectedProvider);
			jmsServersByName.put(serverName, server);
		}
		
		CopyOnWriteArraySet<JMSHelperBase> operators = operatorsByServer.get(serverName);
		if (operators == null)
		{
			operators = new CopyOnWriteArraySet<JMSHelperBase>();
			operatorsByServer.put(serverName, operators);
		}
		
		operators.add(op);
		
		return server;
	}
	
	public void releaseJMSServer(String serverName, JMSHelperBase op)
	{
		JMSServer server = jmsServersByName.get(serverName);
		if (server == null)
			return;
		
		CopyOnWriteArraySet<JMSHelperBase> operators = operatorsByServer.get(serverName);
		if (operators == null)
			return;
		
		if (operators.size() > 0)
		{
			operators.remove(op);
			// Stops only when this release empties the set of a started server. The server stays
			// in jmsServersByName for reuse.
			if (operators.size() == 0 && server.isServerStarted())
				// stop the server when no operators are using it
				server.stopConnection(false);
		}
	}
	
	/**
	 * Acknowledge a message on the receiver.
	 * @param id The id of the message to acknowledge.  It should have come directory off of an incoming tuple.
	 * @throws StreamBaseException If the message cannot be acknowledged.
	 */
	public void ackMessage(String id) throws StreamBaseException
	{
		// Pull the session and message ids out
		int colonIdx = id.indexOf(":");
		// The format is subscriptionID:messageID, split at the first colon. For example,
		// "7:ID:abc" gives subscription "7" and message "ID:abc".
		if (colonIdx == -1)
			throw new StreamBaseException("Invalid messageAckID: " + id);

		String subID = id.substring(0, colonIdx); 
		String msgID = id.substring(colonIdx + 1);
		
		JMSSubscription sub = subscriptionsByName.get(subID);
		if (sub != null)
			sub.ackMessage(msgID);
		else
			throw new StreamBaseException(String.format("While trying to ack message with messageAckID %s, could not find session %s -- message ack aborted",
					id, subID));
	}

	/**
	 * Commit or rollback the session over which this tuple was received.
	 * @param tuple Tuple to who's session is to be commited or rollbacked.
	 * @param session A JMS session that hopefully is associated with an registered subscription. If not, the work is done immediately.
	 * @param sessionID The ID associated with the session.
	 * @param owner The receiver operator.
	 * @param commit True or false to commit or rollback the session.
	 * @throws StreamBaseException
	 */
	public void completeTransaction(Tuple tuple, Session session, String sessionID, JMSOperatorBase owner, boolean commit) throws StreamBaseException
	{
		// We have to find the subscription responsible for the session
		for (JMSSubscription sub : subscriptionsByName.values())
		{
			// Matched by session identity, and only consumer subscriptions qualify.
			if (sub.jmsSession == session && sub.isConsumer())
			{
				// This is a queued operation.
				sub.addTransactionToComplete(tuple, session, sessionID, owner, commit);
				return;
			}
		}
		
		// We could not find a subscription tied to that session. Complete the transaction immediately
		owner.logger.error("No subscription exists for transacted session");

		// This fallback commits or rolls back right away on the caller's thread instead of
		// queueing.
		if (commit)
			JMSCommitHelper.doCommit(tuple, session, sessionID, owner);
		else
			JMSCommitHelper.doRollback(tuple, session, sessionID, owner);
	}
	
	/**
	 * Add a subscription to be managed by the receiver.
	 * @param sub The subscription object which we wish to enlist the receiver to handle.
	 */
	public String addSubscription(JMSSubscription sub)
	{
		String name = sub.getID();
		// A subscription with an ID already in the map replaces the earlier entry.
		subscriptionsByName.put(name, sub);
		return name;
	}

	/**
	 * Remove a subscription from the receiver.  It is itemized using the subscription's ID.
	 * @return null if the subscription is not found.
	 */
	public JMSSubscription removeSubscription(JMSSubscription sub)
	{
		String name = sub.getID();
		return subscriptionsByName.remove(name);
	}
	
	public Session getSession(String sessID)
	{
		return jmsSessionsByID.get(sessID);
	}

    /**
     * Each successful call adds one reference (for example 1 becomes 2) and must be paired with
     * removeSessionIfLast. An unknown ID returns null and changes no count.
     */
    public Session getRefCountSession(String sessID) {
    	synchronized (mapLock) {
            Session session = jmsSessionsByID.get(sessID);
            if (session == null) return session;
    	    Integer refCount = jmsSessionRefCount.get(sessID);
    	    if (refCount == null) throw new IllegalStateException(String.format("SessionID: %s has no ref count", sessID));
            jmsSessionRefCount.put(sessID, ++refCount);
            return session;
    	}
    }

	/**
	 * Drops one reference. At a count of 3 it stores 2 and returns false. At a count of 1 or less
	 * it removes the session and returns true.
	 */
	public Boolean removeSessionIfLast(String sessID) {
		synchronized (mapLock) {
		    Integer refCount = jmsSessionRefCount.get(sessID);
			Session session = jmsSessionsByID.get(sessID);
			if (session == null && refCount == null) return true;
			if (session != null && refCount != null) {
			    if (refCount <= 1) {
					removeSession(sessID);
					logger.debug("remove sessionID with session {} ref count {} ", getSessionID(session), refCount);
					return true;
				} else {
			    	jmsSessionRefCount.put(sessID, refCount-1);
					return false;
			    }
			} else {
				// If only one of the two entries exists, both are cleared and the session counts
				// as gone.
				logger.warn("remove sessionID missing one of session {} or ref count {} ", session, refCount);
				jmsSessionRefCount.remove(sessID);
				jmsSessionsByID.remove(sessID);
				return true;
			}
		}
	}

	public Boolean removeSessionIfLast(Session sess) {
	    synchronized (mapLock) {
			String sessID = getSessionID(sess);
			if (sessID == null) {
				throw new IllegalStateException(String.format("Could not calculate object hash %s", sess.toString()));
			}
			return removeSessionIfLast(sessID);
		}
	}

    /**
     * A new session starts with a count of 1. Registering an ID that is already present throws,
     * including two sessions whose hash codes are equal.
     */
    public String addSession(Session sess) {
    	synchronized (mapLock) {
		   	String sessID = getSessionID(sess);
			if (sessID == null) {
					throw new IllegalStateException(String.format("Could not calculate object hash %s", sess.toString()));
			}
    		Session session = jmsSessionsByID.get(sessID);
    		if (session != null) {
    			throw new IllegalStateException(String.format("SessionID: %s already exists", sessID));
    		}
            jmsSessionsByID.put(sessID, sess);
    		Integer refCount = jmsSessionRefCount.get(sessID);
    		if (refCount != null) {
    			throw new IllegalStateException(String.format("SessionID: %s already has ref count", sessID));
    		}
            jmsSessionRefCount.put(sessID, 1);
    		return sessID;
    	}
	}

	public Session removeSession(String sessID) {
	    synchronized (mapLock) {
			Session session = jmsSessionsByID.remove(sessID);
			Integer refCount = jmsSessionRefCount.remove(sessID);
			if (session == null && refCount == null) return session;
			if (session == null || refCount == null) {
				logger.warn("remove sessionID missing one of session {} or ref count {} ", session, refCount);
			}
			return session;
		}
	}

    public String removeSession(Session sess) {
    	synchronized (mapLock) {
			String sessID = getSessionID(sess);
			// convert Session to sessionID String
			if (sessID == null) {
				return null;
			}
			removeSession(sessID);
			return sessID;
		}
	}

    /**
     * The ID is the session's hashCode as a decimal string, so it is only as unique as that hash.
     * Null means hashCode threw.
     */
    public static String getSessionID (Session sess)
    	{
           String sessID = null;
           try
           {
               sessID = String.valueOf(sess.hashCode());
           }
           catch (Throwable t)
           {
        	   // Don't expect the hashCode method to throw exceptions
        	   // do nothing
           }
           return sessID;
    }

}
