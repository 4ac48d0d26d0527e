/*
 * Describes the length-based writer's properties to the property editor by extending the base bean
 * info's descriptors with five optional ones. They cover the data field, the fixed length, the pad
 * byte, the length field size and whether the size counts itself, all on the "Length" tab. Each
 * name matches a getter/setter pair on BiDirectionalLengthBasedSocketWriter, whose accessors
 * convert values to and from strings in its settings map.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiDirectionalLengthBasedSocketWriterBeanInfo extends
		BiDirectionalSocketWriterExtendedBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// A mutable copy is needed because the fixed-size list from Arrays.asList rejects add.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
				props);
		try {
			propList.add(new SBPropertyDescriptor(
					"DataFieldName",
					getPropertyClass())
					.optional()
					.displayName("Data Field Name")
					.description(
							"The name of the String or Blob field in the input schema which will contain the data.")
					.setUIHints(UIHints.create().setTab(getTabName())));
			// Edited as an int through getFixedLength and setFixedLength and stored as its decimal
			// string.
			propList.add(new SBPropertyDescriptor(
					"FixedLength",
					getPropertyClass())
					.optional()
					.displayName("Fixed Length")
					.description(
							"The integer fixed length number of bytes to write.\n"
									+ "If this value is 0 or negative it is ignored "
									+ "and the length of the actual data is sent at the front of the packet.\n"
									+ "If this input data is less than this value the "
									+ "pad value will be used to pad to the length, if the length if greater than only the bytes up to the fixed length will be sent.")
					.setUIHints(UIHints.create().setTab(getTabName())));
			propList.add(new SBPropertyDescriptor(
					"FixedLengthPadByte",
					getPropertyClass())
					.optional()
					.displayName("Fixed Length Pad Byte")
					.description(
							"The byte value to use when the input data value is less than the fixed length.")
					.setUIHints(UIHints.create().setTab(getTabName())));
			propList.add(new SBPropertyDescriptor(
					"LengthFieldLength",
					getPropertyClass())
					.optional()
					.displayName("Length Field Length")
					.description(
							"The length of the length field. 1, 2, 3, 4, or 8 bytes for the size written at the front of the data packet")
					.setUIHints(UIHints.create().setTab(getTabName())));
			// Read back with new Boolean, so only "true" in any letter case enables it.
			propList.add(new SBPropertyDescriptor(
					"WriteLengthIncludesLengthFieldLength",
					getPropertyClass())
					.optional()
					.displayName("Write Length Includes Length")
					.description(
							"If enabled the size value sent at the start of the packet will include the length field length.")
					.setUIHints(UIHints.create().setTab(getTabName())));
		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// A failure prints to standard error and returns null, which drops the base
			// descriptors as well.
			return null;
		}
		return propList.toArray(new SBPropertyDescriptor[propList.size()]);
	}

	@Override
	protected Class<?> getPropertyClass() {
		// Each descriptor above looks up its getter and setter on this class.
		return BiDirectionalLengthBasedSocketWriter.class;
	}

	@Override
	protected String getTabName() {
		return "Length";
	}
}
