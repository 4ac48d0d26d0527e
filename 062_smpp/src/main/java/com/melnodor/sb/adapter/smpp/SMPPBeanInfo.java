/*
 * Describes the configurable properties of the SMPP adapter operator so the platform's property
 * editor can label, explain and group them. Each property has three constants: a property name, a
 * display name and a description. getPropertyDescriptorsChecked pairs each property name with
 * SMPP.class and attaches its display name and description. It marks every property optional,
 * masks the password field and puts five properties on an Advanced tab.
 */
package com.melnodor.sb.adapter.smpp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

import org.jsmpp.bean.Alphabet;

/**
 * Extends the platform's simple bean-info base. The descriptors it returns are built against
 * SMPP.class, not against this class.
 */
public class SMPPBeanInfo extends SBSimpleBeanInfo {
	/**
	 * The property name constant is the string passed with SMPP.class to the descriptor, so it has
	 * to stay in step with SMPP's property of that name. The display name and description are only
	 * text for the editor.
	 */
	public static final String HOST_DISPLAY_NAME = "Host";
	public static final String HOST_DESCRIPTION = "Hostname for the SMSC server to use.";
	public static final String HOST_PROPERTY_NAME = "host";
	public static final String PORT_DISPLAY_NAME = "Port";
	public static final String PORT_DESCRIPTION = "Port number for the SMSC server to use.";
	public static final String PORT_PROPERTY_NAME = "port";
	
	public static final String SYSTEM_TYPE_DISPLAY_NAME = "System Type";
	/**
	 * The 13-character limit appears only in this description; nothing in this class checks the
	 * length.
	 */
	public static final String SYSTEM_TYPE_DESCRIPTION = 
			"This parameter is used to categorize the type of ESME (External Short Message Entity) that is binding to the SMSC (max. 13 characters).";
	public static final String SYSTEM_TYPE_PROPERTY_NAME = "systemType";
	public static final String SYSTEM_ID_DISPLAY_NAME = "System ID";
	public static final String SYSTEM_ID_DESCRIPTION = "The system id (username) for connecting to SMSC server.";
	public static final String SYSTEM_ID_PROPERTY_NAME = "systemId";
	public static final String PSW_DISPLAY_NAME = "Password";
	public static final String PSW_DESCRIPTION = "The password for connecting to SMSC server.";
	public static final String PSW_PROPERTY_NAME = "password";
	public static final String CONNECT_PROPERTY_NAME = "connectOnStartup";
	public static final String CONNECT_DESCRIPTION = "Whether to connect when application starts";
	public static final String CONNECT_DISPLAY_NAME = "Connect At Startup";
	/**
	 * Uniqueness of the instance ID is asked for in the description but not checked here.
	 */
	public static final String INSTANCE_ID_PROPERTY_NAME = "instanceId";
	public static final String INSTANCE_ID_DESCRIPTION = "Each SMPP instance should have a unique ID";
	public static final String INSTANCE_ID_DISPLAY_NAME = "Instance ID";
	/**
	 * Timeout, keep-alive and retry values are in milliseconds, as their labels say.
	 */
	public static final String CONNECTION_TIMEOUT_MS_PROPERTY_NAME = "connectionTimeoutMS";
	public static final String CONNECTION_TIMEOUT_MS_DESCRIPTION = "Tiemout of connection (MS)";
	public static final String CONNECTION_TIMEOUT_MS_DISPLAY_NAME = "Connection Timeout(MS)";
	public static final String KEEP_ALIVE_INTERVAL_MS_PROPERTY_NAME = "keepAliveIntervalMS";
	public static final String KEEP_ALIVE_INTERVAL_MS_DESCRIPTION = 
			"Adapter will automatically send enquire_link commands to the SMSC. Most SMSC require "
			+ "that connected clients periodically send an enquire_link command to verify that they are "
			+ "still connected and functioning correctly. If this parameter is not specified, a default "
			+ "of 60 seconds is used";
	public static final String KEEP_ALIVE_INTERVAL_MS_DISPLAY_NAME = "Keep Alive Interval(MS)";
	public static final String RETRY_INTERVAL_MS_PROPERTY_NAME = "retryIntervalMS";
	public static final String RETRY_INTERVAL_MS_DESCRIPTION = "Interval (in ms) between re-bind attempts. Must be greater than 100.";
	public static final String RETRY_INTERVAL_MS_DISPLAY_NAME = "Retry Interval(MS)";
	public static final String MAX_NUM_OF_RETRIES_PROPERTY_NAME = "maxNumberOfRetries";
	public static final String MAX_NUM_OF_RETRIES_DESCRIPTION = "Max number of retries";
	public static final String MAX_NUM_OF_RETRIES_DISPLAY_NAME = "Max Number of Retries";
	
    /**
     * Unlike the other property names, this one starts with an upper-case letter. It is passed
     * unchanged to the enum descriptor, so a rename has to match SMPP's property exactly.
     */
    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter." +
        " Operates independently of the top-level StreamBase log level value.";
    /**
     * TX, RX and TRX are named only in the description. The descriptor built for this property is
     * a plain SBPropertyDescriptor with no choice list attached here.
     */
    public static final String BIND_TYPE_PROPERTY_NAME = "bindType";
    public static final String BIND_TYPE_DESCRIPTION = "Type of bind request to use, must be one of TX, RX or TRX (transmitter, receiver or transceiver).";
    public static final String BIND_TYPE_DISPLAY_NAME = "Bind Type";
    public static final String ADDRESS_TON_PROPERTY_NAME = "addrTon";
    public static final String ADDRESS_TON_DESCRIPTION = "Type Of Number. For specifying the type of address of an OA or DA, e.g. national or international.";
    public static final String ADDRESS_TON_DISPLAY_NAME = "Address TON";
    public static final String ADDRESS_NPI_PROPERTY_NAME = "addrNpi";
    public static final String ADDRESS_NPI_DESCRIPTION = "Defines the numeric plan indicator (NPI) to be used in the ESME originator address parameters.";
    public static final String ADDRESS_NPI_DISPLAY_NAME = "Address NPI";
    public static final String THREAD_POLL_SIZE_PROPERTY_NAME = "threadPoolSize";
    public static final String THREAD_POLL_SIZE_DESCRIPTION = "Number of threads created that are used for reconnection action.";
    public static final String THREAD_POLL_SIZE_DISPLAY_NAME = "Thread Pool Size";
    
    /**
     * Bound below to jsmpp's Alphabet enum. Bind type, TON and NPI, by contrast, use plain
     * descriptors.
     */
    public static final String CODING_SCHEMA_PARAMETER_NAME = "codingSchema";
    public static final String CODING_SCHEMA_DESCRIPTION = "Data Coding Schema";
    public static final String CODING_SCHEMA_DISPLAY_NAME = "Data Coding Schema";
	
    
    /**
     * Tab label used by the five advanced descriptors; the other twelve descriptors carry no tab
     * hint.
     */
    public static final String TAB_ADVANCED = "Advanced";
    
	/**
	 * Overrides the base class hook and builds a new array on each call. Any
	 * IntrospectionException raised while a descriptor is constructed is thrown on to the caller.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Each descriptor is built by chained calls whose result is stored as the array element.
		// The password gets a UI hint that masks its string display. The log level and coding
		// schema use JavaEnumPropertyDescriptor, with Operator.LogLevel and Alphabet as their
		// value types.
		SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] { 
				new SBPropertyDescriptor(CONNECT_PROPERTY_NAME, SMPP.class)
				.displayName(CONNECT_DISPLAY_NAME).description(CONNECT_DESCRIPTION).optional(),
				 new SBPropertyDescriptor(INSTANCE_ID_PROPERTY_NAME, SMPP.class)
			     .displayName(INSTANCE_ID_DISPLAY_NAME).description(INSTANCE_ID_DESCRIPTION).optional(),     
				 new SBPropertyDescriptor(HOST_PROPERTY_NAME, SMPP.class)
			     .displayName(HOST_DISPLAY_NAME).description(HOST_DESCRIPTION).optional(),     	
			     new SBPropertyDescriptor(PORT_PROPERTY_NAME, SMPP.class)
			     .displayName(PORT_DISPLAY_NAME).description(PORT_DESCRIPTION).optional(),     	 
			     new SBPropertyDescriptor(SYSTEM_ID_PROPERTY_NAME, SMPP.class)
			     .displayName(SYSTEM_ID_DISPLAY_NAME).description(SYSTEM_ID_DESCRIPTION).optional(),
			     new SBPropertyDescriptor(PSW_PROPERTY_NAME, SMPP.class)
			     .setUIHints(UIHints.create().setMaskStringDisplay(true))
			     .displayName(PSW_DISPLAY_NAME).description(PSW_DESCRIPTION).optional(),
			     new SBPropertyDescriptor(SYSTEM_TYPE_PROPERTY_NAME, SMPP.class)
			     .displayName(SYSTEM_TYPE_DISPLAY_NAME).description(SYSTEM_TYPE_DESCRIPTION).optional(),
			     new SBPropertyDescriptor(CONNECTION_TIMEOUT_MS_PROPERTY_NAME, SMPP.class)
			     .displayName(CONNECTION_TIMEOUT_MS_DISPLAY_NAME).description(CONNECTION_TIMEOUT_MS_DESCRIPTION).optional(),
			     new SBPropertyDescriptor(KEEP_ALIVE_INTERVAL_MS_PROPERTY_NAME, SMPP.class)
			     .displayName(KEEP_ALIVE_INTERVAL_MS_DISPLAY_NAME).description(KEEP_ALIVE_INTERVAL_MS_DESCRIPTION).optional(),	
			     new SBPropertyDescriptor(RETRY_INTERVAL_MS_PROPERTY_NAME, SMPP.class)
			     .displayName(RETRY_INTERVAL_MS_DISPLAY_NAME).description(RETRY_INTERVAL_MS_DESCRIPTION).optional(),		
			     new SBPropertyDescriptor(MAX_NUM_OF_RETRIES_PROPERTY_NAME, SMPP.class)
			     .displayName(MAX_NUM_OF_RETRIES_DISPLAY_NAME).description(MAX_NUM_OF_RETRIES_DESCRIPTION).optional(),     
			     new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, SMPP.class, Operator.LogLevel.class).optional()
                  .displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESC),
			     new SBPropertyDescriptor(BIND_TYPE_PROPERTY_NAME, SMPP.class)
			     .displayName(BIND_TYPE_DISPLAY_NAME).description(BIND_TYPE_DESCRIPTION).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),	
			     new SBPropertyDescriptor(ADDRESS_TON_PROPERTY_NAME, SMPP.class)
			     .displayName(ADDRESS_TON_DISPLAY_NAME).description(ADDRESS_TON_DESCRIPTION).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
			     new SBPropertyDescriptor(ADDRESS_NPI_PROPERTY_NAME, SMPP.class)
			     .displayName(ADDRESS_NPI_DISPLAY_NAME).description(ADDRESS_NPI_DESCRIPTION).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
			     new SBPropertyDescriptor(THREAD_POLL_SIZE_PROPERTY_NAME, SMPP.class)
			     .displayName(THREAD_POLL_SIZE_DISPLAY_NAME).description(THREAD_POLL_SIZE_DESCRIPTION).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
			     new JavaEnumPropertyDescriptor(CODING_SCHEMA_PARAMETER_NAME, SMPP.class, Alphabet.class).optional()
			     .displayName(CODING_SCHEMA_DISPLAY_NAME).description(CODING_SCHEMA_DESCRIPTION).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),	  
				};
		return descriptors;
	}
}
