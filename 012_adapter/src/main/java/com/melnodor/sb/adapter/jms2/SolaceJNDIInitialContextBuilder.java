/*
 * Builds a naming context from JNDISettings and gives some provider extra properties typed values.
 * The factory and URL are always put into a Hashtable environment, and the other standard keys
 * only when they are non-null. Each extra setting is then added as a Boolean or an Integer for the
 * known keys and as a string otherwise.
 */
package com.melnodor.sb.adapter.jms2;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SolaceJNDIInitialContextBuilder implements IJNDIInitialContextBuilder {
	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException {
        // Hashtable rejects null values, so the optional keys are guarded; a null factory or URL
        // throws NullPointerException.
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        environment.put(InitialContext.INITIAL_CONTEXT_FACTORY, jndiSettings.providerContextFactory);
        environment.put(InitialContext.PROVIDER_URL, jndiSettings.providerURL);
        if (jndiSettings.jndiSecurityPrincipal != null) {
            environment.put(Context.SECURITY_PRINCIPAL, jndiSettings.jndiSecurityPrincipal);
        }
        if (jndiSettings.jndiSecurityCredentials != null) {
            environment.put(Context.SECURITY_CREDENTIALS, jndiSettings.jndiSecurityCredentials);
        }
        if (jndiSettings.jndiSecurityAuthentication != null) {
            environment.put(Context.SECURITY_AUTHENTICATION, jndiSettings.jndiSecurityAuthentication);
        }
        if (jndiSettings.jndiSecurityProtocol != null) {
            environment.put(Context.SECURITY_PROTOCOL, jndiSettings.jndiSecurityProtocol);
        }
        if (jndiSettings.jndiAuthoritative != null) {
            environment.put(Context.AUTHORITATIVE, jndiSettings.jndiAuthoritative);
        }
        if (jndiSettings.jndiDNSURL != null) {
            environment.put(Context.DNS_URL, jndiSettings.jndiDNSURL);
        }
        if (jndiSettings.jndiReferral != null) {
            environment.put(Context.REFERRAL, jndiSettings.jndiReferral);
        }
        // Extras are added last, so an extra entry with a standard key replaces the value set
        // above.
        for (Map.Entry<String, String> extraSetting : jndiSettings.jndiExtraSettings.entrySet()) {
        	if (isBooleanProperty(extraSetting.getKey())) {
        		// Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1"
        		// and null all become false.
        		environment.put(extraSetting.getKey(), Boolean.parseBoolean(extraSetting.getValue()));
        	} else if (isIntegerProperty(extraSetting.getKey())) {
        		// A non-numeric value such as "high" throws NumberFormatException, which is not a
        		// NamingException and reaches the generic catch in
        		// JNDISettings.createInitialContext.
        		environment.put(extraSetting.getKey(), Integer.parseInt(extraSetting.getValue()));
        	} else {
        		environment.put(extraSetting.getKey(), extraSetting.getValue());
        	}
        }
        return new InitialContext(environment);
	}
	
	/**
	 * Key names must match exactly, including case.
	 */
	private boolean isBooleanProperty(String keyName) {
		return keyName.equals("Solace_JMS_OptimizeDirect") || keyName.equals("Solace_JMS_UseDefaultContext");
	}

	private boolean isIntegerProperty(String keyName) {
		return keyName.equals("Solace_JMS_CompressionLevel");
	}
}
