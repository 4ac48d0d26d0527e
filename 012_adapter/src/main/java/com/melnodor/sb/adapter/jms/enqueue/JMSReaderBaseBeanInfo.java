/*
 * Describes the reader's configurable properties for the tooling and hands them over as one array.
 * Each descriptor binds a property name to the matching getter and setter on JMSReaderBase. A
 * display name and description are attached, and optional marks whether a value must be given.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class JMSReaderBaseBeanInfo extends SBSimpleBeanInfo
{

   /**
    * These strings must match the JMSReaderBase accessor names, such as getConfigFile and
    * setConfigFile, and the lowercase logLevel matches getLogLevel and setLogLevel.
    */
   public final static String CONFIG_FILE_PROPERTY_NAME = "ConfigFile";
   public final static String LOGON_AT_STARTUP_PROPERTY_NAME = "LogonAtStartup";
   public final static String USE_COMMAND_INPUT_PORT_PROPERTY_NAME = "UseCommandInputPort";
   public final static String USE_STATUS_OUTPUT_PORT_PROPERTY_NAME = "UseStatusOutputPort";
   public final static String SCHEMA_PROPERTY_NAME = "Schema";
   public final static String LOG_LEVEL_PROPERTY_NAME = "logLevel";
   public final static String LOG_FULL_CALLSTACKS_PROPERTY_NAME = "LogFullCallstacks";

    /**
     * Builds the property descriptors for the adapter.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // The order of insertion is the order of the returned descriptors.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        // Not optional; typecheck also rejects a null or empty file name.
        p.add(new ResourceFilePropertyDescriptor(CONFIG_FILE_PROPERTY_NAME, JMSReaderBase.class).displayName("Configuration File").
                        description("The name of the adapter configuration file"));
        // Supplied by the superclass and placed second.
        p.add( createCaptureTransformStrategyDescriptor());
        // Defaults to true in JMSReaderBase when left unset.
        p.add(new SBPropertyDescriptor(LOGON_AT_STARTUP_PROPERTY_NAME, JMSReaderBase.class).displayName("Log On When Application Starts").
                        description("If checked, the adapter will immediately attempt to log on to the configured JMS servers when the application starts.").optional());
        p.add(new SBPropertyDescriptor(USE_COMMAND_INPUT_PORT_PROPERTY_NAME, JMSReaderBase.class).displayName("Add Command Input Port").
              description("Add an input port to trigger server connections/disconnections, etc.").optional());
        p.add(new SBPropertyDescriptor(USE_STATUS_OUTPUT_PORT_PROPERTY_NAME, JMSReaderBase.class).displayName("Add JMS Status Output Port").
                description("Add an output port to report about server connections/disconnections, etc.").optional());
        // Required; typecheck rejects a schema that is null or has no fields.
        p.add(new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, JMSReaderBase.class).displayName("Schema").
                description("The output schema to use for incoming JMS messages"));
        // Offers the Operator.LogLevel constants; JMSReaderBase defaults to INFO.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, JMSReaderBase.class, Operator.LogLevel.class).displayName("Log Level").
                description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.").optional());
        p.add(new SBPropertyDescriptor(LOG_FULL_CALLSTACKS_PROPERTY_NAME, JMSReaderBase.class).displayName("Log Full Callstacks").
                description("If checked, the adapter will log to the console full callstack information when an error occurs regardless of log level.").optional());
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
