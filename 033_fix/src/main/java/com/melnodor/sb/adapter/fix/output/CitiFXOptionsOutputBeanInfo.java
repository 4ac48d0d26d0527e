/*
 * Supplies the Citi FX Options adapter's settings, which are exactly the base FIX output
 * descriptors in their original order.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings for the CitiFX Options Output adapter.
 */
public class CitiFXOptionsOutputBeanInfo extends FIXOutputBaseBeanInfo {
   
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();
        List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
        // Arrays.asList gives a fixed-size view, so the descriptors are copied into an ArrayList.
        // Nothing is added here, so the result matches the base array.
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
        return propList.toArray(new SBPropertyDescriptor[0]);
    }
}
