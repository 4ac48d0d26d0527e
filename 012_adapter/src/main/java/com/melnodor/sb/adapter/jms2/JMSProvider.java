/*
 * Catalogs the JMS providers the adapter knows about. Each constant bundles a display name, a
 * package prefix, default JNDI and direct connection settings, the acknowledge and delivery modes
 * it offers, extra JNDI properties and search keywords. Callers read these public fields directly,
 * and findProviderWithName maps a display name back to its constant.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.adapter.jms.common.Util;

import java.util.Map;
import java.util.Set;

public enum JMSProvider
{
	/**
	 * Offers six acknowledge modes and three delivery modes, more than any other constant. Its
	 * JNDI settings also name an initial-context builder class.
	 */
	EMS("TIBCO EMS", "com.tibco.tibjms.",
			Util.buildMap(
					"provider-context-factory",
					"com.tibco.tibjms.naming.TibjmsInitialContextFactory",
					"provider-url", "tibjmsnaming://localhost:7222",
					"connection-factory-name", "ConnectionFactory", 
					"jndi-initial-context-builder",
					"com.melnodor.sb.adapter.jms2.TIBCOEMSJNDIInitialContextBuilder"),
			Util.buildMap(
					"connection-factory-class",
					"com.tibco.tibjms.TibjmsTopicConnectionFactory",
					"connection-factory-url", "localhost"),
			Util.buildMap("Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"No Acknowledge", "NO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Explicit Client Acknowledge", 
						"EXPLICIT_CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE",
					"Explicit Client Dups OK Acknowledge", 
						"EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE"),
			Util.buildMap("Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT",
					"Reliable Delivery", "RELIABLE_DELIVERY"),
			Util.<String, String>buildMap() /* jndiProperties */,
			Util.buildSet("TIBCO", "EMS", "JMS")), 
	/**
	 * Unlike EMS, IBMWSAS and SOLACE, its JNDI settings have no initial-context builder entry. It
	 * offers an individual acknowledge mode that appears only here.
	 */
	ACTIVEMQ("Apache ActiveMQ", "org.apache.activemq.",
			Util.buildMap(
					"provider-context-factory",
					"org.apache.activemq.jndi.ActiveMQInitialContextFactory",
					"provider-url", "tcp://localhost:61616",
					"connection-factory-name", "ConnectionFactory"),
			Util.buildMap(
					"connection-factory-class",
					"org.apache.activemq.ActiveMQConnectionFactory",
					"connection-factory-url", "vm://localhost"),
			Util.buildMap(
					"Auto-Acknowledge",  "AUTO_ACKNOWLEDGE",
					"Client Acknowledge",  "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge",  "DUPS_OK_ACKNOWLEDGE",
					"Individual Acknowledge", "INDIVIDUAL_ACKNOWLEDGE"),
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"),
			Util.<String, String>buildMap() /* jndiProperties */,
			Util.buildSet("Apache", "ActiveMQ", "JMS")),
    IBMWSAS("IBM WebSphere Application Server Default JMS",
			"com.ibm.websphere.", 
			Util.buildMap(
					"provider-context-factory",
					"com.ibm.websphere.naming.WsnInitialContextFactory",
					"provider-url", "iiop://localhost:2809",
					"connection-factory-name", "jms/MyConnectionFactory",
					"jndi-initial-context-builder",
					"com.melnodor.sb.adapter.jms2.WASJNDIInitialContextBuilder"),
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""),
			Util.buildMap(
					"Auto-Acknowledge",  "AUTO_ACKNOWLEDGE",
					"Client Acknowledge",  "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge",  "DUPS_OK_ACKNOWLEDGE"),
			Util.<String, String>buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"),
			Util.<String, String>buildMap() /* jndiProperties */,
			Util.buildSet("IBM", "WebSphere", "WAS", "JMS")), 
	/**
	 * The only constant whose jndiProperties map is non-empty; it carries two extra JNDI
	 * properties.
	 */
	SOLACE("Solace", "com.solacesystems.",
			Util.buildMap(
					"provider-context-factory",
					"com.solacesystems.jndi.SolJNDIInitialContextFactory",
					"provider-url", "smf://localhost:12345",
					"connection-factory-name", "MyConnectionFactory", 
					"jndi-initial-context-builder",
					"com.melnodor.sb.adapter.jms2.SolaceJNDIInitialContextBuilder"),
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""),
			Util.buildMap(
					"Auto-Acknowledge",  "AUTO_ACKNOWLEDGE",
					"Client Acknowledge",  "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge",  "DUPS_OK_ACKNOWLEDGE"),
			Util.<String, String>buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"),
			Util.<String, String>buildMap(
					"Solace_JMS_OptimizeDirect", "true",
					"Solace_JMS_VPN", "MyJmsVpn"),
			Util.buildSet("Solace", "JMS")), 
	/**
	 * Fallback entry with an empty package root, empty-valued JNDI and direct settings, the three
	 * common acknowledge modes and two delivery modes.
	 */
	OTHER("Other", "",
			Util.buildMap(
					"provider-context-factory", "",
					"provider-url", "",
					"connection-factory-name", ""),
			Util.buildMap(
					"connection-factory-class", "",
					"connection-factory-url", ""),
			Util.buildMap(
					"Auto-Acknowledge", "AUTO_ACKNOWLEDGE",
					"Client Acknowledge", "CLIENT_ACKNOWLEDGE",
					"Dups OK Acknowledge", "DUPS_OK_ACKNOWLEDGE"),
			Util.buildMap(
					"Non-Persistent", "NON_PERSISTENT",
					"Persistent", "PERSISTENT"),
			Util.<String, String>buildMap() /* jndiProperties */,
			Util.buildSet("JMS"));
    
	/**
	 * Display name that findProviderWithName matches against, so each constant's value must stay
	 * unique for lookup by name to reach it.
	 */
	public final String userReadableName;
	public final String packageRoot;
	public final Map<String, String> jndiSettings;
	public final Map<String, String> directSettings;
	/**
	 * The ack and delivery mode maps go from a readable label to a mode constant name, e.g. "Dups
	 * OK Acknowledge" to DUPS_OK_ACKNOWLEDGE.
	 */
	public final Map<String, String> ackModes;
	public final Map<String, String> deliveryModes;
	/**
	 * Filled from the constructor's jndiProperties argument, despite the shorter field name.
	 */
	public final Map<String, String> jndiProps;
	public final Set<String> keywords;
    
	/**
	 * Stores every argument as given, in the same order as the fields; the last parameter becomes
	 * keywords.
	 */
	JMSProvider(String userReadableName, String packageRoot,
			Map<String, String> jndiSettings,
			Map<String, String> directSettings, 
			Map<String, String> ackModes,
			Map<String, String> deliveryModes,
			Map<String, String> jndiProperties,
			Set<String> kw)
	{
		this.userReadableName = userReadableName;
		this.packageRoot = packageRoot;
		this.jndiSettings = jndiSettings;
		this.directSettings = directSettings;
		this.ackModes = ackModes;
		this.deliveryModes = deliveryModes;
		this.jndiProps = jndiProperties;
		this.keywords = kw;
	}
	
	/**
	 * Scans values() in declaration order and returns the first constant whose display name equals
	 * the argument exactly, case included: "Other" yields OTHER but "other" throws. A null name
	 * matches nothing, since equals(null) is false, so it also ends in the exception.
	 */
	public static JMSProvider findProviderWithName(String name)
	{
		for (JMSProvider prov : values())
			if (prov.userReadableName.equals(name))
				return prov;
		
		throw new IllegalArgumentException("No JMS provider uses the name '" 
				+ name + "'");
	}
}
