/*
 * Describes the configurable properties of the XML2Tuple operator, which reads XML into tuples, to
 * the JavaBeans introspection framework. Property-name constants and the XPath tab's label and
 * help text feed one method that builds a descriptor per setting, each bound by name to XML2Tuple.
 * Dependent settings get leading spaces in their labels. The two XPath settings carry UI hints
 * that place them on a shared tab as two-column tables.
 */
package com.melnodor.sb.operator.xmltuple;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Has no instance state; the descriptor array is rebuilt from constants on each call, so the class
 * can be instantiated freely by the introspection machinery.
 */
public class XML2TupleBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each name must match a property that XML2Tuple exposes, because the descriptor constructors
	 * bind these strings to that class. The casing differs between entries, for example
	 * "xsltFilename" against "ElementValueFieldName", and must stay as the operator's accessors
	 * expect.
	 */
	public static final String XSLT_FILENAME_PROPERTY_NAME = "xsltFilename";
	public static final String ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME = "ElementValueFieldName";
	public static final String ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME = "AttributeValuesSupported";
	public static final String ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME = "AttributeValuesFieldName";
	public static final String DATE_TIME_FORMAT_PROPERTY_NAME = "DateTimeFormat";
	public static final String ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME = "AssumeLocalTimeZone";
	public static final String INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME = "IncludeNullListValues";
	public static final String NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME = "NullListValueRepresentation";
	/**
	 * The namespace separator depends on Use Namespaces being enabled, which is why its label is
	 * indented. The descriptions state that neither setting affects XPath evaluation; XPath
	 * namespaces come from the separate prefix/URI table.
	 */
	public static final String USE_NAMESPACES_PROPERTY_NAME = "useNamespaces";
	public static final String NAMESPACE_FIELD_SEPARATOR_PROPERTY_NAME = "namespaceFieldSeparator";
	public static final String PASS_THROUGH_FIELDS_PROPERTY_NAME = "passThroughFields";
	public static final String XML_FIELD_PROPERTY_NAME = "XMLField";
	public static final String FIELD_NAME_REPLACEMENTS_PROPERTY_NAME = "fieldNameReplacements";
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	/**
	 * This name backs the last descriptor in the array, the only one here not marked optional.
	 */
	public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "OutputSchema";
	public static final String XPATH_EXPRESSIONS_PROPERTY_NAME = "xpathExpressions";
	public static final String XPATH_EXPRESSIONS_DISPLAY_NAME = "XPath Expressions";
	/**
	 * Help text joined with CRLF breaks into three lines. It notes that a string or list<string>
	 * target field must end in __XML for the matched node to be kept as XML instead of its text
	 * value.
	 */
	public static final String XPATH_EXPRESSIONS_DESCRIPTION = 
		"The XPath expressions to use when populating the tuple.\r\n" +
		"The field name allows you to map this XPath expression to a specific top level field name in the schema.\r\n" +
		"NOTE: If the field datatype is string or list<string> the field name must end in __XML for the node to be converted to XML vs the actual String";
	/**
	 * Label and description for the prefix-to-URI table. The description says prefixes must be
	 * declared here for namespaced XPath expressions to resolve.
	 */
	public static final String XPATH_NAMESPACES_PROPERTY_NAME = "xpathNamespaces";
	public static final String XPATH_NAMESPACES_DISPLAY_NAME = "XPath Namespaces";
	public static final String XPATH_NAMESPACES_DESCRIPTION = "The XPath namespaces to resolve when parsing the xml.  These values must be set in order to use namespaces with XPath operations.";
	/**
	 * Tab name shared by both XPath descriptors' UI hints, so they appear together on one tab
	 * apart from the other settings.
	 */
	public static final String TAB_XPATH = "XPath";

	/**
	 * Builds and returns the descriptors in declared order, passing on any IntrospectionException
	 * from a descriptor constructor. The XPath entries add UIHints naming a tab and table column
	 * headers before being marked optional. The output-schema entry sets only its display name and
	 * description.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// The attribute-values field name and namespace separator labels start with spaces to
		// indent them under their controlling options. The log level uses an enum descriptor tied
		// to Operator.LogLevel, and the XSLT file a resource-file descriptor.
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
		            new ResourceFilePropertyDescriptor(XSLT_FILENAME_PROPERTY_NAME, XML2Tuple.class)
					.displayName("XSLT File")
					.description("The XSLT file used to transform the incoming xml before the xml to tuple conversion.")
					.optional(),
			new SBPropertyDescriptor(ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Element Value Field Name")
					.description("Name of tuple fields that receive XML element values. Element value fields must be subfields of the corresponding XML element tuple field and be of non-tuple type.")
					.optional(),
			new SBPropertyDescriptor(ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Attribute Values Supported")
					.description("Populate attribute value fields with XML attribute information.")
					.optional(),
			new SBPropertyDescriptor(ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME, XML2Tuple.class)
					.displayName("    Attribute Values Field Name")
					.description("Name of tuple fields that receive XML attribute values. Attribute value fields must be subfields of the corresponding XML element tuple field and be of type list<tuple<string, string>>.")
					.optional(),
			new SBPropertyDescriptor(DATE_TIME_FORMAT_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Date/Time Format")
					.description("Format string that determines how the date/time string is parsed. Refer to java.text.SimpleDateFormat")
					.optional(),
			new SBPropertyDescriptor(ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Assume Local Time Zone")
					.description("When parsing date/time strings and no timezone specifier is present, assume the string represents a local time")
					.optional(),
			new SBPropertyDescriptor(INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Include Null List Values")
					.description("Include list values containing nulls in generated tuple")
					.optional(),
			new SBPropertyDescriptor(NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME, XML2Tuple.class)
					.displayName("Null List Value Representation")
					.description("Representation of null list values in XML")
					.optional(),
			new SBPropertyDescriptor(USE_NAMESPACES_PROPERTY_NAME, XML2Tuple.class)
                .displayName("Use Namespaces")
                .description("Enable namespace names when matching XML elements to schema field names.  This value is not used with XPath, please see the XPath Namespaces property")
                .optional(),
            new SBPropertyDescriptor(NAMESPACE_FIELD_SEPARATOR_PROPERTY_NAME, XML2Tuple.class)
                .displayName("   Namespace Field Separator")
                .description("The string value to join the namespace to the field when evaluating against a schema field.  This value is not used with XPath, please see the XPath Namespaces property")
                .optional(),
            new SBPropertyDescriptor(PASS_THROUGH_FIELDS_PROPERTY_NAME, XML2Tuple.class)
                .displayName("Enable Pass Through Fields")
                .description("When enabled the incoming tuples fields will be duplicated to the outgoing tuple.  If enabled you must specify which field will be used as the incoming XML.")
                .optional(),
                 
            new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, XML2Tuple.class)
                .displayName("Enable Status Port")
                .description("If enabled the status port will be available to receive output status messages")
                .optional(),
            new SBPropertyDescriptor(XML_FIELD_PROPERTY_NAME, XML2Tuple.class)
                .displayName("XML Field")
                .description("Determines which field of the incoming tuple will be used as the XML to process.")
                .optional(),
            new SBPropertyDescriptor(FIELD_NAME_REPLACEMENTS_PROPERTY_NAME, XML2Tuple.class)
                .displayName("Field Name Replacements")
                .description("A list of characters or strings replacements for each tag element that is processed.  ex. '-' to '_' would replace all dashes with underscores in XML tag element names.")
                .optional(),
                
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, XML2Tuple.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description(
                        "The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
                .optional(),
                 
            new SBPropertyDescriptor(XPATH_EXPRESSIONS_PROPERTY_NAME, XML2Tuple.class)
				.displayName(XPATH_EXPRESSIONS_DISPLAY_NAME)
				.description(XPATH_EXPRESSIONS_DESCRIPTION)
				.setUIHints(
				        UIHints.create()
				        .setTab(TAB_XPATH)
				        .setTableColumnNames(
				                new String[]{"XPath", "Map To Field Name"}
				                )
				        ).optional(),
            new SBPropertyDescriptor(XPATH_NAMESPACES_PROPERTY_NAME, XML2Tuple.class)
                .displayName(XPATH_NAMESPACES_DISPLAY_NAME)
                .description(XPATH_NAMESPACES_DESCRIPTION)
                .setUIHints(
                        UIHints.create()
                        .setTab(TAB_XPATH)
                        .setTableColumnNames(
                                new String[]{"Prefix" , "URI"}
                                )
                        ).optional(),
            new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, XML2Tuple.class)
				.displayName("XML Output Schema")
				.description("The output schema of this adapter")
		};
		// Returned as built; callers receive the same order the entries are written in above.
		return p;
	}

}
