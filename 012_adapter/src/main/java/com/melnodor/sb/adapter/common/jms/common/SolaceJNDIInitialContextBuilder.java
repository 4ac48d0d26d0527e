/*
 * Builds a JNDI InitialContext for Solace from a JNDISettings object. The factory class and
 * provider URL are always set, and each optional standard setting is added only when it is
 * non-null. The extra settings are then copied in. Extra values arrive as strings, and the two
 * private predicates pick out the keys whose values must be converted to Boolean or Integer first.
 */
package com.melnodor.sb.adapter.common.jms.common;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SolaceJNDIInitialContextBuilder implements JNDIInitialContextBuilder {
	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>(); 
		
		// Hashtable rejects null values, so the factory and the URL must be set, or this put
		// throws NullPointerException.
		env.put(Context.INITIAL_CONTEXT_FACTORY, jndiSettings._providerContextFactory);
		env.put(Context.PROVIDER_URL, jndiSettings._providerURL);
		
		// Optional JNDI Settings
		 if (jndiSettings._jndiSecurityPrincipal != null)
			 env.put(Context.SECURITY_PRINCIPAL, jndiSettings._jndiSecurityPrincipal);
		 if (jndiSettings._jndiSecurityCredentials != null)
			 env.put(Context.SECURITY_CREDENTIALS, jndiSettings._jndiSecurityCredentials);
		 if (jndiSettings._jndiSecurityAuthentication != null)
			 env.put(Context.SECURITY_AUTHENTICATION, jndiSettings._jndiSecurityAuthentication);
		 if (jndiSettings._jndiSecurityProtocol != null)
			 env.put(Context.SECURITY_PROTOCOL, jndiSettings._jndiSecurityProtocol);
		 if (jndiSettings._jndiAuthoritative != null)
			 env.put(Context.AUTHORITATIVE, jndiSettings._jndiAuthoritative);
		 if (jndiSettings._jndiDNSURL != null)
			 env.put(Context.DNS_URL, jndiSettings._jndiDNSURL);
		 if (jndiSettings._jndiReferral != null)
			 env.put(Context.REFERRAL, jndiSettings._jndiReferral);

		 // Add all extra JNDI settings, converted to the required native types
		 for (Map.Entry<String, String> setting : jndiSettings._jndiExtraSettings.entrySet()) {
			 // For example, "Solace_JMS_OptimizeDirect"="yes" is stored as Boolean false, because
			 // parseBoolean accepts only "true", in any case.
			 if (isBooleanProperty(setting.getKey())) {
				 env.put(setting.getKey(), Boolean.parseBoolean(setting.getValue()));
				 continue;
			 }
			 if (isIntegerProperty(setting.getKey())) {
				 // For example, "Solace_JMS_CompressionLevel"="9" becomes Integer 9, and a
				 // non-numeric value throws NumberFormatException.
				 env.put(setting.getKey(), Integer.parseInt(setting.getValue()));
				 continue;
			 }
			 // Extras are put after the standard entries, so an extra whose key matches a standard
			 // key replaces that earlier value.
			 env.put(setting.getKey(), setting.getValue());
		 }

		 return new InitialContext(env);
	}
	
	private boolean isBooleanProperty(String keyName) {
		return (keyName.equals("Solace_JMS_OptimizeDirect") || 
				 keyName.equals("Solace_JMS_UseDefaultContext"));
	}
	private boolean isIntegerProperty(String keyName) {
		return (keyName.equals("Solace_JMS_CompressionLevel"));
	}
}
