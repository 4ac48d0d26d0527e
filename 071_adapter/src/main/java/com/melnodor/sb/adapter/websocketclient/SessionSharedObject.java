/*
 * Holds open WebSocket sessions in one concurrent map keyed by a session ID string, as a shared
 * object registered once under a fixed key so any holder of that key can fetch a session by ID. On
 * shutdown it closes every stored session.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;

//////////////
// A Shared Object keeps track of all active session objects.
/////////////
public class SessionSharedObject implements Operator.SharedObject {
	/**
	 * Key under which the shared object manager stores the single instance.
	 */
	public static final String SESSION_SHARED_OBJECT_KEY = "35a49514-7ef7-4a2a-9f9d-40059b702639";
	private ConcurrentHashMap<String, Session> sessionMap;
	
	public SessionSharedObject() {
		 sessionMap = new ConcurrentHashMap<>();
	}
	
	public void put(String guid, Session session) {
		sessionMap.put(guid, session);
	}
	
	public Session get(String guid) {
		return sessionMap.get(guid);
	}
	
	public void remove(String guid) {
		sessionMap.remove(guid);
	}
	
	public boolean containsKey(String guid) {
		return sessionMap.containsKey(guid);
	}

	public void startObject() throws StreamBaseException {
		// Do nothing.
	}

	public void resumeObject() throws StreamBaseException {
		// Do nothing.
	}

	public void suspendObject() throws StreamBaseException {
		// Do nothing.
	}

	/**
	 * Closes each session in turn; an exception from one close is swallowed so the loop still
	 * reaches the rest, and entries stay in the map.
	 */
	public void shutdownObject() throws StreamBaseException {
		Iterator<Map.Entry<String, Session>> itr = sessionMap.entrySet().iterator();

		while (itr.hasNext()) {
		    Map.Entry<String, Session> sessions = itr.next();
		    try {
		    	sessions.getValue().close();
		    } catch (Exception exp) {
		    	// Do nothing.
		    }
		}		
	}
}
