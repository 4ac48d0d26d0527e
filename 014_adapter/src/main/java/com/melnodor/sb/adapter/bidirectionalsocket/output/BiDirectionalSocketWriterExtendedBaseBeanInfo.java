/*
 * Adjusts the property list a socket writer exposes for configuration. It starts from the parent
 * bean info's descriptors, drops the two data transformer properties, marks shareDataTransformer
 * as deprecated, and appends optional Byte Order and Buffer Size properties. Subclasses choose the
 * bean class those new descriptors bind to and the tab they appear on.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.adapter.bidirectionalsocket.transform.BaseDataTransformer;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public abstract class BiDirectionalSocketWriterExtendedBaseBeanInfo extends BiDirectionalSocketWriterBeanInfo {

    
    /**
     * Supplies the bean class both added descriptors are built against; a failure building either
     * one lands in the catch below.
     */
    protected abstract Class<?> getPropertyClass();
    /**
     * Tab name placed in the UI hints of both added properties.
     */
    protected abstract String getTabName();
    
    /**
     * Extend the getPropertyDescriptorsChecked method of BiDirectionalSocketWriterBeanInfo to include 
     * additional optional properties and to exclude the data transformer properties.
     */    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        
        SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();   

        // Need the descriptors in a list to delete properties below.
        List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
        // Arrays.asList gives a fixed-size list whose remove fails, so the descriptors are copied
        // into an ArrayList that the iterator can shrink.
        List<SBPropertyDescriptor> propList = new  ArrayList<SBPropertyDescriptor>(props);
        try {

            // Remove properties we won't support...
            ListIterator<SBPropertyDescriptor> iter = propList.listIterator();
            while(iter.hasNext()){
                PropertyDescriptor pd = (PropertyDescriptor)iter.next();
                if (pd.getName().equals("DataTransformer") ||
                    pd.getName().equals("DataTransformerSettings")) {
                    // Removing through the iterator, not the list, keeps the ongoing iteration
                    // valid.
                    iter.remove();        
                }
                // A deprecated property stays in the returned array, unlike the two removed above.
                if (pd.getName().equals("shareDataTransformer")) {
                    ((SBPropertyDescriptor) pd).deprecated();
                }
            }
            
            // Add additional properties...
            propList.add( new JavaEnumPropertyDescriptor(BaseDataTransformer.BYTE_ORDER_PROPERTY_NAME, getPropertyClass(), BaseDataTransformer.ByteOrderEnum.class)
                    .optional()
                    .displayName("Byte Order")
                    .description("The byte order to use when converting data.")
                    .setUIHints(UIHints.create().setTab(getTabName())));
            propList.add(new SBPropertyDescriptor(BaseDataTransformer.BUFFER_SIZE_PROPERTY_NAME, getPropertyClass())
                    .optional()
                    .displayName("Buffer Size")
                    .description("The size in bytes of the read and write buffers.")
                    .setUIHints(UIHints.create().setTab(getTabName())));
        } catch (IntrospectionException e) {
            System.err.println("Failed to create property descriptors");
            e.printStackTrace();        
            // On an IntrospectionException from either new descriptor, the caller gets null rather
            // than a partial array.
            return null;
        }
        // The result holds the surviving parent descriptors in their original order, followed by
        // Byte Order and then Buffer Size.
        return propList.toArray(new SBPropertyDescriptor[0]);        
    }

}
