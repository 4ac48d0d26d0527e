/*
 * Builds a naming context from JNDISettings and converts selected extra properties to the value
 * types they need. The factory and URL are always added, and the other standard keys only when
 * they are non-null, because Hashtable rejects null values. The extra settings then become Boolean
 * for the listed SSL flag keys, a Vector of strings for the trusted-certificates key, and plain
 * strings for everything else. Extras are added after the standard keys, so a clash replaces the
 * standard value.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.adapter.jms.common.Util;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TIBCOEMSJNDIInitialContextBuilder implements IJNDIInitialContextBuilder {
	
	/**
	 * String.split reads this as a regular expression; a semicolon has no special meaning there,
	 * so it splits literally.
	 */
	final private static String vectorSepChar = ";";

	@Override
	public InitialContext createInitialContext(JNDISettings jndiSettings)
			throws NamingException {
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
        for (Map.Entry<String, String> extraSetting : jndiSettings.jndiExtraSettings.entrySet()) {
        	if (isBooleanProperty(extraSetting.getKey())) {
        		// Boolean.parseBoolean gives true only for "true" in any letter case; any other
        		// text, or null, becomes false.
        		environment.put(extraSetting.getKey(), Boolean.parseBoolean(extraSetting.getValue()));
        	} else if (isVectorProperty(extraSetting.getKey())) {
        		// A null value still yields an empty Vector, because vectorFromString handles
        		// null.
        		environment.put(extraSetting.getKey(), vectorFromString(extraSetting.getValue()));
        	} else {
        		// A null value for any other key makes Hashtable.put throw NullPointerException.
        		environment.put(extraSetting.getKey(), extraSetting.getValue());
        	}
        }
        return new InitialContext(environment);
	}
	
	private boolean isBooleanProperty(String keyName) {
		return keyName.equals("com.tibco.tibjms.naming.ssl_enable_verify_host") ||
				keyName.equals("com.tibco.tibjms.naming.ssl_enable_verify_hostname") ||
				keyName.equals("com.tibco.tibjms.naming.ssl_trace") ||
				keyName.equals("com.tibco.tibjms.naming.ssl_debug_trace") ||
				keyName.equals("com.tibco.tibjms.naming.ssl_auth_only");
	}

	private boolean isVectorProperty(String keyName) {
		return keyName.equals("com.tibco.tibjms.naming.ssl_trusted_certs");
	}
	
	/**
	 * Example: "a.pem;b.pem;" gives [a.pem, b.pem], because String.split drops trailing empty
	 * strings.
	 */
	private Vector<?> vectorFromString(String values) {
		Vector<String> vec = new Vector<String>();
		if (values == null) {
			return vec;
		}

		String[] vals = values.split(vectorSepChar);
		for (String val : vals) {
			// Entries that Util.isWhitespaceOrEmpty accepts are dropped, and the rest are added
			// exactly as split, without trimming.
			if (val != null && ! Util.isWhitespaceOrEmpty(val)) {
				vec.add(val);
			}
		}
		return vec;
	}
}
