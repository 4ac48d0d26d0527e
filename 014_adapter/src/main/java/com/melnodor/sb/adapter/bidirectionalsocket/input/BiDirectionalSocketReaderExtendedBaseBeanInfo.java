package com.melnodor.sb.adapter.bidirectionalsocket.input;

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

/**
 * Utility functions to help with creating bean info classes for readers that have
 * extended settings that are related to the dataTransformerSetting table.
 */
public abstract class BiDirectionalSocketReaderExtendedBaseBeanInfo  extends BiDirectionalSocketReaderBeanInfo {
	
	/**
	 * Returns the name of the tab to be used for the extended properties
	 */
	abstract protected String getTabName();

	/**
	 * Returns the class that is being adapated.
	 */
	abstract protected Class<?> getPropertyClass();
	
	
	/**
	 * Overridden method from base class that removes the data transformer properties used
	 * by the base class and also adds the new extended property settings
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
	
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
		// entries are removed or added.
		SBPropertyDescriptor[] pds = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(pds);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		try
		{
	       // Remove both the DataTransformer property and the DataTransformerSettings property from the
	       // list that is generated.
		   ListIterator<SBPropertyDescriptor> iter = propList.listIterator();
		   // Removal goes through the iterator. Calling propList.remove inside this loop would
		   // throw ConcurrentModificationException.
		   while (iter.hasNext()) {
		        PropertyDescriptor pd = iter.next();
		        // These names must match those in BiDirectionalSocketReaderBeanInfo. The free-form
		        // transformer entries are replaced by the typed ByteOrder and BufferSize
		        // properties below, which read and write the same settings table.
		        if (pd.getName().equals("DataTransformer") || pd.getName().equals("DataTransformerSettings")){
		            iter.remove();
		        }
		    }
		
	      	propList.add(new JavaEnumPropertyDescriptor("ByteOrder", getPropertyClass(), 
			     BaseDataTransformer.ByteOrderEnum.class)
			 	 .optional()
			     .displayName("Byte Order")
			     .description("The byte order to use when converting data.")
			     .setUIHints(UIHints.create().setTab(getTabName())));
			
	       propList.add(new SBPropertyDescriptor("BufferSize", getPropertyClass())
	  			 	 .optional()
	  			     .displayName("Buffer Size")
	  			     .description("The size in bytes of the read and write buffers.")
	  			     .setUIHints(UIHints.create().setTab(getTabName())));
		}
		catch(IntrospectionException e)
		{
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// On failure the caller gets null rather than a partially built list.
			return null;
		}
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
