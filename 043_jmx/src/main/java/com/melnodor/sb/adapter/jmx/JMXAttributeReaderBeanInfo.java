/*
 * Describes the attribute reader's configurable parameters: one optional controlAdapter property,
 * bound to JMXAttributeReader's getter and setter, followed by the descriptors inherited from the
 * base bean info.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The BeanInfo class for JMX Attribute Reader adapter represents metadata about the adapter. It has
 * to be in the same Java package as the adapter class.
 */
public class JMXAttributeReaderBeanInfo extends JMXBaseBeanInfo {
	public static final String CONTROL_ADAPTER_PARAMETER_NAME = "controlAdapter";
	public static final String CONTROL_ADAPTER_DISPLAY_NAME = "Control Adapter";
	/**
	 * The dotted-name rule described here matches getControlAdapterFullPath, which treats any name
	 * containing "." as a full path.
	 */
	public static final String CONTROL_ADAPTER_DESC = "The name of the default control adapter to use. If the control adapter "
			+ "is in same sbapp file the value can be just the connection adapter name. If the control adapter is located "
			+ "in a different sbapp this must be the fully qualified name of the control adapter.";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {

				new SBPropertyDescriptor(CONTROL_ADAPTER_PARAMETER_NAME, JMXAttributeReader.class).optional()
						.displayName(CONTROL_ADAPTER_DISPLAY_NAME).description(CONTROL_ADAPTER_DESC).optional() };

		// Copied into an ArrayList because Arrays.asList is fixed-size; the adapter's own
		// descriptor comes first, followed by the inherited ones.
		ArrayList<SBPropertyDescriptor> pDescriptors = new ArrayList<>(Arrays.asList(p));
		Collections.addAll(pDescriptors, super.getPropertyDescriptorsChecked());

		return pDescriptors.toArray(new SBPropertyDescriptor[0]);

	}
}
