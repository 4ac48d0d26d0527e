/*
 * Builds the property sheet for the HDFS CSV reader from the parent reader's descriptors. The file
 * name descriptor is swapped for an optional one at the same position. The tailing properties are
 * dropped. An HDFS user descriptor goes right after the file name, and the buffer size and
 * configuration descriptors go at the end.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HDFSCSVReaderBeanInfo extends CSVReaderBeanInfo {

    public static final String USER_FIELD_NAME_PROPERTY_NAME = "userFieldName";

    @Override
    @SuppressWarnings("rawtypes")
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        final List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));

        final int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, FILE_NAME_PROPERTY_NAME);

        p.remove(fileNamePropertyIndex); // CSVReader.fileName is required so remove and add it again as optional
        // Each removal looks its index up again by name, because every earlier removal shifts the
        // positions of the entries after it.
        p.remove(AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "tailMode"));
        p.remove(AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "tailUpdateInterval"));
        p.remove(AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "ignoreExistingRecords"));
        p.add(fileNamePropertyIndex, new SBPropertyDescriptor(FILE_NAME_PROPERTY_NAME, CSVReader.class)
                .displayName("File Name").description("The name of the CSV file to read").optional());
        // This uses fileNamePropertyIndex + 1 so the user property shows directly after the
        // re-added file name.
        p.add(fileNamePropertyIndex + 1, HDFSCommon.createUserPropertyDescriptor(HDFSCSVReader.class));
        p.add(HDFSCommon.createBufferSizePropertyDescriptor(HDFSCSVReader.class));
        p.add(HDFSCommon.createConfigurationPropertyDescriptor(HDFSCSVReader.class));

        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
