/*
 * Supplies the property descriptors for the BLOB socket writer: it takes the descriptor list from
 * the writer extended-base bean info, adds a BlobFieldName descriptor on the BLOB tab and returns
 * the combined array.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object that contains the UI settings for the BLOB socket writer class
 */
public class BiDirectionalBLOBSocketWriterBeanInfo extends BiDirectionalSocketWriterExtendedBaseBeanInfo {

	@Override
	protected String getTabName()
	{
		return "BLOB";
	}
	
	@Override
	protected Class<?> getPropertyClass()
	{
		return BiDirectionalBLOBSocketWriter.class;
	}
	
	/**
	 * Initialzie property descriptors specific to this class.  
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
	
		SBPropertyDescriptor[] pds = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(pds);
		// Arrays.asList returns a fixed-size view, so copying it into an ArrayList is what allows
		// the add below.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		try
		{		
			propList.add(new SBPropertyDescriptor("BlobFieldName", BiDirectionalBLOBSocketWriter.class)
	  			 	 .optional()
	  			     .displayName("BLOB Field")
	  			     .description("The name of the BLOB field to output.")
	  			     .setUIHints(UIHints.create().setTab(getTabName())));
		}
		catch(IntrospectionException e)
		{
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// On failure the stack trace is printed to standard error and null is returned instead
			// of a partial array.
			return null;
		}
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
	
}
