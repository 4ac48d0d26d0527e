package com.melnodor.sb.adapter.csvwriter;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * TIBCO StreamBase CSV File Writer For Apache Hadoop Distributed File System (HDFS) BeanInfo class.
 * <p/>
 * The CSV File Writer For Apache Hadoop Distributed File System (HDFS) is suitable for saving tuples to comma-separated value (CSV) format files.
 */
public class HDFSCSVWriterBeanInfo extends CSVWriterBeanInfo {

    public static final String USER_FIELD_NAME_PROPERTY_NAME = "userFieldName";

    /**
     * Returns an SBPropertyDescriptor[] object with the settings specific to the HDFS CSV File Writer adapter.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        final List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));

        // Nothing else is removed, so File Name is re-added at exactly its original position.
        final int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, FILE_NAME_PROPERTY_NAME);

        p.remove(fileNamePropertyIndex); // CSVWriter.fileName is required so remove and add it again as optional
        // File Name is re-added as optional and stays on the file creation tab.
        p.add(fileNamePropertyIndex, new SBPropertyDescriptor(FILE_NAME_PROPERTY_NAME, CSVWriter.class).setUIHints(fileCreationTab)
                .displayName("File Name").description("The name of the CSV file to read").optional());
        // The user property goes directly after File Name, on the same tab.
        p.add(fileNamePropertyIndex + 1, HDFSCommon.createUserPropertyDescriptor(HDFSCSVWriter.class).setUIHints(fileCreationTab));
        // The helper adds the buffer size, replication, block size and configuration descriptors,
        // whose values reach the setters of HDFSCSVWriter.
        HDFSCommon.addHDFSWriteOptions(p, HDFSCSVWriter.class);

        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
