/*
 * Lists the editable properties of the JSON socket reader: the inherited descriptors followed by
 * optional "Separator" and "ProcessAsHTTP" entries. Both entries sit on the "JSON" tab and are
 * bound to the reader class from getPropertyClass. A failure while building them yields null.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiDirectionalJSONSocketReaderBeanInfo extends BiDirectionalSocketReaderExtendedBaseBeanInfo{
		
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		
		SBPropertyDescriptor propertyDescriptors[] = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(propertyDescriptors);
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
		// reject add.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		try {
			// Matches getSeparator and setSeparator on the reader, which store the text without
			// converting a hex form.
			propList.add(new SBPropertyDescriptor("Separator", getPropertyClass())
				.optional()
				.displayName("Separator Character")
				.description("The separator character used to determine the end of a JSON value.  Hex values starting with 0x are allowed such as 0x03.")
				.setUIHints(UIHints.create()
						.setTab(getTabName())));
			
			// Matches getProcessAsHTTP and setProcessAsHTTP; the reader's shouldEnableSeparator
			// returns false while this option is on.
			propList.add(new SBPropertyDescriptor("ProcessAsHTTP", getPropertyClass())
				.optional()
				.displayName("Process as HTTP request")
				.description("If enabled the system will parse the incoming HTTP headers before parsing the JSON payload.")
				.setUIHints(UIHints.create()
						.setTab(getTabName())));
			
		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// Any failure discards the inherited descriptors as well, because the whole method
			// returns null.
			return null;
		}

		return propList.toArray(new SBPropertyDescriptor[0]);
	}

	@Override
	protected Class<?> getPropertyClass() {
		return BiDirectionalJSONSocketReader.class;
	}

	@Override
	protected String getTabName() {
		return "JSON";
	}

}
