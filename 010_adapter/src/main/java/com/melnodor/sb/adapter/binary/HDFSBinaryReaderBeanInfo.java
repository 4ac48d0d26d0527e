/*
 * Builds the property list for the HDFS binary reader from the parent reader's descriptors.
 * FileName is swapped for an optional descriptor in the same slot, and a User property is inserted
 * right after it. Buffer size and configuration descriptors are appended at the end.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HDFSBinaryReaderBeanInfo extends BinaryReaderBeanInfo {
	public static final String DEFAULT_USER_PROPERTY_NAME = "defaultUser";
	

	/**
	 * Ask users for HDFS specific configuration parameters
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));
		
        // Removing and then adding at the same index keeps FileName's position: if it sat at index
        // 2, it stays at 2 and User goes to 3.
        int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "FileName");
        p.remove(fileNamePropertyIndex);
        p.add(fileNamePropertyIndex,
        		new SBPropertyDescriptor("FileName", BinaryReader.class)
		        		.displayName("File Name")
						.description("The name of the binary file to read")
						.optional());        

        // The name must match the reader's setDefaultUser and getDefaultUser accessors. That value
        // is used when no control tuple supplies a user.
        p.add(fileNamePropertyIndex+1, new SBPropertyDescriptor(DEFAULT_USER_PROPERTY_NAME, HDFSBinaryReader.class)
			        .displayName("User")
			        .description("The user to use when reading on startup")
			        .optional());

        p.add(HDFSCommon.createBufferSizePropertyDescriptor(HDFSBinaryReader.class));
        
        p.add(HDFSCommon.createConfigurationPropertyDescriptor(HDFSBinaryReader.class));         

		// The list order built above is the order returned to callers.
		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
