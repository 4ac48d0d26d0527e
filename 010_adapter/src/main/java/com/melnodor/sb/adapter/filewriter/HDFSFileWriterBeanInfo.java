/*
 * Builds the HDFS writer's property list from the inherited file-writer descriptors. It replaces
 * the default file name and compression entries in place and inserts the serialization format and
 * user right after the file name. The HDFS write options, configuration files and output schema go
 * at the end.
 */
package com.melnodor.sb.adapter.filewriter;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.FileSerializeFormat;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HDFSFileWriterBeanInfo extends FileWriterBeanInfo
{
    public HDFSFileWriterBeanInfo() {
	super();
    }

    public static final String SERIALIZE_FORMAT_PROPERTY_NAME = "serializeFormat";
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
    public static final String SERIALIZE_OPTIONS_TAB = "Serialize Options";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        List<SBPropertyDescriptor> p = new LinkedList<>();

        p.addAll(Arrays
                .asList(super.getPropertyDescriptorsChecked()));

        // The inherited default file name entry is swapped at the same index for an optional one
        // bound to the HDFS class.
        final int fileNamePropertyIndex = AdapterUtil
                .findPropertyDescriptorIndexByPropertyName(p, "defaultFileName");
        p.remove(fileNamePropertyIndex);
        p.add(fileNamePropertyIndex, 
                new SBPropertyDescriptor("defaultFileName", HDFSFileWriter.class)
        .displayName("Default File Name")
        .description(
                "The default file name if none is provided on the control input port")
                .optional());
        // The user descriptor is inserted right after the file name.
        p.add(fileNamePropertyIndex+1, HDFSCommon
                .createUserPropertyDescriptor(HDFSFileWriter.class));

        // Also inserted at index+1, which pushes the user entry down, so the order becomes file
        // name, serialization format, user.
        p.add(fileNamePropertyIndex + 1,
                new JavaEnumPropertyDescriptor(SERIALIZE_FORMAT_PROPERTY_NAME, HDFSFileWriter.class, 
                        FileSerializeFormat.class)
        .displayName("Serialization Format")
        .description(
                "When writing this determines what serialization type is used.").optional());

        // HDFS write options and the configuration-files descriptor are added at the end of the
        // list, after every inherited entry.
        HDFSCommon.addHDFSWriteOptions(p, HDFSFileWriter.class);
        p.add(HDFSCommon.createConfigurationPropertyDescriptor(HDFSFileWriter.class));
        // The output schema gets the Serialize Options tab and a 15-line editor; leaving it empty
        // is allowed.
        p.add(new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, HDFSFileWriter.class)
        .displayName("Output Schema")
        .description(
                "The output schema to using during write.  If this value is empty the adapter will generate the output schema based on the input schema if required.")
        .setUIHints(UIHints.create().setTab(SERIALIZE_OPTIONS_TAB).setNumLines(15)).optional());
        // The index is looked up again because the inserts above have shifted positions.
        final int fileCompressionPropertyIndex = AdapterUtil
                .findPropertyDescriptorIndexByPropertyName(p, "fileCompression");
        p.remove(fileCompressionPropertyIndex);
        // The compression list becomes the writer's five choices, including Snappy.
        p.add(fileCompressionPropertyIndex,
                new EnumPropertyDescriptor("fileCompression", 
                        HDFSFileWriter.class, HDFSFileWriter.HDFSFileWriterCompression)
        .optional()
        .displayName("File Compression")
        .description("The file compression to use"));

        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
