/*
 * Inserts a product property, backed by the HotspotFXProduct enum, into the base descriptor list
 * right after fixConfigFile, or appends it when that entry is missing.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HotspotFXOutputBeanInfo extends FIXOutputBaseBeanInfo {

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException 
    {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        // The fixed-size Arrays.asList view is copied into an ArrayList so the insert below can
        // grow it.
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
                props);

        // Without a fixConfigFile entry idx stays at the list size, so the product property goes
        // last.
        int idx = propList.size();

        for (SBPropertyDescriptor pd : propList) {
            if (pd.getName().equals("fixConfigFile")) {
                idx = propList.indexOf(pd) + 1;
                break;
            }
        }

        // There is no catch here, so an IntrospectionException from building this descriptor
        // reaches the caller instead of producing null.
        propList.add(idx,
                new JavaEnumPropertyDescriptor("product",
                        HotspotFXOutput.class, HotspotFXOutput.HotspotFXProduct.class)
                        .displayName("Product")
                        .description("Hotspot FX product for which connectivity is desired.")
                        .optional());
        
        return propList.toArray(new SBPropertyDescriptor[0]);
    }
    
}
