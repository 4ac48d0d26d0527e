/*
 * Describes the configurable properties of the JMXMetadata operator: a single optional
 * controlAdapter property, defined against JMXMetadata, placed ahead of every descriptor that the
 * base bean info supplies.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class JMXMetadataBeanInfo extends JMXBaseBeanInfo {
    public static final String CONTROL_ADAPTER_PARAMETER_NAME = "controlAdapter";
    public static final String CONTROL_ADAPTER_DISPLAY_NAME = "Control Adapter";
    public static final String CONTROL_ADAPTER_DESC = "The name of the default control adapter to use. If the control adapter is in same sbapp file the value can be just the connection adapter name. If the control adapter is located in a different sbapp this must be the fully qualified name of the control adapter.";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        SBPropertyDescriptor[] p = {
                new SBPropertyDescriptor(CONTROL_ADAPTER_PARAMETER_NAME, JMXMetadata.class)
                        .optional().displayName(CONTROL_ADAPTER_DISPLAY_NAME)
                        .description(CONTROL_ADAPTER_DESC).optional(),
        };

        ArrayList<SBPropertyDescriptor> pDescriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(p));
        // Arrays.asList gives a fixed-size list, so the copy into an ArrayList is what lets the
        // inherited descriptors be appended without UnsupportedOperationException; they land after
        // controlAdapter.
        Collections.addAll(pDescriptors, super.getPropertyDescriptorsChecked());

        return pDescriptors.toArray(new SBPropertyDescriptor[0]);
    }
}
