package com.tibco.ep.streambase.configuration.adapter;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Settings that apply to every JMS server of the adapter that does not give its own.
 */
public final class JMSServerDefaults extends Configuration
{
	String clientID;
	String subscriberName;
	String jndiSecurityPrincipal;
	String jndiSecurityCredentials;
	String jndiSecurityAuthentication;
	String jndiSecurityProtocol;
	String customSettings;
}
