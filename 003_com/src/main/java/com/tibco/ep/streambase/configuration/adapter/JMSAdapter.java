/*
 * Describes a JMS adapter's startup-only configuration: the server map (the only mandatory field),
 * field, header and property maps, timestamp formats and message defaults. Fields start with the
 * initializers shown when the configuration gives no value. runtimeValidate hands validation to
 * each configured JMSServer in turn.
 */
package com.tibco.ep.streambase.configuration.adapter;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

public final class JMSAdapter
	extends StartupOnlyProcessedConfiguration
{
	String adapterClassName;
	@Configuration.Mandatory
	Map<JMSServer> jmsServers;
	Map<Map<String>> fieldMaps;
	Map<Map<String>> jmsHeaderFieldMaps;
	Map<Map<String>> jmsPropertyMaps;
	Map<String> timeStampFormats;
	JMSServerDefaults jmsServerDefaults;
	String defaultFieldMap;
	String defaultJMSHeaderFieldMap;
	String defaultJMSPropertyMap;
	String defaultTimeStampFormat;
	String defaultDeliveryTimeField;
	String defaultMessageToTupleConverterClassName;
	String defaultTupleToMessageConverterClassName;
	String defaultMessageToTupleConverterCustomSettings;

	public enum DeliveryMode
	{
		/**
		 * Each constant's value string is the same as its own name.
		 */
		PERSISTENT("PERSISTENT"),
		NON_PERSISTENT("NON_PERSISTENT"),
		RELIABLE_DELIVERY("RELIABLE_DELIVERY");

		private final String value;

		DeliveryMode(String v)
		{
			value = v;
		}

		public String getValue()
		{
			return value;
		}
	}
	/**
	 * Initial delivery mode before any configured value is applied.
	 */
	DeliveryMode defaultDeliveryMode = DeliveryMode.NON_PERSISTENT;

	/**
	 * Starts at zero milliseconds.
	 */
	int defaultTimeToLiveMilliseconds = 0;

	/**
	 * Starts at priority 4.
	 */
	int defaultPriority = 4;

	boolean defaultDisableMessageID = false;

	boolean defaultDisableMessageTimeStamp = false;

	public enum AcknowledgeMode
	{
		/**
		 * These value strings also match the constant names exactly.
		 */
		AUTO_ACKNOWLEDGE("AUTO_ACKNOWLEDGE"),
		CLIENT_ACKNOWLEDGE("CLIENT_ACKNOWLEDGE"),
		DUPS_OK_ACKNOWLEDGE("DUPS_OK_ACKNOWLEDGE"),
		INDIVIDUAL_ACKNOWLEDGE("INDIVIDUAL_ACKNOWLEDGE"),
		NO_ACKNOWLEDGE("NO_ACKNOWLEDGE"),
		EXPLICIT_CLIENT_ACKNOWLEDGE("EXPLICIT_CLIENT_ACKNOWLEDGE"),
		EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE("EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE");

		private final String value;

		AcknowledgeMode(String v)
		{
			value = v;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Validates each configured JMS server at runtime.
	 */
	void runtimeValidate()
		throws ConfigurationException
	{
		// An absent server map means there is nothing to validate, so the method returns without
		// error.
		if ( jmsServers != null ) {
			// Entries come back typed as Object and are cast to JMSServer, so a value of any other
			// type throws ClassCastException. The first server that fails validation stops the
			// loop with its ConfigurationException.
			for( java.util.Map.Entry<String, Object> ent : jmsServers.entrySet() ) {
				((JMSServer)ent.getValue()).runtimeValidate();
			}
		}
	}
}
