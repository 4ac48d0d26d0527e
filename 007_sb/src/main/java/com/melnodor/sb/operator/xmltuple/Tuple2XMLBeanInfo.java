/*
 * Describes the configurable properties of the Tuple2XML operator to the JavaBeans introspection
 * framework through an SBSimpleBeanInfo subclass. The property-name constants feed a single method
 * that builds one descriptor per setting, each bound by name to Tuple2XML and given a display
 * label and help text. The INDENT prefix nests dependent settings under the switch that enables
 * them. A log-level descriptor is tied to an enum type.
 */
package com.melnodor.sb.operator.xmltuple;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Declares no state of its own, so every call to the descriptor method builds a fresh array from
 * the static constants below.
 */
public class Tuple2XMLBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each string is the bean property name a descriptor binds to Tuple2XML, so renaming one here
	 * without a matching accessor change on that class makes introspection fail rather than
	 * silently drop the setting.
	 */
	public static final String XSLT_FILENAME_PROPERTY_NAME = "xsltFilename";
	public static final String ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME = "ElementValueFieldName";
	public static final String ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME = "AttributeValuesSupported";
	public static final String ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME = "AttributeValuesFieldName";
	/**
	 * Display names for the two attribute settings are held as constants, unlike the others, and
	 * are joined with INDENT inside the method to form the labels shown.
	 */
	public static final String ATTRIBUTE_VALUES_FIELD_NAME_DISPLAY_NAME = "Attribute Values Field Name";
	public static final String ATTRIBUTE_FIELDS_PROPERTY_NAME = "AttributeFields";
	public static final String ATTRIBUTE_FIELDS_DISPLAY_NAME = "Attribute Fields";
	public static final String DATE_TIME_FORMAT_PROPERTY_NAME = "DateTimeFormat";
	public static final String ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME = "AssumeLocalTimeZone";
	public static final String INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME = "IncludeNullListValues";
	public static final String NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME = "NullListValueRepresentation";
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
	public static final String PASS_THROUGH_FIELDS_PROPERTY_NAME = "PassThroughFields";
	public static final String XML_INPUT_FIELD_NAME_PROPERTY_NAME = "XMLInputFieldName";
	public static final String XML_OUTPUT_FIELD_NAME_PROPERTY_NAME = "XMLOutputFieldName";
	public static final String NAMESPACE_VARIABLE_PROPERTY_NAME = "namespaceVariable";
	public static final String NAMESPACE_URI_PROPERTY_NAME= "namespaceURI";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	/**
	 * Four spaces prefixed to a display name so the label sits indented beneath the preceding
	 * option it depends on; for example, "Attribute Fields" is shown as "    Attribute Fields"
	 * under Attribute Values Supported.
	 */
	public static final String INDENT = "    ";

	/**
	 * Returns the descriptor array in the declared order, with display name, description and
	 * optional flag set through chained calls on each descriptor. Any IntrospectionException
	 * raised while a descriptor is built propagates to the caller unchanged.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Every descriptor here is marked optional. The XSLT file uses a resource-file descriptor,
		// the log level uses an enum descriptor, and the rest use the plain descriptor type.
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
		            new ResourceFilePropertyDescriptor(XSLT_FILENAME_PROPERTY_NAME, Tuple2XML.class)
					.displayName("XSLT File")
					.description("The XSLT file used to transform the completed xml after the tuple to xml conversion is complete.")
					.optional(),
					
					
			new SBPropertyDescriptor(ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Element Value Field Name")
					.description("Name of tuple fields that contain XML element values. Element value fields must be subfields of the corresponding XML element tuple field and be of non-tuple type.")
					.optional(),
			new SBPropertyDescriptor(ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Attribute Values Supported")
					.description("Write XML elements with attribute information.")
					.optional(),
			new SBPropertyDescriptor(ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME, Tuple2XML.class)
					.displayName(INDENT + ATTRIBUTE_VALUES_FIELD_NAME_DISPLAY_NAME)
					.description("Name of tuple fields that contain XML attribute values. Attribute value fields must be subfields of the corresponding XML element tuple field and be of type list<tuple<string, string>>.")
					.optional(),
			new SBPropertyDescriptor(ATTRIBUTE_FIELDS_PROPERTY_NAME, Tuple2XML.class)
					.displayName(INDENT + ATTRIBUTE_FIELDS_DISPLAY_NAME)
					.description("Comma-delimited list of fully-qualified tuple field names that should generate attributes rather than elements in the XML.")
					.optional(),
			new SBPropertyDescriptor(DATE_TIME_FORMAT_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Date/Time Format")
					.description("Format string that determines how the date/time string is parsed. Refer to java.text.SimpleDateFormat")
					.optional(),
			new SBPropertyDescriptor(ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Assume Local Time Zone")
					.description("When generating date/time strings containing no timezone specifier, assume the string represents a local time")
					.optional(),
			new SBPropertyDescriptor(INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Include Null List Values")
					.description("Include list values containing nulls in generated XML")
					.optional(),
			new SBPropertyDescriptor(NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME, Tuple2XML.class)
					.displayName("Null List Value Representation")
					.description("Representation of null list values in XML")
					.optional(),
					
				  new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, Tuple2XML.class)
				    .displayName("Enable Status Port")
					.description("If enabled the status port will be available to receive output status messages")
					.optional(),
				  new SBPropertyDescriptor(PASS_THROUGH_FIELDS_PROPERTY_NAME, Tuple2XML.class)
				    .displayName("Pass Through Fields")
					.description("If enabled the incoming fields will be passed through during conversion and only the specified XML input field will be converted.")
					.optional(),
				  new SBPropertyDescriptor(XML_INPUT_FIELD_NAME_PROPERTY_NAME, Tuple2XML.class)
				    .displayName(INDENT + "XML Input Field Name")
					.description("The field name in the incoming tuple which represents the field to convert to XML.")
					.optional(),
				  new SBPropertyDescriptor(XML_OUTPUT_FIELD_NAME_PROPERTY_NAME, Tuple2XML.class)
				    .displayName(INDENT + "XML Output Field Name")
					.description("The field name in the outgoing tuple which contains the converted XML data.")
					.optional(),
					
				  new SBPropertyDescriptor(NAMESPACE_VARIABLE_PROPERTY_NAME, Tuple2XML.class)
				    .displayName("Namespace Variable Name")
					.description("The variable name associated with the namespace, if this value is empty and a namespace is supplied then the namespace it is assumed to be the default namespace.")
					.optional(),
				  new SBPropertyDescriptor(NAMESPACE_URI_PROPERTY_NAME, Tuple2XML.class)
				    .displayName("Namespace URI")
					.description("The URI of the namespace to apply to the XML.")
					.optional(),
					
                  new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, Tuple2XML.class, Operator.LogLevel.class)
                    .displayName("Log Level")
                    .description(
                            "The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
                    .optional(),
		};
		// Returned directly, without copying or further checks, once every entry has been built.
		return p;
	}

}
