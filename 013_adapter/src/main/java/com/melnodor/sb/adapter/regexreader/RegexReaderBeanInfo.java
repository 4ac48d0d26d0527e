/*
 * Builds the Properties View description of the RegexReader operator by returning a single array
 * of property descriptors, one for each editable setting. Each descriptor pairs a property name
 * constant with the RegexReader or RegexReaderCommon class, and adds a display name, a description
 * and, where the setting may be left empty, an optional marker. The name constants are public so
 * that operator code can name the property it is reporting on. RegexReader.typecheckFile, for
 * example, tags its missing-file error with FILE_NAME_PROPERTY_NAME.
 */
package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * TIBCO StreamBase Regular Expression File Reader BeanInfo. Defines the Properties View fields
 * and how they can be edited.
 */
public class RegexReaderBeanInfo extends SBSimpleBeanInfo {
	
	public static final String FILE_NAME_PROPERTY_NAME = "FileName";
	public static final String READ_AS_RESOURCE_PROPERTY_NAME = "readAsResource";
    public static final String FORMAT_PROPERTY_NAME = "Format";
    /**
     * RegexReader.typecheck reports a negative Period or Repeat using the literals "Period" and
     * "Repeat" rather than these constants. Renaming either constant means updating those literals
     * as well, or errors will point at a different name.
     */
    public static final String PERIOD_PROPERTY_NAME = "Period";
    public static final String REPEAT_PROPERTY_NAME = "Repeat";
    public static final String DROP_MISMATCHES_PROPERTY_NAME = "DropMismatches";
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "TimestampFormat";
    public static final String SCHEMA_PROPERTY_NAME = "Schema";
    /**
     * StartControlPort sets the input port count to 1 instead of 0. It also makes run() take file
     * names from the control queue instead of reading the File Name once.
     */
    public static final String START_CONTROL_PORT_PROPERTY_NAME = "StartControlPort";
    public static final String START_EVENT_PORT_PROPERTY_NAME = "StartEventPort";
    /**
     * MapControlPort matters only when both StartControlPort and StartEventPort are on, as
     * shouldEnableMapControlPort reports. In that case createEventOutputSchema adds a ControlInfo
     * tuple field typed from the control input schema.
     */
    public static final String MAP_CONTROL_PORT_PROPERTY_NAME = "MapControlPort";

    /** The name of the property that specifies log level of the adapter */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    
    /**
     * Define the Properties View properties.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // File Name is optional here because typecheck accepts an empty name when the control port
        // is started and only rejects a null name. Format and Schema carry no optional marker. The
        // two charset descriptors are bound to RegexReaderCommon, not RegexReader, and are built
        // by helpers whose first argument is null.
        return new SBPropertyDescriptor[] {
            new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME, RegexReader.class).optional()
                .displayName("File Name")
                .description("Name of file to read and parse") ,

           new SBPropertyDescriptor(READ_AS_RESOURCE_PROPERTY_NAME, RegexReader.class)
               .displayName("Read As Resource")
               .description("If enabled and the path given is not absolute then the file will be resolved as a resource file")
               .optional(),

           createUseDefaultCharsetPropertyDesc(null, RegexReaderCommon.class),
           createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the input file",
                   RegexReaderCommon.class),
           
            new SBPropertyDescriptor(FORMAT_PROPERTY_NAME, RegexReader.class)
                    .displayName("Format")
                    .description("Regular expression used to parse file"),

            new SBPropertyDescriptor(PERIOD_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Period")
                    .description("Rate, in milliseconds, to read lines from file"),
    
            new SBPropertyDescriptor(REPEAT_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Repeat")
                    .description("Number of times to read file"),
    
            new SBPropertyDescriptor(DROP_MISMATCHES_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Drop Mismatches")
                    .description("If true, non-matching records are ignored"),
    
            new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Timestamp Format")
                    .description("Format used to parse timestamp fields"),
    
            new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, RegexReader.class)
                    .displayName("Schema")
                    .description("Schema to output"),

            new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Start Control Port")
                    .description("Whether to have a control input port that (re-)reads the file when a tuple is received on that port"),

            new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Start Event Port")
                    .description("Whether to have a event port that emits an informational tuple each time a file is opened or closed"),
            
            new SBPropertyDescriptor(MAP_CONTROL_PORT_PROPERTY_NAME, RegexReader.class).optional()
                    .displayName("Map Control Port to Event Port")
                    .description("Whether to pass Control Port field values to the Event Port"),
                    
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, RegexReader.class, Operator.LogLevel.class).optional()
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of"
                            + " the top-level StreamBase log level value."),
        }; 
    }
}
