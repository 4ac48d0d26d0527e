/*
 * Builds the Citi FX output adapter's settings from the base FIX output descriptors, inserting an
 * optional Product choice backed by CitiFXOutput.SupportedProduct right after the fixConfigFile
 * entry.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings for the CitiFX Output adapter.
 */
public class CitiFXOutputBeanInfo extends FIXOutputBaseBeanInfo {
   
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
       SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();
       List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
       ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
       // The ArrayList copy is needed because the Arrays.asList view cannot grow. idx starts at
       // the list size, so Product is appended at the end if fixConfigFile is absent.
       int idx = propList.size();
       for(SBPropertyDescriptor pd : propList){
    	   if(pd.getName().equals("fixConfigFile")){
    		   // If fixConfigFile sits at index 3, Product goes in at index 4. Breaking out before
    		   // the add keeps the list unchanged while it is being iterated.
    		   idx = propList.indexOf(pd) + 1;
    		   break;
           	}     
       }
       propList.add(idx,
               new JavaEnumPropertyDescriptor("product",CitiFXOutput.class, CitiFXOutput.SupportedProduct.class)
          .displayName("Product")
          .description("Citi FX product for which connectivity is desired.")
               .optional());
       return propList.toArray(new SBPropertyDescriptor[0]);
   }
 
}
