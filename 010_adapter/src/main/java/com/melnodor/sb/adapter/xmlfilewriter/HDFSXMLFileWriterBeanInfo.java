package com.melnodor.sb.adapter.xmlfilewriter;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * HDFS XML File Writer Bean Information
 * <ol>
 * <li> Replaces, in the same position, the "FileName" property of {@link XMLFileWriter}
 *  with an HDFS specific one.
 * <li> Add the "User" property to allow the specification of what user will access the file.
 * <li> Add HDFS write options
 * </ol>
 * 
 */
public class HDFSXMLFileWriterBeanInfo extends XMLFileWriterBeanInfo {
    /**
     * This name must match the setUser and getUser bean property on HDFSXMLFileWriter.
     */
    public static final String USER_PROPERTY_NAME = "user";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));

        // FileName is replaced at the same index to keep the inherited order. Unlike the reader,
        // it is not marked optional. The user property is then inserted at index + 1, and the
        // write options are appended at the end.
        int fileNamePropertyIndex = AdapterUtil.findPropertyDescriptorIndexByPropertyName(p, "FileName");
        p.remove(fileNamePropertyIndex);
        p.add(fileNamePropertyIndex, new SBPropertyDescriptor("FileName", HDFSXMLFileWriter.class)
            .displayName("File Name")
            .description("Name of XML file to write"));

        // Add property for user
        p.add(fileNamePropertyIndex + 1, HDFSCommon.createUserPropertyDescriptor(USER_PROPERTY_NAME, HDFSXMLFileWriter.class));

        // Add HDFS write options
        HDFSCommon.addHDFSWriteOptions(p, HDFSXMLFileWriter.class);
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
