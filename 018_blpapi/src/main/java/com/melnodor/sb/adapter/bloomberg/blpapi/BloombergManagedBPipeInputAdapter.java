/*
 * Extends the Bloomberg API input adapter with managed B-Pipe authentication and per-user
 * authorization. The session's authentication options are built from the AuthType, application
 * name and directory service bean properties. After startAuthorization requests a token, the
 * TOKEN_STATUS event that follows is turned into a session identity plus an authorization request.
 * The resulting AUTHORIZATION_STATUS messages go to the UserAuthorizor when one exists. Per-tuple
 * user authorization is offered only when typecheck finds a Token field inside
 * SubscriptionParameters, and the UserAuthorizor lives from startUserAuthorizer until
 * closeConnections or shutdown.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.Identity;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.SessionOptions;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * This class implements the input adapter that gets events from Bloomberg API 
 */
public class BloombergManagedBPipeInputAdapter extends BloombergBLPAPIInputAdapter {
    private static final long serialVersionUID = -7405516401132225479L;

    /**
     * Short name for use in menus.
     * Avoid using the term "adapter" here, so the display names in Studio won't be too redundant.
     */
    public static final String ADAPTER_SHORT_NAME = "Bloomberg B-Pipe";

    /**
     * Long name for use in tooltips.
     * Should be sufficiently descriptive so that people don't just see the same label twice.
     */
    public static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for " + ADAPTER_SHORT_NAME;

    //	Prevent Managed B-Pipe Adapter from requesting authorization
    private static final String SKIP_AUTHORIZATION_PROP = "streambase.managedbpipe.skipauthorization";

    /**
     * These are the session authentication option prefixes. The two application variants and the
     * directory service one end in '=' so the configured value is appended directly: APPLICATION
     * with application name myApp yields ...ApplicationName=myApp. The EMAIL and OS logon strings
     * are used as they stand.
     */
    private static final String APPL_AUTH_PREFIX = "AuthenticationMode=APPLICATION_ONLY;ApplicationAuthenticationType=APPNAME_AND_KEY;ApplicationName=";
    private static final String APPL_AND_OS_AUTH_PREFIX = "AuthenticationMode=USER_AND_APPLICATION;AuthenticationType=OS_LOGON;ApplicationAuthenticationType=APPNAME_AND_KEY;ApplicationName=";
    private static final String EMAIL_AUTH_PREFIX = "AuthenticationType=DIRECTORY_SERVICE;DirSvcPropertyName=mail";
    private static final String DIRECTORY_SERVICE_AUTH_PREFIX = "AuthenticationType=DIRECTORY_SERVICE;DirSvcPropertyName=";
    private static final String OS_LOGON_AUTH_PREFIX = "AuthenticationType=OS_LOGON";

    /**
     * The authentication mechanism chosen in the UI. toString returns the human label instead of
     * the constant name, and getAuthOptions maps each constant to one of the prefixes above.
     */
    enum AuthType {
        APPLICATION("Application"),
        APPLICATION_AND_LOGON("Application And Logon"),
        OS_LOGON("OS Logon"),
        DIRECTORY_SERVICE("Directory Service"),
        EMAIL("Email");

        private final String displayValue;
        
        private AuthType(String value) {
            displayValue= value;
        }

        @Override
        public String toString() {
            return displayValue;
        }

    }


    private static final String TOKEN_ELEMENT = "token"; 
    /**
     * Compared by reference against each message's type in handleTokenStatus, the same way the
     * inherited authorization names are compared in handleAuthStatus.
     */
    private static final Name TOKEN_SUCCESS = Name.getName("TokenGenerationSuccess");

    // These fields are bean properties
    private AuthType authType = AuthType.APPLICATION;
    /**
     * Appended to the two application prefixes. typecheck rejects an empty value whatever the auth
     * type, and the default auth type APPLICATION uses it.
     */
    private String appName;
    /**
     * Appended to the directory service prefix, and only when the auth type is DIRECTORY_SERVICE.
     */
    private String directoryService;

    // Other fields
    private Logger logger = getLogger();
    /**
     * Created by startUserAuthorizer and set back to null by closeConnections and shutdown. While
     * it is null, authorization status messages are only logged.
     */
    private UserAuthorizor userAuthorizor;
    /**
     * Set by typecheck from the input schema and returned by isUserAuthorizationSupported.
     */
    private boolean hasTokenInputField;

    /**
     * Uses the same mapping as getAuthOptions but wraps it in a readable label for messages.
     * OS_LOGON has no case of its own and is handled by default.
     */
    @Override
    protected String getAuthString() {
        switch (getAuthType()) {
        case APPLICATION:
            return String.format("Application: '%s%s'", 
                    APPL_AUTH_PREFIX, getApplicationName());            
        case APPLICATION_AND_LOGON:
            return String.format("Application and Logon: '%s%s'", 
                    APPL_AND_OS_AUTH_PREFIX, getApplicationName());
        case EMAIL:
            return EMAIL_AUTH_PREFIX;
        case DIRECTORY_SERVICE:
            return String.format("Directory Service: '%s%s'", 
                    DIRECTORY_SERVICE_AUTH_PREFIX, getDirectoryService());
        default:
            return String.format("OS Logon: '%s'", OS_LOGON_AUTH_PREFIX);
        }
    }

    /**
     * Constructor. Just sets up display names for Studio.
     */
    public BloombergManagedBPipeInputAdapter() {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);

        setDisplayDescription("The "
                + "Adapter for " + ADAPTER_SHORT_NAME + " is an embedded adapter that can connect to a Bloomberg "
                + "B-Pipe process to subscribe to and get data from " 
                + "the process.");
    }


    @Override
    protected String getAdapterLicenseString() {
        return "Bloomberg Managed B-Pipe";
    }

    @Override
    public void typecheck() throws TypecheckException {
        //Typecheck required fields first
        if (Util.isEmpty(getApplicationName())) {
            // This check runs before super.typecheck, so a missing application name is the first
            // error reported. It applies to every auth type, including those whose options never
            // include the name.
            throw new PropertyTypecheckException(this, BloombergManagedBPipeInputAdapterBeanInfo.APPNAME_PROPERTY_NAME, "Application name must be specified");
        }
        super.typecheck();
        // Only input port 0 is inspected: a Token field inside its SubscriptionParameters tuple
        // field turns on user authorization. If SubscriptionParameters is absent, getField throws
        // and the flag keeps its previous value, false at first.
        Schema inputSchema = getInputSchema(0);
        try {
            hasTokenInputField = inputSchema.getField("SubscriptionParameters").getSchema().hasField("Token"); 
        }
        catch (TupleException e) {
            // no subscription parameters field: user authorization stays unsupported
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The logger is fetched again after super.init, so later log calls use whatever getLogger
        // returns once the base class is initialised rather than the instance captured at
        // construction.
        logger = getLogger();
    }

    /**
     * Builds the string handed to SessionOptions.setAuthenticationOptions: the selected prefix,
     * followed by the application name or directory service where the prefix expects one. For
     * example, DIRECTORY_SERVICE with a directory service of mail gives exactly the EMAIL string.
     */
    protected String getAuthOptions() {
        switch (getAuthType()) {
        case APPLICATION:
            return String.format("%s%s", APPL_AUTH_PREFIX, getApplicationName());            
        case APPLICATION_AND_LOGON:
            return String.format("%s%s", APPL_AND_OS_AUTH_PREFIX, getApplicationName());
        case EMAIL:
            return EMAIL_AUTH_PREFIX;
        case DIRECTORY_SERVICE:
            return String.format("%s%s", DIRECTORY_SERVICE_AUTH_PREFIX, getDirectoryService());
        default:
            return OS_LOGON_AUTH_PREFIX;
        }
    }

    /**
     * Sets the authentication options unless authorization is skipped
     */
    @Override
    protected void setAuthenticationOptions(SessionOptions sOptions) {
        // The base class decides skipAuthorization, using the property name this class supplies
        // through getSkipAuthorizationProperty. When it is true, the session options get no
        // authentication options at all.
        if (!skipAuthorization()) {        
            String options = getAuthOptions();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Setting authentication options: %s", options));
            }

            sOptions.setAuthenticationOptions(options);
        }
    }

    @Override
    protected String getSkipAuthorizationProperty() {
        return SKIP_AUTHORIZATION_PROP;
    }

    @Override
    protected void startAuthorization() throws IOException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Sending generateToken request");
            }
            // generateToken only issues the request; the token arrives later as a TOKEN_STATUS
            // event, which handleEvent routes to handleTokenStatus. An interruption is rethrown as
            // IOException to fit the method's signature.
            getSession().generateToken();
        } catch (final InterruptedException e) {			
            throw new IOException(e);
        }
    }

    /**
     * Only the two authorization-related event types are intercepted here. Every other event,
     * subscription data included, passes to the base class unchanged.
     */
    @Override
    protected void handleEvent(Event event) throws IOException, StreamBaseException, TupleException {
        //handle authorization and token status events here, everything else in super.handleEvent()
        switch(event.eventType().intValue()) {
        case Event.EventType.Constants.AUTHORIZATION_STATUS:
            handleAuthStatus(event);            
            break;
        case Event.EventType.Constants.TOKEN_STATUS:
            handleTokenStatus(event);
            break;
        default:
            super.handleEvent(event);
            break;
        }
    }

    /**
     * Walks every message of an AUTHORIZATION_STATUS event. Success messages go to
     * processAuthSuccess, and authorization or request failures go to processAuthFailure. Other
     * message types are only logged at debug level, and nothing is forwarded while userAuthorizor
     * is null.
     */
    private void handleAuthStatus(Event event) {
        MessageIterator iter = event.messageIterator();
        while (iter.hasNext()) {
            Message message = iter.next();
            CorrelationID cID = message.correlationID();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Received AuthorizationStatus for " + 
                        (cID == null? "<null correlation id>" : cID.toString()) +
                        " with messageType=[" + message.messageType() + "]");
                logger.debug("AuthorizationStatus message=[" + getMessageString(message) + "]");
            }

            if (message.messageType() == AUTHORIZATION_SUCCESS) {
                if (userAuthorizor != null) {
                    userAuthorizor.processAuthSuccess(message);
                }
            }
            else if (message.messageType() == AUTHORIZATION_FAILURE || message.messageType() == REQUEST_FAILURE) {
                if (userAuthorizor != null) {
                    userAuthorizor.processAuthFailure(message);                    
                }
            }
        }
    }

    /**
     * Handles the reply to generateToken by taking the token from a TokenGenerationSuccess
     * message. If several such messages arrive, the last one wins and a new session identity is
     * created for each. With no success message, the session status is reported FAILED and no
     * request is sent.
     */
    private void handleTokenStatus(Event event) throws IOException {
        MessageIterator mIter = event.messageIterator();
        String token = null;
        while (mIter.hasNext()) {
            Message message = mIter.next();
            if (message.messageType() == TOKEN_SUCCESS) {
                token = message.getElementAsString(TOKEN_ELEMENT);
                if (logger.isDebugEnabled()) {
                    logger.debug("Token success message received");
                    logger.debug("Token generation succeeded.");
                }
                //after obtaining a Token, create the Identity object
                setIdentity(createIdentity());
            }
        }

        if (token == null) {
            logger.warn("Token generation failed. Please check the application name");
            onStatus(StatusType.SESSION, StatusAction.FAILED, null, "Token generation failed");
            return;
        }

        //use the token to send an AuthorizationRequest
        Request authRequest = getAPIAuthService().createAuthorizationRequest();
        // The token goes into the request's token element. The request is sent for the identity
        // created above with a null correlation id, and its outcome returns as an
        // AUTHORIZATION_STATUS event for handleAuthStatus.
        authRequest.set(TOKEN_ELEMENT, token);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Sending authorization request with identity %s", getIdentity()));
        }
        getSession().sendAuthorizationRequest(authRequest, getIdentity(), null);
    }

    @Override
    protected Identity createIdentity() {
        return getSession().createIdentity();
    }

    // setter and getter methods  
    // expose these to Studio

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public void setApplicationName(String appName) {
        this.appName = appName;
    }

    public String getApplicationName() {
        return appName;
    }

    /**
     * True for exactly the two auth types whose option strings end with the application name.
     */
    public boolean shouldEnableApplicationName() {
        return authType == AuthType.APPLICATION || authType == AuthType.APPLICATION_AND_LOGON;
    }

    public void setDirectoryService(String directoryService) {
        this.directoryService = directoryService;
    }

    public String getDirectoryService() {
        return directoryService;
    }

    /**
     * True only for DIRECTORY_SERVICE, the one auth type whose options include the directory
     * service value.
     */
    public boolean shouldEnableDirectoryService() {
        return authType == AuthType.DIRECTORY_SERVICE;
    }

    @Override
    protected boolean isUserAuthorizationSupported() {
        //supported only when the input schema carries a token field
        return hasTokenInputField;
    }

    @Override
    protected void authorizeUser(Tuple tuple) throws Exception {
        // Reads SubscriptionParameters.Token from the tuple. A null parameters tuple or a null
        // token raises an exception before userAuthorizor is touched. For a token to be passed on,
        // startUserAuthorizer must already have run.
        Tuple sParams = (Tuple) tuple.getField("SubscriptionParameters");
        String token = (sParams == null) ? 
                null : (String)sParams.getField("Token");

                if (token == null) {
                    throw new Exception("User authorization failed: no token specified");
                }
                userAuthorizor.authorize(token);
    }

    /**
     * The authorizor is dropped whatever keepSubs says, so the next startUserAuthorizer call
     * builds a new one and earlier authorizedUsers entries do not carry over.
     */
    @Override
    void closeConnections(boolean keepSubs) {
        super.closeConnections(keepSubs);
        if (userAuthorizor != null) {
            userAuthorizor = null;
        }
    }
    @Override
    public void shutdown() {
        super.shutdown();
        if (userAuthorizor != null) {
            userAuthorizor = null;
        }
    }
    /**
     * Creates the authorizor only when none exists, so repeated calls reuse it until
     * closeConnections or shutdown clears it.
     */
    @Override
    protected void startUserAuthorizer() throws Exception {
        if (userAuthorizor == null) {
            userAuthorizor = new UserAuthorizor(this);
        }
    }
    /**
     * A token counts as authorized when it is a key of the authorizor's authorizedUsers map. A
     * live authorizor from startUserAuthorizer is required.
     */
    @Override
    protected boolean isUserAuthorized(String token) {
        return userAuthorizor.authorizedUsers.containsKey(token);
    }
}
