/*
 * Holds the JNDI settings copied from a server configuration and turns them into a naming context.
 * createInitialContext loads the builder class named in the settings by reflection and passes this
 * object to it, and the builder reads the public fields to fill its environment. jndiLookup caches
 * the resulting context, reuses it for later lookups and drops it after a failed lookup, so the
 * next call starts over.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;

/**
 * Simple helper class to encapsulate JNDISettings configuration and to set the properties
 * of an InitialContext based on them.
 * <p>
 */
public class JNDISettings {

    public final String providerContextFactory;
    public final String providerURL;
    public final String connectionFactoryName;
    public final String jndiSecurityPrincipal;
    public final String jndiSecurityCredentials;
    public final String jndiSecurityAuthentication;
    public final String jndiSecurityProtocol;
    public final String jndiReferral;
    public final String jndiDNSURL;
    public final String jndiAuthoritative;
    public final String jndiInitialContextBuilderName;
    private IJNDIInitialContextBuilder jndiInitialContextBuilder = null;
    /**
     * The builders iterate over every entry, so this map must not be null.
     */
    public final Map<String, String> jndiExtraSettings;

    public final ConfigurationFileReader.ServerConfig config;

    /**
     * Cache for jndiLookup: null until the first lookup, and null again after a lookup fails.
     */
    private Context jndiInitialContext = null;

    private final Logger logger;

    
    /**
     * Each setting is copied once, so later reassignment of config fields is not seen here, though
     * jndiLookup still reads config directly.
     */
    public JNDISettings(ConfigurationFileReader.ServerConfig config, Logger lgr) {
        this.logger = lgr;
        this.config = config;
        connectionFactoryName = config.connectionFactoryName;
        providerURL = config.providerURL;
        providerContextFactory = config.providerContextFactory;
        jndiSecurityPrincipal = config.jndiSecurityPrincipal;
        jndiSecurityCredentials = config.jndiSecurityCredentials;
        jndiSecurityAuthentication = config.jndiSecurityAuthentication;
        jndiSecurityProtocol = config.jndiSecurityProtocol;
        jndiReferral = config.jndiReferral;
        jndiDNSURL = config.jndiDNSURL;
        jndiAuthoritative = config.jndiAuthoritative;
        jndiInitialContextBuilderName = config.jndiInitialContextBuilder;
        jndiExtraSettings = config.jndiExtraProperties;
    }

    /**
     * Builds a new context on every call without caching. The builder class needs a public
     * no-argument constructor and must implement IJNDIInitialContextBuilder; otherwise
     * NoSuchMethodException or ClassCastException ends in the last catch, as does the
     * NullPointerException from a null class name.
     */
    public InitialContext createInitialContext()
            throws StreamBaseException {

        try {
            Class<?> icbClass = Class.forName(jndiInitialContextBuilderName);
            Constructor<?> ctor = icbClass.getConstructor();
            jndiInitialContextBuilder = (IJNDIInitialContextBuilder) ctor.newInstance();
            return jndiInitialContextBuilder.createInitialContext(this);
        } catch (ClassNotFoundException cnfe) {
            String instantiationError = String.format("Could not find JNDIInitialContextBuilder implementer class %s: %s",
                    jndiInitialContextBuilderName, cnfe.getLocalizedMessage());
            throw new StreamBaseException(instantiationError);
        } catch (NamingException ne) {
            String instantiationError = String.format("Could not create InitialContext using JNDIInitialContextBuilder class %s: %s",
                    jndiInitialContextBuilderName, ne.getLocalizedMessage());
            throw new StreamBaseException(instantiationError);
        } catch (Exception e) {
            String instantiationError = String.format("Could not instantiate JNDIInitialContextBuilder implementer class %s: %s",
                    jndiInitialContextBuilderName, e.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, e);
        }
    }

    public Object jndiLookup(String jndiName)
            throws StreamBaseException {

        // Checked before any context work, so a server without JNDI fails at once and never
        // touches the cache.
        if (! config.isJNDI()) {
            throw new StreamBaseException(String.format("Cannot perform JNDI look up of '%s' because JNDI is not configured for server %s.",
                    jndiName, config.name));
        }

        try {
            if (jndiInitialContext == null) {
                // XXX maybe these should not use logger?
                JNDISettings jndiSettings = new JNDISettings(config, logger);
                // createInitialContext already wraps its own naming errors in StreamBaseException,
                // so a failed build bypasses the catch below and leaves the cache null.
                jndiInitialContext = jndiSettings.createInitialContext();
            }

            return jndiInitialContext.lookup(jndiName);
        } catch (NamingException namingException) {
            // Closing is best effort: a close failure is only logged at debug level, and the
            // lookup error is still thrown.
            if (jndiInitialContext != null) {
                try {
                    jndiInitialContext.close();
                } catch (NamingException closeException) {
                    logger.debug("Could not close JNDI context: " + closeException.getMessage());
                }
            }
            // Example: the first call builds and caches a context and a second call reuses it; if
            // that lookup throws, the context is closed and cleared, so a third call builds a new
            // one.
            jndiInitialContext = null;
            String errorString = "JNDI service provider is unreachable";
            throw new StreamBaseException(errorString, namingException);
        }
    }
}
