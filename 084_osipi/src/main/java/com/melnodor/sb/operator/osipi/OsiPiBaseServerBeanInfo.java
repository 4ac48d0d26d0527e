/*
 * Extends the PI property list with the authentication mode, offered as a choice among the
 * PIAuthenticationMode values. The base descriptors are copied first, so the mode comes after the
 * log level, and it is placed on the Server tab by the same name the base uses.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parameter support for PI operators that connect to a Pi Server
 *
 *
 */
public abstract class OsiPiBaseServerBeanInfo extends OsiPiBaseBeanInfo {

	public static final String PI_AUTH_MODE_PROPERTY_NAME = "piAuthenticationMode";
	public static final String PI_AUTH_MODE_PROPERTY_DISPLAY_NAME = "PI Authentication Mode";
	public static final String PI_AUTH_MODE_PROPERTY_DESCRIPTION = "The PI Authentication mode to use when connecting to a PI Data Archive";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		final List<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>(
				Arrays.asList(super.getPropertyDescriptorsChecked()));

		// The tab text must stay equal to the base tab name for the mode to appear beside the
		// other connection properties.
		descriptors.add(new JavaEnumPropertyDescriptor(PI_AUTH_MODE_PROPERTY_NAME, getBeanInfoClass(),
				OsiPiBaseServer.PIAuthenticationMode.class).displayName(PI_AUTH_MODE_PROPERTY_DISPLAY_NAME)
						.description(PI_AUTH_MODE_PROPERTY_DESCRIPTION)
						.setUIHints(UIHints.create().setTab("Server")).optional());
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
