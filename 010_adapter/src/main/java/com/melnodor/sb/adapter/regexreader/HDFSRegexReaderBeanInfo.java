package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * HDFS Regex File Reader Bean Information
 * <ol>
 * <li> Replaces, in the same position, the "FileName" property of {@link RegexReader} with
 *  an optional one.
 * <li> Add the "User Name" property to allow the specification of what user will access the file.
 * <li> Add HDFS read options
 * </ol>
 * 
 */
public class HDFSRegexReaderBeanInfo extends RegexReaderBeanInfo {
    public static final String USER_FIELD_NAME_PROPERTY_NAME = "userFieldName";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));

        // FileName is removed and reinserted at the same index so the inherited property order is
        // kept. It becomes optional because the file name may come from the control port instead.
        int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "FileName");
        p.remove(fileNamePropertyIndex);
        // The user property goes right after FileName, at fileNamePropertyIndex + 1.
        p.add(fileNamePropertyIndex, new SBPropertyDescriptor("FileName", RegexReader.class)
            .displayName("File Name")
            .description("Name of file to read and parse")
            .optional());

        // Add property for user name
        p.add(fileNamePropertyIndex + 1, HDFSCommon.createUserPropertyDescriptor(HDFSRegexReader.class));

        // Finally add HDFS read options
        p.add(HDFSCommon.createBufferSizePropertyDescriptor(HDFSRegexReader.class));
        // The buffer size and configuration descriptors are appended last, after the positional
        // inserts, so they cannot shift the indexes used above.
        p.add(HDFSCommon.createConfigurationPropertyDescriptor(HDFSRegexReader.class));
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
