/*
 * Builds the property list for the HDFS binary writer from the parent writer's descriptors.
 * FileName is swapped for an optional descriptor in the same slot, a User property is inserted
 * right after it, and HDFSCommon then adds the HDFS write options.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Property descriptors for the output adapter that writes
 * Tuples to an HDFS-conforming filesystem.
 * 
 */
public class HDFSBinaryWriterBeanInfo extends BinaryWriterBeanInfo {
	public static final String DEFAULT_USER_PROPERTY_NAME = "defaultUser";
	
	/**
	 * Ask users for HDFS specific configuration parameters
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));
		
        // The list supports removing and inserting by index, which the replacement below relies
        // on. User is placed at fileNamePropertyIndex+1, so it always directly follows the
        // replaced FileName.
        int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "FileName");
        p.remove(fileNamePropertyIndex);
        p.add(fileNamePropertyIndex,
        		new SBPropertyDescriptor("FileName", BinaryWriter.class)
		        		.displayName("File Name")
						.description("The name of the binary file to read")
						.optional());        
        
        // The name must match the writer's defaultUser accessors, since openFile passes that value
        // to the HDFS helper for each file it opens.
        p.add(fileNamePropertyIndex+1, new SBPropertyDescriptor(DEFAULT_USER_PROPERTY_NAME, HDFSBinaryWriter.class)
			        .displayName("User")
			        .description("The user to access the file with, if blank the currently logged in user will be used.")
			        .optional());
        
        // The helper receives the list itself, so its descriptors are added before the array is
        // made.
        HDFSCommon.addHDFSWriteOptions(p, HDFSBinaryWriter.class);
        
		return p.toArray(new SBPropertyDescriptor[0]);
	}
	
	
}
