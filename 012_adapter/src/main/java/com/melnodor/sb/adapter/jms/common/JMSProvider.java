package com.melnodor.sb.adapter.jms.common;

import java.util.Map;
import java.util.Set;

/**
 * Each constant bundles a display name, a package root and default tables. Arguments to buildMap
 * read as key, value pairs. Mode maps go from a user label to a mode constant name.
 * userReadableName is the lookup key in findProviderWithName, so it must be unique across
 * constants.
 */
public enum JMSProvider {
	/**
	 * EMS has the most acknowledge modes, six. It is also the only provider offering
	 * RELIABLE_DELIVERY beyond PERSISTENT and NON_PERSISTENT.
	 */
	EMS("TIBCO EMS",
			"com.tibco.tibjms.",
			// JNDI settings
			Util.buildMap(
					"provider-context-factory", "com.tibco.tibjms.naming.TibjmsInitialContextFactory",
					"provider-url", "tibjmsnaming://localhost:7222",
					"connection-factory-name", "ConnectionFactory"
					),
			// direct settings
			Util.buildMap(
					"connection-factory-class", "com.tibco.tibjms.TibjmsTopicConnectionFactory",
					"connection-factory-url", "localhost"
					),
			// acknowledge modes, including EMS extensions
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"No Acknowledge", "NO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Explicit Client Acknowledge", "EXPLICIT_CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE",
					"Explicit Client Dups OK Acknowledge", "EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE"
					),
			// delivery modes
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT",
					"Reliable Delivery", "RELIABLE_DELIVERY"
					),
			// no additional JNDI props
			Util.<String, String>buildMap(),
			// keywords commonly associated with this provider
			Util.<String>buildSet("TIBCO", "EMS", "JMS")
	),
	/**
	 * ActiveMQ adds INDIVIDUAL_ACKNOWLEDGE to the three standard JMS acknowledge modes.
	 */
	ACTIVEMQ("Apache ActiveMQ", 
			"org.apache.activemq.",
			// JNDI settings
			Util.buildMap(
					"provider-context-factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory",
					"provider-url", "tcp://localhost:61616",
					"connection-factory-name", "ConnectionFactory"
					),
			// direct settings
			Util.buildMap(
					"connection-factory-class", "org.apache.activemq.ActiveMQConnectionFactory",
					"connection-factory-url", "tcp://localhost"
					),
			// acknowledge modes, including the ActiveMQ individual acknowledge extension
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE",
					"Individual Acknowledge", "INDIVIDUAL_ACKNOWLEDGE"
			),
			// delivery modes
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"
			),
			// no additional JNDI props
			Util.<String, String>buildMap(),
			// keywords commonly associated with this provider
			Util.<String>buildSet("Apache", "ActiveMQ", "JMS")
	),
	/**
	 * Only this provider and SOLACE name a jndi-initial-context-builder class. Both have empty
	 * direct settings, so they come with JNDI defaults only.
	 */
	IBMWSAS("IBM WebSphere Application Server Default JMS", 
			"com.ibm.websphere.",
			// JNDI settings
			Util.buildMap(
					"provider-context-factory", "com.ibm.websphere.naming.WsnInitialContextFactory",
					"provider-url", "iiop://localhost:2809",
					"connection-factory-name", "jms/MyConnectionFactory",
					"jndi-initial-context-builder", "com.melnodor.sb.adapter.common.jms.common.WASJNDIInitialContextBuilder"
			),
			// direct settings
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""
			),
			// acknowledge modes
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE"
			),
			// delivery modes
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"
			),
			// no additional JNDI props
			Util.<String, String>buildMap(),
			// keywords commonly associated with this provider
			Util.<String>buildSet("IBM", "WebSphere", "WAS", "JMS")
	),
	/**
	 * The only provider with extra JNDI properties. It adds SOL_CLIENT_ACKNOWLEDGE to the standard
	 * modes.
	 */
	SOLACE("Solace", 
			"com.solacesystems.",
			// JNDI settings
			Util.buildMap(
					"provider-context-factory", "com.solacesystems.jndi.SolJNDIInitialContextFactory",
					"provider-url", "smf://localhost:12345",
					"connection-factory-name", "MyConnectionFactory",
					"jndi-initial-context-builder", "com.melnodor.sb.adapter.common.jms.common.SolaceJNDIInitialContextBuilder"
			),
			// direct settings
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""
			),
			// acknowledge modes
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE",
					"Solace Client Acknowledge", "SOL_CLIENT_ACKNOWLEDGE"
			),
			// delivery modes
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"
			),
			// additional JNDI props
			Util.buildMap(
					"Solace_JMS_OptimizeDirect", "true",
					"Solace_JMS_VPN", "MyJmsVpn"
			),
			// keywords commonly associated with this provider
			Util.<String>buildSet("Solace", "JMS")
	),
	/**
	 * OTHER has an empty package root and empty settings, and offers only the standard acknowledge
	 * and delivery modes.
	 */
	OTHER("Other",
			"",
			// JNDI settings
			Util.buildMap(
					"provider-context-factory", "",
					"provider-url", "",
					"connection-factory-name", ""
			),
			// direct settings
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""
			),
			// acknowledge modes
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE"
			),
				// delivery modes
				Util.buildMap(
						"Non-Persistent", "NON_PERSISTENT",
						"Persistent", "PERSISTENT"
			),
				// no additional JNDI props
				Util.<String, String>buildMap(),
				// keywords commonly associated with this provider
				Util.<String>buildSet("JMS")
	)
	;
	public final String userReadableName;
	public final String packageRoot;
	public final Map<String, String> jndiSettings;
	public final Map<String, String> directSettings;
	public final Map<String, String> ackModes;
	public final Map<String, String> deliveryModes;
	public final Map<String, String> jndiProps;
	public final Set<String> keywords;

	
	private JMSProvider(
			String userReadableNm,
			String pckg,
			Map<String, String> jndiSettings,
			Map<String, String> directSettings,
			Map<String, String> ackModes,
			Map<String, String> deliveryModes,
			Map<String, String> jndiProperties,
			Set<String> kw
			) {
		this.userReadableName = userReadableNm;
		this.packageRoot = pckg;
		this.jndiSettings = jndiSettings;
		this.directSettings = directSettings;
		this.ackModes = ackModes;
		this.deliveryModes = deliveryModes;
		this.jndiProps = jndiProperties;
		this.keywords = kw;
	}

	/**
	 * Find the ProviderSettings for the Provider with the given userReadableName. If none such exists, throw an Exception
	 * @param providerName
	 * @return The ProviderSettings for the Provider with the given userReadableName. 
	 * Never null. 
	 * Be sure to catch the IllegalArgumentException that is thrown if the given name matches none of the user readable names.
	 */
	public static JMSProvider findProviderWithName(String providerName) {
		// Exact, case-sensitive match on userReadableName. For example, "Apache ActiveMQ" finds
		// ACTIVEMQ, but "ActiveMQ" or "ACTIVEMQ" throws. A null name also ends in the exception.
		for (JMSProvider prov : JMSProvider.values() ) {
			if (prov.userReadableName.equals(providerName)) {
				return prov;
			}
		}
		throw new IllegalArgumentException("No JMS provider uses the name '" + providerName + "'");
	}
}
