/*
 * Describes the writer adapter's configurable properties to the host tool.
 * getPropertyDescriptorsChecked builds one descriptor per property, each tied by name to a
 * getter/setter pair on JMSWriterBase: "ConfigFile" matches getConfigFile/setConfigFile, and
 * "logLevel" matches getLogLevel/setLogLevel. Each descriptor also carries a display name, a
 * description and, for most, an optional flag. JMSWriterBeanInfo reuses this class unchanged.
 */
package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.LinkedList;
import java.util.List;

public class JMSWriterBaseBeanInfo extends SBSimpleBeanInfo
{
	////////////////////////////////////////
	// Property names
	
	/**
	 * ConfigFile
	 */
	public final static String CONFIG_FILE_PROPERTY_NAME = "ConfigFile";

    /**
	 * LogonAtStartup
	 */
	public final static String LOGON_AT_STARTUP_PROPERTY_NAME = "LogonAtStartup";

    /**
	 * UseCommandInputPort
	 */
	public final static String USE_COMMAND_INPUT_PORT_PROPERTY_NAME = "UseCommandInputPort";
	
    /**
	 * UseStatusOutputPort
	 */
    public final static String USE_STATUS_OUTPUT_PORT_PROPERTY_NAME = "UseStatusOutputPort";
    
    /**
	 * LogLevel
	 */
    public final static String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * LogFullCallstacks
     */
    public final static String LOG_FULL_CALLSTACKS_PROPERTY_NAME = "LogFullCallstacks";
    
	/**
	 * Descriptors are returned in the order they are added, so the order of the add calls below is
	 * the order the properties are listed in.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		List<PropertyDescriptor> p = new LinkedList<PropertyDescriptor>();

		// Only the configuration file is left required; JMSWriterBase.typecheck rejects an empty
		// value for it.
		p.add(new ResourceFilePropertyDescriptor(CONFIG_FILE_PROPERTY_NAME,	JMSWriterBase.class)
			.displayName("Configuration File")
			.description("The name of the adapter configuration file"));
		
		// The base class supplies this descriptor; it goes second, right after the configuration
		// file.
		p.add(createCaptureTransformStrategyDescriptor());
		
		p.add(new SBPropertyDescriptor(LOGON_AT_STARTUP_PROPERTY_NAME, JMSWriterBase.class)
		    .displayName("Log On When Application Starts")
		    .description("If checked, the adapter will immediately attempt to log on to the configured JMS servers when the application starts.")
		    .optional());
		
        p.add(new SBPropertyDescriptor (USE_COMMAND_INPUT_PORT_PROPERTY_NAME, JMSWriterBase.class)
        	.displayName("Add Command Input Port")
        	.description("Add an input port to trigger server connections/disconnections, etc.")
        	.optional());
        
        p.add(new SBPropertyDescriptor (USE_STATUS_OUTPUT_PORT_PROPERTY_NAME, JMSWriterBase.class)
        	.displayName("Add JMS Status Output Port")
        	.description("Add an output port to report about server connections/disconnections, etc.")
        	.optional());
		
		// The enum type is passed so the descriptor can offer the LogLevel constants as its
		// choices.
		p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, JMSWriterBase.class, Operator.LogLevel.class)
			.displayName("Log Level")
	        .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
			.optional());

        p.add(new SBPropertyDescriptor( LOG_FULL_CALLSTACKS_PROPERTY_NAME, JMSWriterBase.class)
	        .displayName("Log Full Callstacks")
			.description("If checked, the adapter will log to the console full callstack information when an error occurs regardless of log level.")
			.optional());

		// The list is typed as PropertyDescriptor, but toArray into an SBPropertyDescriptor array
		// throws ArrayStoreException if any element is not an SBPropertyDescriptor, so every
		// descriptor added above must be one.
		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
