/*
 * Builds a naming context from JNDISettings by adding the standard keys, one fixed provider
 * initialisation property and the extra settings. The factory and URL are always put; the other
 * standard keys are put only when non-null, because Hashtable rejects null values.
 */
package com.melnodor.sb.adapter.jms2;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WASJNDIInitialContextBuilder implements IJNDIInitialContextBuilder {
	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException {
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
        // This fixed value goes in before the extras, so an extra setting with the same key
        // replaces it.
        environment.put("com.ibm.CORBA.ORBInit", "com.ibm.ws.sib.client.ORB");
        for (Map.Entry<String, String> extraSetting : jndiSettings.jndiExtraSettings.entrySet()) {
        	// No type conversion happens here: every extra value is passed as a String, and a null
        	// value makes Hashtable.put throw NullPointerException.
        	environment.put(extraSetting.getKey(), extraSetting.getValue());
        }
        return new InitialContext(environment);
	}
}
