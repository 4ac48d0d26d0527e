/*
 * Turns user tokens into authorized identities on the adapter's session. authorize sends a request
 * and records its correlation ID against the token; processAuthSuccess or processAuthFailure later
 * finds the token again through the message's correlation ID. Successful identities are kept by
 * token, and both outcomes are reported to the adapter as user-authorization status and logged.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.AuthOptions;
import com.bloomberglp.blpapi.AuthToken;
import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Identity;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.Session;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Requests user authorizations on the adapter's session and tracks the resulting identities by token.
 */
class UserAuthorizor {
	/**
	 * Appears only in status and log text; the options sent in authorize are built from the token
	 * alone.
	 */
	private static final String AUTH_TYPE  = "AuthenticationType=OS_LOGON";
	
	private BloombergBLPAPIInputAdapter adapter;

	/**
	 * Entries are removed only by processAuthFailure; a success leaves its entry in place.
	 */
	private final Map<CorrelationID, String> pendingAuthorizations = new HashMap<CorrelationID, String>();
    /**
     * Keyed by token, so a later success for the same token replaces the earlier identity.
     */
    final Map<String,Identity>               authorizedUsers       = new HashMap<String,Identity>();
    
    private Session session;
    private Logger logger;
    
    private String loggerPrefix = String.format("%s:", getClass().getSimpleName());
    
    
	public UserAuthorizor(BloombergBLPAPIInputAdapter adapter) throws Exception {
		this.adapter = adapter;
		this.logger = adapter.getLogger();
        authorizedUsers.clear();
        // The session is read once here, so the adapter must already hold it when this object is
        // built.
        session = adapter.getSession();
	}

	public void authorize(String token) throws Exception {
        final AuthToken   at = new AuthToken(token);
        final AuthOptions ao = new AuthOptions(at);
        // Returns a correlation ID straight away; the outcome arrives later as a message carrying
        // the same ID.
        final CorrelationID correlationID = session.generateAuthorizedIdentity(ao);
        pendingAuthorizations.put(correlationID, token);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s authorization requested, token: '%s', correlationID '%s'", 
            		loggerPrefix, 
            		token, 
            		correlationID));    	
        }
	}

	public void processAuthSuccess(Message message) {
        final CorrelationID cID = message.correlationID();
        final String token = pendingAuthorizations.get(cID);
        // A message whose ID was never requested here is only logged at debug, with no status
        // sent.
        if (token == null) {
        	logger.debug("Token not found for (successful) authorization with correlation id " + cID.toString());
            return;
        }
        final Identity id = session.getAuthorizedIdentity(cID);
        authorizedUsers.put(token, id);
        final String info = 
        		String.format("User authorization succeeded.  Auth type: '%s', token: '%s'", 
            		AUTH_TYPE, 
            		token);
        adapter.onStatus(
        		BloombergBLPAPIInputAdapter.StatusType.USER_AUTHORIZATION, 
        		BloombergBLPAPIInputAdapter.StatusAction.SUCCEEDED, 
        		token, 
        		info);
    	logger.info(String.format("%s %s", loggerPrefix, info));
	}

	public void processAuthFailure(Message message) {
		final CorrelationID cID = message.correlationID();
		// For an unknown ID the token is null; the status is still sent, and the text shows
		// "<null>".
		final String token = pendingAuthorizations.remove(cID);
		// The reason is flattened to one line, or "Unknown" when the element is absent.
		final String reason = (message.hasElement("reason")) ? 
				BloombergManagedBPipeInputAdapter.removeNewLines(message.getElement("reason").toString()) : "Unknown";
		final String info = String.format("User authorization failed, auth type: '%s', token: '%s', reason: '%s'", 
            	AUTH_TYPE, 
            	token == null ? "<null>" : token, 
            	reason);
        adapter.onStatus(
        		BloombergBLPAPIInputAdapter.StatusType.USER_AUTHORIZATION, 
        		BloombergBLPAPIInputAdapter.StatusAction.FAILED, 
        		token, 
        		info);
    	logger.warn(String.format("%s %s", loggerPrefix, info));
	}
	
}
