/*
 * Describes the socket reader's configurable properties, in the order listed, with their display
 * names and help texts. Each descriptor's name selects a getter and setter pair by bean naming,
 * such as Hostname with getHostname and setHostname. Renaming a constant or an accessor therefore
 * breaks the link. The two charset descriptors point at RegexReaderCommon, where those accessors
 * are declared.
 */
package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class RegexSocketReaderBeanInfo extends SBSimpleBeanInfo {

	public static final String HOSTNAME_PROPERTY_NAME = "Hostname";
	public static final String PORT_PROPERTY_NAME = "Port";
	public static final String FORMAT_PROPERTY_NAME = "Format";
	public static final String DROP_MISMATCHES_PROPERTY_NAME  = "DropMismatches";
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME  = "TimestampFormat";
	public static final String SCHEMA_PROPERTY_NAME = "Schema";
	/**
	 * Lower-case unlike the others, yet under bean naming it still maps to getLogLevel and
	 * setLogLevel.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException 
	{
		// Port, DropMismatches, TimestampFormat and logLevel are marked optional, while Hostname,
		// Format and Schema are not. The reader's typecheck rejects an empty Hostname or Format.
		final SBPropertyDescriptor[] p = {

				new SBPropertyDescriptor(HOSTNAME_PROPERTY_NAME,
						RegexSocketReader.class).displayName("Host Name").description(
						"Host name or IP address to connect to"),

				new SBPropertyDescriptor(PORT_PROPERTY_NAME,
                        RegexSocketReader.class).optional().displayName("Port").description(
						"TCP port to connect to"),

				createUseDefaultCharsetPropertyDesc(null, RegexReaderCommon.class),
				createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the input socket", RegexReaderCommon.class),

				new SBPropertyDescriptor(FORMAT_PROPERTY_NAME,
						RegexSocketReader.class).displayName("Format").description(
						"Regular expression used to parse input records"),

				new SBPropertyDescriptor(DROP_MISMATCHES_PROPERTY_NAME,
						RegexSocketReader.class).optional().displayName("Drop Mismatches").description(
						"If true, non-matching records are ignored"),

				new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME,
						RegexSocketReader.class).optional().displayName("Timestamp Format").description(
						"Format used to parse timestamp fields"),

				new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME,
						RegexSocketReader.class).displayName("Schema").description(
						"Schema to output"),

				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, RegexSocketReader.class, Operator.LogLevel.class).optional()
						.displayName("Log Level")
						.description(
								"The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")

		};
		return p;
	}
}
