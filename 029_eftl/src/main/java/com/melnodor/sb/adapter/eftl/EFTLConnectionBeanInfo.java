/*
 * Supplies the property descriptors for the connection adapter, reusing the base set and pointing
 * introspection at EFTLConnection. The list copy returns a new array holding the same descriptors
 * in the same order.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EFTLConnectionBeanInfo extends EFTLBeanInfo
{
    public EFTLConnectionBeanInfo()
    {
        
    }
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        return p.toArray(new SBPropertyDescriptor[0]);
    }
    
    protected Class<?> getPropertyClass()
    {
        return EFTLConnection.class;
    }
}
