/*
 * Describes the configurable properties of the ClusterSub operator: it takes every descriptor the
 * base bean info supplies and appends one more for the payload schema, shown under a readable
 * display name.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class ClusterSubBeanInfo extends ClusterPubSubBaseBeanInfo {

    public static final String PAYLOADSCHEMA_PROPERTY_NAME = "payloadSchema";
    public static final String PAYLOADSCHEMA_DISPLAY_NAME = "Schema for incoming tuples";

    @Override
	protected Class<?> getBeanClass() {
        return ClusterSub.class;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The inherited array is copied into an ArrayList because neither the array nor the
        // fixed-size Arrays.asList view can grow.
        ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));

        descriptors.add((new SBPropertyDescriptor(PAYLOADSCHEMA_PROPERTY_NAME, this.getBeanClass())).displayName(PAYLOADSCHEMA_DISPLAY_NAME));

        return descriptors.toArray(new SBPropertyDescriptor[descriptors.size()]);
    }
}
