/*
 * Turns JNDISettings into the environment table for a new JNDI InitialContext. The initial context
 * factory and the provider URL are always put. Each optional security, authority, DNS and referral
 * setting is added only when non-null, and then every entry of the extra-settings map is copied
 * in.
 */
package com.melnodor.sb.adapter.jms2;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class DefaultJNDIInitialContextBuilder implements IJNDIInitialContextBuilder {

	public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException {
		Hashtable<String,String> environment = new Hashtable<>();
        // Both values must be non-null, because Hashtable.put throws NullPointerException on a
        // null value; the same reason applies to the guards on the optional settings below.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, jndiSettings.providerContextFactory);
        environment.put(Context.PROVIDER_URL, jndiSettings.providerURL);
        
        if (jndiSettings.jndiSecurityPrincipal != null) 
        	environment.put(Context.SECURITY_PRINCIPAL, jndiSettings.jndiSecurityPrincipal);
        
        if (jndiSettings.jndiSecurityCredentials != null)
        	environment.put(Context.SECURITY_CREDENTIALS, jndiSettings.jndiSecurityCredentials);
        
        if (jndiSettings.jndiSecurityAuthentication != null) 
        	environment.put(Context.SECURITY_AUTHENTICATION, jndiSettings.jndiSecurityAuthentication);
        
        if (jndiSettings.jndiSecurityProtocol != null) 
        	environment.put(Context.SECURITY_PROTOCOL, jndiSettings.jndiSecurityProtocol);

        if (jndiSettings.jndiAuthoritative != null) 
        	environment.put(Context.AUTHORITATIVE, jndiSettings.jndiAuthoritative);

        if (jndiSettings.jndiDNSURL != null) 
        	environment.put(Context.DNS_URL, jndiSettings.jndiDNSURL);

        if (jndiSettings.jndiReferral != null) 
        	environment.put(Context.REFERRAL, jndiSettings.jndiReferral);
    
        // process extra JNDI settings: copy any JNDI setting entries found in the extra settings table
        for (Map.Entry<String, String> extraSetting : jndiSettings.jndiExtraSettings.entrySet()) {
            // Extras are copied last, so an extra entry whose key equals a standard one, such as
            // Context.PROVIDER_URL, replaces the value set above. The extras map itself must be
            // non-null.
            environment.put(extraSetting.getKey(), extraSetting.getValue());
        }
        
        return new InitialContext(environment);
	}
}
