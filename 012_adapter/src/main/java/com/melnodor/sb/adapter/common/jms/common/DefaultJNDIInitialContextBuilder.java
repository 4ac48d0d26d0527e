/*
 * Builds a JNDI InitialContext from a JNDISettings object by copying its fields into a Hashtable
 * keyed by the standard javax.naming.Context property names. It then hands that table to the
 * InitialContext constructor.
 */
package com.melnodor.sb.adapter.common.jms.common;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class DefaultJNDIInitialContextBuilder implements JNDIInitialContextBuilder {

	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings)
			throws NamingException {
		// Hashtable rejects null values, so a null provider context factory or provider URL makes
		// put throw NullPointerException. The optional settings below are guarded for the same
		// reason.
		Hashtable<String, String> environment = new Hashtable<String, String>();
		
		// Set the required parameters
		environment.put(Context.INITIAL_CONTEXT_FACTORY,jndiSettings._providerContextFactory);
		environment.put(Context.PROVIDER_URL,jndiSettings._providerURL);

		// Set optional parameters
		if (jndiSettings._jndiSecurityPrincipal != null) {
			environment.put(Context.SECURITY_PRINCIPAL,jndiSettings._jndiSecurityPrincipal);
		}
		if (jndiSettings._jndiSecurityCredentials != null) {
			environment.put(Context.SECURITY_CREDENTIALS, jndiSettings._jndiSecurityCredentials);
		}
		if (jndiSettings._jndiSecurityAuthentication != null) {
			environment.put(Context.SECURITY_AUTHENTICATION, jndiSettings._jndiSecurityAuthentication);
		}
		if (jndiSettings._jndiSecurityProtocol != null) {
			environment.put(Context.SECURITY_PROTOCOL, jndiSettings._jndiSecurityProtocol);
		}
		if (jndiSettings._jndiAuthoritative != null) {
			environment.put(Context.AUTHORITATIVE, jndiSettings._jndiAuthoritative);
		}
		if (jndiSettings._jndiDNSURL != null) {
			environment.put(Context.DNS_URL, jndiSettings._jndiDNSURL);
		}
		if (jndiSettings._jndiReferral != null) {
			environment.put(Context.REFERRAL, jndiSettings._jndiReferral);
		}
		
		// Extra settings go in last, so an entry whose key matches a standard property above
		// overwrites it.
		for (Map.Entry<String, String> extraSetting : jndiSettings._jndiExtraSettings.entrySet()) {
			environment.put(extraSetting.getKey(), extraSetting.getValue());
		}
		
		// Any NamingException from the constructor goes straight to the caller.
		return new InitialContext(environment);
	}

}
