/*
 * Keeps a shared registry of real-time messaging input adapters keyed by bot OAuth token, so one
 * part of the application can look up another's adapter by token. The lifecycle callbacks do
 * nothing, so entries stay until replaced.
 */
package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.ConcurrentHashMap;

public class SlackSharedObject implements Operator.SharedObject {
	public static final String SharedInstanceKey = 
			"TibcoStreamBaseSlackSharedObject";
	
	/**
	 * Registered SlackRealTimeMessagingInputAdapter instances by key
	 */
	protected final ConcurrentHashMap<String, SlackRealTimeMessagingInputAdapter> slackConnections;
    /**
     * Returns null when no adapter has been registered for this token.
     */
    protected SlackRealTimeMessagingInputAdapter getSlackInputAdapter(String botOAuthToken) {
        return slackConnections.get(botOAuthToken);
    }

    public void registergetSlackInputAdapter(
    		String botOAuthToken, SlackRealTimeMessagingInputAdapter adpaterInstance) {
        // Registering the same token again replaces the earlier adapter. A null token or adapter
        // throws, because ConcurrentHashMap rejects nulls.
        slackConnections.put(botOAuthToken, adpaterInstance);
    }
	   
	 public SlackSharedObject() {
	    	super();
	    	this.slackConnections =  new ConcurrentHashMap<String, SlackRealTimeMessagingInputAdapter>();
	    }
	    
	@Override
	public void resumeObject() throws StreamBaseException {
	}

	@Override
	public void shutdownObject() throws StreamBaseException {
	}

	@Override
	public void startObject() throws StreamBaseException {
	}

	@Override
	public void suspendObject() throws StreamBaseException {
	}

}
