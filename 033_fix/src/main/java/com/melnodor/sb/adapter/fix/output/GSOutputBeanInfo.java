/*
 * Extends the base property list with a pricingType enum property, placed directly after
 * fixConfigFile, or at the end when that property is absent.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GSOutputBeanInfo extends FIXOutputBaseBeanInfo 
{
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException 
    {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        // Arrays.asList is fixed-size, so the descriptors are copied into an ArrayList to allow
        // the insert below.
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
                props);

        try {
            // Defaults to appending. For example, with fixConfigFile at index 3 of 10 entries, idx
            // becomes 4 and the later entries shift right.
            int idx = propList.size();

            for (PropertyDescriptor pd : propList) {
                if (pd.getName().equals("fixConfigFile")) {
                    idx = propList.indexOf(pd) + 1;
                    break;
                }
            }

            // The insert happens after the loop has broken out, so the list is not changed while
            // it is being iterated.
            propList.add(idx,
                    new EnumPropertyDescriptor("pricingType", GSOutput.class,
                            GSOutput.pricingTypes)
                            .displayName("Pricing Type")
                            .description("Goldman Sachs pricing type: request for quote or streaming.")
                            .optional());

        } catch (IntrospectionException e) {
            System.err.println("Failed to create property descriptors");
            e.printStackTrace();
            // Only a failure while building the new descriptor lands here and yields null; an
            // exception from the super call above propagates instead.
            return null;
        }
        return propList.toArray(new SBPropertyDescriptor[0]);
    }
}
