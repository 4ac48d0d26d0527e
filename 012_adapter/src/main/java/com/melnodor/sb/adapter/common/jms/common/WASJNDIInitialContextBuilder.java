/*
 * Builds a JNDI InitialContext for WebSphere from a JNDISettings object. The factory and URL are
 * always set, optional standard settings are added only when non-null, and the ORB init property
 * is always set. The extra settings are then copied as plain strings, with no type conversion.
 */
package com.melnodor.sb.adapter.common.jms.common;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WASJNDIInitialContextBuilder implements JNDIInitialContextBuilder {
	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>(); 
		
		// Hashtable rejects null values, so this put throws NullPointerException when the factory
		// or URL is unset.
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

		 // Always use the WebSphere SIB client ORB
		 env.put("com.ibm.CORBA.ORBInit", "com.ibm.ws.sib.client.ORB");

		 // Add all extra JNDI settings
		 for (Map.Entry<String, String> setting : jndiSettings._jndiExtraSettings.entrySet())
			 env.put(setting.getKey(), setting.getValue());

		 // The ORB entry is put before the extras loop, so an extra named "com.ibm.CORBA.ORBInit"
		 // replaces it. Any extra named like a standard key also wins.
		 return new InitialContext(env);
	}
}
