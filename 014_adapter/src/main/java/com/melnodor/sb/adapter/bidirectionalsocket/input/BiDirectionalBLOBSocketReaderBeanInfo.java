/*
 * Describes the editable properties of the BLOB socket reader. It takes the descriptors from the
 * base class and appends one optional descriptor for the BLOB field name, placed on the tab named
 * by getTabName. getPropertyClass binds that descriptor to the reader class whose accessors it
 * edits.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiDirectionalBLOBSocketReaderBeanInfo extends BiDirectionalSocketReaderExtendedBaseBeanInfo{
		
	public static final String LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME = "BlobField";
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		
		SBPropertyDescriptor propertyDescriptors[] = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(propertyDescriptors);
		// Arrays.asList gives a fixed-size view, so the descriptors are copied into an ArrayList
		// before add is called.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		try {
			// The name "BlobFieldName" lines up with getBlobFieldName and setBlobFieldName on the
			// reader, which use the same key in the settings map.
			propList.add(new SBPropertyDescriptor("BlobFieldName", getPropertyClass())
				.optional()
				.displayName("BLOB Field name")
				.description("The name of the BLOB field to output.")
				.setUIHints(UIHints.create()
						.setTab(getTabName())));
		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// A failure here makes the whole result null rather than returning only the inherited
			// descriptors.
			return null;
		}

		return propList.toArray(new SBPropertyDescriptor[0]);
	}

	@Override
	protected Class<?> getPropertyClass() {
		return BiDirectionalBLOBSocketReader.class;
	}

	@Override
	protected String getTabName() {
		return "BLOB";
	}

}
