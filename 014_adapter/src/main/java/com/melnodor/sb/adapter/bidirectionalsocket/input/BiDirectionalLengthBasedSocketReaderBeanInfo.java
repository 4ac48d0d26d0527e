/*
 * Describes the configurable properties of the length-based socket reader. It takes the
 * descriptors built by the parent bean info and appends eight optional ones. They cover the data
 * field, the read-length field, the fixed and maximum lengths, and the offset, size, adjustment
 * and stripping of a length prefix. Each added descriptor names a property on the class from
 * getPropertyClass and sits on the tab from getTabName, so those two overrides decide where the
 * descriptors bind and where they show.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiDirectionalLengthBasedSocketReaderBeanInfo extends BiDirectionalSocketReaderExtendedBaseBeanInfo
{
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{

		SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();
		// Arrays.asList gives a fixed-size view whose add throws UnsupportedOperationException, so
		// it is copied into an ArrayList before the additions below.
		List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

		try
		{

			// The string is the property name looked up on getPropertyClass(); each descriptor
			// added here is marked optional and grouped on the tab named by getTabName().
			propList.add(new SBPropertyDescriptor("DataFieldName", getPropertyClass())
					.optional()
					.displayName("Data Field Name")
					.description(
							"The name of the String or Blob field in the output schema which will contain the data.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("ReadLengthFieldName", getPropertyClass())
					.optional()
					.displayName("Read Length Field Name")
					.description(
							"The name of the field in the output schema which will be used to store the number of bytes read.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("FixedLength", getPropertyClass())
					.optional()
					.displayName("Fixed Length")
					.description(
							"The integer fixed length number of bytes to read.\n"
									+ "If this value is zero or negative it will be ignored.\n"
									+ "If this value is set all other read length parameters are ignored.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("ReadMaxLength", getPropertyClass())
					.optional()
					.displayName("Read Max Length")
					.description(
							"The maximum number of bytes to read.\n"
									+ "If this value is greater than zero then if data is encountered that is large a null tuple is produced and all data is discarded.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("ReadLengthFieldOffset", getPropertyClass())
					.optional()
					.displayName("Length Field Offset")
					.description("The offset of the length field.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("LengthFieldLength", getPropertyClass())
					.optional()
					.displayName("Length Field Length")
					.description(
							"The length of the length field. 1, 2, 3, 4, or 8 bytes for the size read at the front of the data packet")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("ReadLengthAdjustment", getPropertyClass())
					.optional()
					.displayName("Length Field Adjustment")
					.description("The adjustment of the length field when reading data.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor("ReadInitialBytesToStrip", getPropertyClass())
					.optional()
					.displayName("Initial Bytes To Strip")
					.description("The number of bytes to remove from the start of the byte array.")
					.setUIHints(UIHints.create().setTab(getTabName())));
		}
		catch (IntrospectionException e)
		{
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// A failure while building any one descriptor discards all of them, the inherited ones
			// included, and returns null rather than a partial array.
			return null;
		}

		// The zero-length array only supplies the element type; toArray allocates an array sized
		// to the list.
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

	@Override
	protected Class<?> getPropertyClass()
	{
		// Binds the property names above to the length-based reader class.
		return BiDirectionalLengthBasedSocketReader.class;
	}

	@Override
	protected String getTabName()
	{
		// Tab under which every descriptor added in this class appears.
		return "Length";
	}
}
