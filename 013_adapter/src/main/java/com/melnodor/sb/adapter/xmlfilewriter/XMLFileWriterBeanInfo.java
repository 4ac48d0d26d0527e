/*
 * Describes the writer's configurable properties to the framework. getPropertyDescriptorsChecked
 * returns one descriptor for each property, each naming a property of XMLFileWriter, such as
 * FileName for getFileName and setFileName. The descriptors also carry display names and
 * descriptions.
 */
package com.melnodor.sb.adapter.xmlfilewriter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class XMLFileWriterBeanInfo extends SBSimpleBeanInfo {

	/*
	 * Variables for field choice
	 */
	protected static final String LAST_TUPLE_DATE = "lastTupleDate";
	protected static final String TUPLE_FIELD = "tupleField";
	protected static final String NO_CHANGE = "noChange";

	/*
	 * The strings the StreamBase system will use for parameter names, for
	 * the parameter overrides/definitions we create in this BeanInfo class.
	 */

	/**	StreamBase parameter name for the file name argument */
	public static final String FILE_NAME_ARG = "FileName";
	/**
	 * Each name must match an accessor pair on XMLFileWriter, for example TruncateFile with
	 * isTruncateFile and setTruncateFile. A renamed constant would no longer match the writer.
	 */
	public static final String TRUNCATE_ARG = "TruncateFile";
	public static final String MAX_FILE_SIZE_ARG = "MaxFileSize";
	public static final String BUFFER_SIZE_ARG = "BufferSize";
	public static final String BUFFER_FLUSH_TIMEOUT_ARG ="FlushInterval";
	public static final String ESCAPE_STRING_ARG = "Escape";
	/**
	 * Unlike the other names this one starts in lowercase. It pairs with getLogLevel and
	 * setLogLevel, whose values come from the Operator.LogLevel enum.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME  = "logLevel";
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
	        throws IntrospectionException {

		// File Name, the two charset entries from the SBSimpleBeanInfo helpers, and Truncate are
		// built without optional(). Every other entry is marked optional. File Name uses a
		// resource-file descriptor, and Log Level uses an enum descriptor over Operator.LogLevel.
		return new SBPropertyDescriptor[] {
				new ResourceFilePropertyDescriptor(FILE_NAME_ARG, XMLFileWriter.class)
				        .displayName("File Name")
				        .description("Name of XML file to write"),
				
				createUseDefaultCharsetPropertyDesc (null, XMLFileWriter.class),
				createCharsetPropertyDesc (
		                null,
		                "Character set encoding that should be used to write to the output XML",
		                XMLFileWriter.class
		         ),

				new SBPropertyDescriptor(TRUNCATE_ARG, XMLFileWriter.class)
						.displayName("Truncate")
						.description("If true, truncate file on startup"),

				new SBPropertyDescriptor(MAX_FILE_SIZE_ARG, XMLFileWriter.class)
						.optional()
						.displayName("Max File Size")
						.description("Maximum size, in bytes, before file is rolled"),
						
				new SBPropertyDescriptor(BUFFER_SIZE_ARG, XMLFileWriter.class)
						.optional()
						.displayName("Buffer Size")
						.description("Buffer size, or zero to disable buffering"),

				new SBPropertyDescriptor(BUFFER_FLUSH_TIMEOUT_ARG, XMLFileWriter.class)
						.optional()
						.displayName("Flush Interval")
						.description("Frequently, in milliseconds, to flush"),

				new SBPropertyDescriptor(ESCAPE_STRING_ARG, XMLFileWriter.class)
						.optional()
			            .displayName("Escape")
				        .description("If true, XML-encode tuple data"),

	            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, XMLFileWriter.class, Operator.LogLevel.class).optional()
	            .displayName("Log Level").description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
									        
		};
	}
}
