/*
 * Builds the property descriptors for the HDFS file reader by taking the parent file reader's list
 * and editing it in place. It replaces the default file name entry with an optional one, places
 * the HDFS user property right after it, the user field after the filename field, and the
 * serialization format after the blob data flag. It then appends the buffer size, configuration
 * file and file schema properties at the end. Each position is looked up after the earlier edits,
 * so the steps depend on running in this order.
 */
package com.melnodor.sb.adapter.filereader;

import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.FileSerializeFormat;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * File Reader Bean Information for Hadoop's HDFS filesystem.
 *
 */
public class HDFSFileReaderBeanInfo extends FileReaderBeanInfo {

    /** The name of the user field property of the Adapter */
    public static final String USER_FIELD_NAME_PROPERTY_NAME =
            "userFieldName";
    /** The name of the serialization format property of the Adapter */
    public static final String SERIALIZE_FORMAT_PROPERTY_NAME =
            "serializeFormat";
    /** The name of the schema property of the Adapter */
    public static final String SCHEMA_PROPERTY_NAME = "schema";

    /**
     * Re-create the Property descriptors to include the user field property.
     * 
     * @see com.melnodor.sb.adapter.filereader.FileReaderBeanInfo#getPropertyDescriptorsChecked()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        List<SBPropertyDescriptor> p =
                new LinkedList<SBPropertyDescriptor>();
        // The descriptors inherited from FileReaderBeanInfo set the base order that every later
        // index lookup works against.
        p.addAll(Arrays.asList(super.getPropertyDescriptorsChecked()));

        int fileNamePropertyIndex =
                AdapterUtil.findPropertyDescriptorIndexByPropertyName(p,
                                                                      "defaultFileName");
        // Removing and then adding at the same index swaps in the optional default file name
        // without changing its place in the list.
        p.remove(fileNamePropertyIndex);
        p.add(fileNamePropertyIndex,
              new SBPropertyDescriptor("defaultFileName",
                                       FileReader.class).displayName("Default File Name")
                                                        .description("The default file name if none is provided on the control input port")
                                                        .optional());
        // The user property is placed directly after the default file name, so every entry that
        // followed moves down by one.
        p.add(fileNamePropertyIndex + 1,
              HDFSCommon.createUserPropertyDescriptor(HDFSFileReader.class));

        // This lookup runs after the two inserts above, so it returns the shifted position; for a
        // parent order [defaultFileName, filenameField, blobData], filenameField is now at index
        // 2.
        int fileNameFieldPropertyIndex =
                AdapterUtil.findPropertyDescriptorIndexByPropertyName(p,
                                                                      "filenameField");
        p.add(fileNameFieldPropertyIndex + 1,
              new SBPropertyDescriptor(USER_FIELD_NAME_PROPERTY_NAME,
                                       HDFSFileReader.class).displayName("    User Field")
                                                            .description("Determines which field of the incoming tuple will be used as the user to process.")
                                                            .optional());

        int blobDataPropertyIndex =
                AdapterUtil.findPropertyDescriptorIndexByPropertyName(p,
                                                                      "blobData");
        // Continuing that example, blobData sits at index 4 after the user field insert, so the
        // serialization format goes to index 5.
        p.add(blobDataPropertyIndex + 1,
              new JavaEnumPropertyDescriptor(SERIALIZE_FORMAT_PROPERTY_NAME,
                                             HDFSFileReader.class,
                                             FileSerializeFormat.class).displayName("Serialization Format")
                                                                       .description("When reading in binary format this is the serialization format to use.")
                                                                       .optional());

        // The remaining HDFS properties go on the end of the list, after all the inherited ones,
        // in this order: buffer size, configuration files, then the schema.
        p.add(HDFSCommon.createBufferSizePropertyDescriptor(HDFSFileReader.class));

        p.add(HDFSCommon.createConfigurationPropertyDescriptor(HDFSFileReader.class));

        p.add(new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME,
                                       HDFSFileReader.class).displayName("File Schema")
                                                            .description("The schema used when specific serialization is required.")
                                                            .optional());

        // The array keeps the list order.
        return p.toArray(new SBPropertyDescriptor[] {});
    }
}
