/*
 * Holds the JMS state for one named destination on a JMSServer: its session, its destination, and
 * a consumer or a producer, with the isProducer flag fixed at construction. Identity rests only on
 * the name. Two subscriptions with the same name are therefore equal and hash alike, even when
 * their servers or directions differ.
 */
package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public abstract class DestinationSubscription {

	protected final String _name;
	protected JMSServer _server;
	protected Session _jmsSession = null;
	protected Destination _jmsDestination = null;	
	protected MessageConsumer _consumer = null;
	protected MessageProducer _producer = null;
	protected final boolean _isProducer;
	/**
	 * Volatile, so a value written by setPaused on one thread is seen by isPaused on another
	 * without locking.
	 */
	protected volatile boolean _bPaused = false;

	public DestinationSubscription(String name, JMSServer server, boolean isProducer)
		{
		this._name = name;
		this._isProducer = isProducer;
		this._server = server;
	}

	public int hashCode() {
		return _name.hashCode();
	}
	
	public boolean equals(Object anotherObject) {
		if (this == anotherObject) return true;

		// instanceof also accepts subclasses, so instances of different subclasses with the same
		// name compare equal.
		if (anotherObject == null || !(anotherObject instanceof DestinationSubscription)) {
			return false;
		}	
		DestinationSubscription anotherDestinationSubscription= (DestinationSubscription)anotherObject;
		return this._name.equals(anotherDestinationSubscription._name);
	}
		
	public String getName() {
		return _name;
	}
	
	public Destination getJMSDestination() {
		return _jmsDestination;
	}
	
	public void setJMSDestination(Destination _destination) {
		this._jmsDestination = _destination;
	}
	
	public Session getJMSSession() {
		return _jmsSession;
	}
	
	public void setJMSSession(Session _session) {
		this._jmsSession = _session;
	}
			
	public MessageConsumer getConsumer() {
		return _consumer;
	}
	
	public void setConsumer(MessageConsumer _consumer) throws StreamBaseException {
		this._consumer = _consumer;
	}
	
	public MessageProducer getProducer() {
		return _producer;
	}
	
	public void setProducer(MessageProducer _producer) {
		this._producer = _producer;
	}

	public JMSServer getServer() {
		return _server;
	}
	
	public boolean isProducer() {
		return _isProducer;
	}
	
	public boolean isPaused() {
		return _bPaused;
	}

	public void setPaused(boolean _bpaused) {
		this._bPaused = _bpaused;
	}

	/**
	 * Only drops references and closes nothing; the session and server stay set.
	 */
	public void clear() {
		_consumer = null;
		_producer = null;
		_jmsDestination = null;
	}
}
