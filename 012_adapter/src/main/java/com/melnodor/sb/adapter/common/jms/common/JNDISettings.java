package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.slf4j.Logger;

/**
 * Helper class to simplify JNDI look up using JNDI settings read from a JMS Server configuration; for tasks such as
 * finding a JMS destination or looking up a ConnectionFactory under JNDI.
 * 
 */
public class JNDISettings {
    public final String _providerContextFactory;
    public final String _providerURL;
    public final String _connectionFactoryName;
    public final String _jndiSecurityPrincipal;
    public final String _jndiSecurityCredentials;
    public final String _jndiSecurityAuthentication;
    public final String _jndiSecurityProtocol;
    public final String _jndiReferral;
    public final String _jndiDNSURL;
    public final String _jndiAuthoritative;
    public final String _jndiInitialContextBuilderName;
    private JNDIInitialContextBuilder _jndiInitialContextBuilder = null;
    /**
     * Holds the configuration's own map, not a copy.
     */
    public final Map<String, String> _jndiExtraSettings;
    public final ConfigurationFileReader.JMSServerConfig _config;
    private Context _jndiInitialContext = null;
    private final Logger _logger;

    /**
     * Creates a new JNDISettings entry. 
     * 
     * @param serverConfig JMS  Server configuration
     * @param logger The logger to use
     * 
     */
    public JNDISettings(ConfigurationFileReader.JMSServerConfig serverConfig, Logger logger) {
        _logger = logger;
        _config = serverConfig;
        _connectionFactoryName = serverConfig._connectionFactoryName;
        _providerURL = serverConfig._providerURL;
        _providerContextFactory = serverConfig._providerContextFactory;
        _jndiSecurityPrincipal = serverConfig._jndiSecurityPrincipal;
        _jndiSecurityCredentials = serverConfig._jndiSecurityCredentials;
        _jndiSecurityAuthentication = serverConfig._jndiSecurityAuthentication;
        _jndiSecurityProtocol = serverConfig._jndiSecurityProtocol;
        _jndiReferral = serverConfig._jndiReferral;
        _jndiDNSURL = serverConfig._jndiDNSURL;
        _jndiAuthoritative = serverConfig._jndiAuthoritative;
        _jndiInitialContextBuilderName = serverConfig._jndiInitialContextBuilder;
        _jndiExtraSettings = serverConfig._jndiExtraProperties;
    }
    
    /**
     * Creates an initial JNDI context by instantiating the configured JNDIInitialContextBuilder class
     * and passing it these settings.
     * 
     * @return An InitialContext
     * @throws StreamBaseException
     *             Thrown if errors occur
     */
    public InitialContext createInitialContext() throws StreamBaseException {
        
        try {
            // The class must have a public no-argument constructor. A new builder instance
            // replaces the previous one on every call.
            Class<?> icbClass = Class.forName(_jndiInitialContextBuilderName);
            Constructor<?> ctor = icbClass.getConstructor();
            _jndiInitialContextBuilder = (JNDIInitialContextBuilder) ctor.newInstance();
            return _jndiInitialContextBuilder.createInitialContext(this);

        } catch (ClassNotFoundException cnfe) {
            String instantiationError = String.format("Could not find JNDIInitialContextBuilder implementer class %s: %s",
                    _jndiInitialContextBuilderName, cnfe.getLocalizedMessage());
            throw new StreamBaseException(instantiationError);
        } catch (NamingException ne) {
            String instantiationError = String.format(
                    "Could not create InitialContext using JNDIInitialContextBuilder class %s: %s", _jndiInitialContextBuilderName, ne.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, ne);
        } catch (Exception e) {
            String instantiationError = String.format("Could not instantiate JNDIInitialContextBuilder implementer class %s: %s",
                    _jndiInitialContextBuilderName, e.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, e);
        }
    }

    /**
     * Creates the JNDI InitialContext if needed, then performs a JNDI lookup for the specified
     * jndiName, returning the result of this lookup. If the JNDI service is unavailable, the
     * lookup is retried according to the server's retry settings.
     * 
     * @param jndiName
     *            The name of the JNDI entry to look up
     * @return The result of the JNDI lookup
     * @throws StreamBaseException
     *             Thrown if errors occur
     */
    public Object jndiLookup(String jndiName) throws StreamBaseException {
        // JNDI lookups are refused for servers that are configured without JNDI.
        if (!_config.isJNDI())
            throw new StreamBaseException(String.format("Cannot perform JNDI look up of '%s' because JNDI is not configured for server %s.", jndiName, _config._name));
        
        // Uses the same retry rule as the server connection: negative retries forever and 0 means
        // no retry. For example, 3 allows 4 lookup attempts.
        int nNumRetries = _config._serverNumRetries;

        do {
            try {
                if (_jndiInitialContext == null) {
                    // The context comes from a fresh JNDISettings built from the same
                    // configuration. It is cached and reused by later lookups until a naming
                    // failure clears it.
                    JNDISettings jndiSettings = new JNDISettings(_config, _logger);
                    try {
                        _jndiInitialContext = jndiSettings.createInitialContext();
                    } catch (StreamBaseException sbe) {
                        // An unavailable provider is retried below like a failed lookup.
                        if (sbe.getCause() instanceof ServiceUnavailableException)
                            throw (ServiceUnavailableException) sbe.getCause();
                        throw sbe;
                    }
                }
                
                return _jndiInitialContext.lookup(jndiName);
                
            } catch (NamingException namingException) {
                // Any naming failure discards the cached context, so the next attempt builds a new
                // one.
                if (_jndiInitialContext != null) {
                    try {
                        _jndiInitialContext.close();
                    } catch (NamingException closeException) {
                        _logger.debug("Could not close JNDI context: " + closeException.getMessage());
                    }
                }
                _jndiInitialContext = null;
                // Only ServiceUnavailableException is retried. Other naming failures, such as a
                // name that is not bound, fail at once with the cause attached.
                if (namingException instanceof ServiceUnavailableException) {
                    if (nNumRetries != 0) {
                        _logger.error(String.format("JNDI service unavailable. Retrying in %d seconds...", _config._serverReconnectInterval));
                        try {
                            // The interval is in seconds, so 10 gives a 10000 ms wait between
                            // attempts.
                            Thread.sleep(_config._serverReconnectInterval * 1000);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait ends the lookup instead of retrying.
                            throw new StreamBaseException(e);
                        }
                        // The num retries can still be negative, but that means infinite.
                        if (nNumRetries > 0)
                            nNumRetries--;
                    } else {
                        String errorString = "JNDI service provider is inaccessible, and specified number of connection retries exceeded. " +
                                "Giving up.";
                        throw new StreamBaseException(errorString);
                    }
                } else {
                    String connectionFactoryLookupErrorString = String.format(
                                "Could not find JNDI object %s using settings configured for JMS server %s: %s",
                                jndiName, _config._name, namingException.getMessage());
                    throw new StreamBaseException(connectionFactoryLookupErrorString, namingException); 
                }
            }
        } while (true);
    }
}
