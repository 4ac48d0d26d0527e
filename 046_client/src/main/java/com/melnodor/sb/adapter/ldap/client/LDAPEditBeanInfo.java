/*
 * Builds the property descriptor list for the LDAP edit operator by taking the descriptors from
 * LDAPConnectedBaseBeanInfo and splicing in four optional properties bound to LDAPEdit. Each
 * property is described as enabling one port: add, modify, modify DN or delete. The public
 * constants give each property its parameter name, display name and description.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public class LDAPEditBeanInfo extends LDAPConnectedBaseBeanInfo {

	public static final String ENABLE_ADD_PARAMETER_NAME = "enableAdd";
	public static final String ENABLE_ADD_DISPLAY_NAME = "Enable Add";
	public static final String ENABLE_ADD_DESC = "If checked the add port will be enabled.";

	public static final String ENABLE_MODIFY_PARAMETER_NAME = "enableModify";
	public static final String ENABLE_MODIFY_DISPLAY_NAME = "Enable Modify";
	public static final String ENABLE_MODIFY_DESC = "If checked the modify port " +
			"will be enabled.";

	public static final String ENABLE_MODIFY_DN_PARAMETER_NAME = "enableModifyDN";
	public static final String ENABLE_MODIFY_DN_DISPLAY_NAME = "Enable Modify DN";
	public static final String ENABLE_MODIFY_DN_DESC = "If checked the modify DN port " +
			"will be enabled.";

	public static final String ENABLE_DELETE_PARAMETER_NAME = "enableDelete";
	public static final String ENABLE_DELETE_DISPLAY_NAME = "Enable Delete";
	public static final String ENABLE_DELETE_DESC = "If checked the delete port " +
			"will be enabled.";


	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
		// Copies the inherited descriptors into an ArrayList, because Arrays.asList alone gives a
		// fixed-size list that would reject the inserts below.
		ArrayList<SBPropertyDescriptor> parentDescriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		ArrayList<SBPropertyDescriptor> extraDescriptors = new ArrayList<SBPropertyDescriptor>();
		
        // Every insert goes at index 1 and pushes earlier inserts down, so the four are added in
        // reverse. The result is parent[0], enableAdd, enableModify, enableModifyDN, enableDelete,
        // then parent[1] onward. Index 1 needs the parent to return at least one descriptor, or
        // add(1, ...) throws IndexOutOfBoundsException.
        parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_DELETE_PARAMETER_NAME, LDAPEdit.class)
									.optional()
									.displayName(ENABLE_DELETE_DISPLAY_NAME)
									.description(ENABLE_DELETE_DESC));

        parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_MODIFY_DN_PARAMETER_NAME, LDAPEdit.class)
									.optional()
									.displayName(ENABLE_MODIFY_DN_DISPLAY_NAME)
									.description(ENABLE_MODIFY_DN_DESC));

        parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_MODIFY_PARAMETER_NAME, LDAPEdit.class)
									.optional()
									.displayName(ENABLE_MODIFY_DISPLAY_NAME)
									.description(ENABLE_MODIFY_DESC));

        parentDescriptors.add(1,new SBPropertyDescriptor(ENABLE_ADD_PARAMETER_NAME, LDAPEdit.class)
									.optional()
									.displayName(ENABLE_ADD_DISPLAY_NAME)
									.description(ENABLE_ADD_DESC));

        parentDescriptors.addAll(0, extraDescriptors);

        // Passing a zero-length array lets toArray allocate an SBPropertyDescriptor array of the
        // right size.
        return parentDescriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
