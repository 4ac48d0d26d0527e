/*
 * Builds the property descriptor list for the LDAP read operator from the descriptors of
 * LDAPConnectedBaseBeanInfo. It adds optional properties bound to LDAPRead: switches for the
 * search, get entry and compare ports, a flag for always emitting the attribute name value list,
 * and an attribute schema. The switches and flag go just after the first inherited descriptor, and
 * the schema goes at the end. The constants give each property's parameter name, display name and
 * description.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public class LDAPReadBeanInfo extends LDAPConnectedBaseBeanInfo {

	public static final String ATTRIBUTE_SCHEMA_PARAMETER_NAME = "attributeSchema";
	public static final String ATTRIBUTE_SCHEMA_DISPLAY_NAME = "Attribute Schema";
	public static final String ATTRIBUTE_SCHEMA_DESC = "If an attribute schema is set the field names of the schema " +
			"will be sent as the attribute names for each search or get entry operation " +
			"and will attempt to fill this schema from the results.";

	public static final String ALWAYS_OUTPUT_NAME_VALUE_LIST_PARAMETER_NAME = "alwaysOutputNameValueList";
	public static final String ALWAYS_OUTPUT_NAME_VALUE_LIST_DISPLAY_NAME = "Always Output Name Value List";
	public static final String ALWAYS_OUTPUT_NAME_VALUE_LIST_DESC = "If enable the attribute name value list " +
			"will always be output even if a schema is defined.";

	public static final String ENABLE_SEARCH_PARAMETER_NAME = "enableSearch";
	public static final String ENABLE_SEARCH_DISPLAY_NAME = "Enable Search";
	public static final String ENABLE_SEARCH_DESC = "If checked the search port " +
			"will be enabled.";

	public static final String ENABLE_GET_ENTRY_PARAMETER_NAME = "enableGetEntry";
	public static final String ENABLE_GET_ENTRY_DISPLAY_NAME = "Enable Get Entry";
	public static final String ENABLE_GET_ENTRY_DESC = "If checked the get entry port " +
			"will be enabled.";


	public static final String ENABLE_COMPARE_PARAMETER_NAME = "enableCompare";
	public static final String ENABLE_COMPARE_DISPLAY_NAME = "Enable Compare";
	public static final String ENABLE_COMPARE_DESC = "If checked the compare port " +
			"will be enabled.";

	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
		// Wraps the inherited descriptors in an ArrayList so the list can grow. The list from
		// Arrays.asList alone is fixed-size.
		ArrayList<SBPropertyDescriptor> parentDescriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		
		// Each add at index 1 pushes the earlier ones down, so the four appear in the reverse of
		// their code order. The result is parent[0], alwaysOutputNameValueList, enableSearch,
		// enableGetEntry, enableCompare, then parent[1] onward. An empty parent array would make
		// this first add(1, ...) throw IndexOutOfBoundsException.
		parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_COMPARE_PARAMETER_NAME, LDAPRead.class)
							.optional()
							.displayName(ENABLE_COMPARE_DISPLAY_NAME)
							.description(ENABLE_COMPARE_DESC));
		
		parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_GET_ENTRY_PARAMETER_NAME, LDAPRead.class)
									.optional()
									.displayName(ENABLE_GET_ENTRY_DISPLAY_NAME)
									.description(ENABLE_GET_ENTRY_DESC));

		parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_SEARCH_PARAMETER_NAME, LDAPRead.class)
									.optional()
									.displayName(ENABLE_SEARCH_DISPLAY_NAME)
									.description(ENABLE_SEARCH_DESC));

		parentDescriptors.add(1,new SBPropertyDescriptor(ALWAYS_OUTPUT_NAME_VALUE_LIST_PARAMETER_NAME, LDAPRead.class)
									.optional()
									.displayName(ALWAYS_OUTPUT_NAME_VALUE_LIST_DISPLAY_NAME)
									.description(ALWAYS_OUTPUT_NAME_VALUE_LIST_DESC));

		// Appended rather than inserted, so attributeSchema always comes after every inherited
		// descriptor and after the four inserted above.
		parentDescriptors.add(new SBPropertyDescriptor(ATTRIBUTE_SCHEMA_PARAMETER_NAME, LDAPRead.class)
							.optional()
							.displayName(ATTRIBUTE_SCHEMA_DISPLAY_NAME)
							.description(ATTRIBUTE_SCHEMA_DESC));
		
		// The zero-length array only sets the element type; toArray allocates an array of the
		// right length.
		return parentDescriptors.toArray(new SBPropertyDescriptor[0]);
	}

}
