/*
 * Describes the configuration properties of the FileWriter operator. The single method builds an
 * array of descriptors, each pairing a name constant with FileWriter.class and adding a display
 * label, a help text and an optional flag. Two descriptors are EnumPropertyDescriptor instances
 * that receive members of FileWriter, and one is a JavaEnumPropertyDescriptor tied to
 * Operator.LogLevel. No state is kept, and every call returns a newly built array.
 */
package com.melnodor.sb.adapter.filewriter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Bean info for FileWriter. Several constant values match those in FileReaderBeanInfo, for example
 * "defaultFileName", "enableControlPort", "enableStatusPort" and "logLevel", but each class binds
 * them to its own operator class.
 */
public class FileWriterBeanInfo extends SBSimpleBeanInfo
{
    public static final String DEFAULT_FILE_NAME_PROPERTY_NAME = "defaultFileName";
    /**
     * Its help text says a blank value makes the whole tuple be written as a string rather than
     * one string or blob field.
     */
    public static final String DATA_FIELD_PROPERTY_NAME = "dataField";
    /**
     * The value is "fileNameField" with a capital N, unlike FileReaderBeanInfo's "filenameField".
     * Its description says it only applies when enableMultipleOpenFiles is on.
     */
    public static final String FILENAME_FIELD_PROPERTY_NAME = "fileNameField";
    public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "enableControlPort";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
    public static final String WRITE_LINE_SEPARATOR_AFTER_TUPLE_PROPERTY_NAME = "writeLineSeparatorAfterTuple";
    public static final String FILE_COMPRESSION_PROPERTY_NAME = "fileCompression";
    public static final String FILE_CREATE_MODE_PROPERTY_NAME = "fileCreateMode";
    /**
     * Its help text gives the value in milliseconds.
     */
    public static final String FLUSH_INTERVAL_PROPERTY_NAME = "flushInterval";
    /**
     * The four synchronized* constants each name an on/off property for one command: flush, write,
     * close and open. The array lists them in the order open, close, flush, write, not in the
     * order they are declared here.
     */
    public static final String SYNCHRONIZED_FLUSH_PROPERTY_NAME = "synchronizedFlush";
    public static final String SYNCHRONIZED_WRITE_PROPERTY_NAME = "synchronizedWrite";
    public static final String SYNCHRONIZED_CLOSE_PROPERTY_NAME = "synchronizedClose";
    public static final String SYNCHRONIZED_OPEN_PROPERTY_NAME = "synchronizedOpen";
    /**
     * Its help text says enabling this property requires a filename on every command, which ties
     * it to fileNameField.
     */
    public static final String ENABLE_MULTIPLE_OPEN_FILES_PROPERTY_NAME = "enableMultipleOpenFiles";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Declares IntrospectionException, the java.beans exception for a property that cannot be
     * resolved on the given bean class, so a constant that no longer matches FileWriter shows up
     * when this method runs.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // The array is held in a local variable and returned unchanged at the end. Entries appear
        // in the order written, so fileCreateMode comes before fileCompression even though the
        // constants are declared the other way round. The two EnumPropertyDescriptor entries call
        // optional() first and then set the label and help text.
        SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] { 
                new SBPropertyDescriptor(DEFAULT_FILE_NAME_PROPERTY_NAME, FileWriter.class)
                            .displayName("Default File Name")
                            .description("The default file name if no name is provided on the control input port")
                            .optional(),
                new SBPropertyDescriptor(DATA_FIELD_PROPERTY_NAME, FileWriter.class)
                            .displayName("Data Field")
                            .description("The field (string or blob) from the incoming data to write to the file, leaving this blank will write the entire tuple as a string to the file.")
                            .optional(),
                new SBPropertyDescriptor(FILENAME_FIELD_PROPERTY_NAME, FileWriter.class)
                            .displayName("FileName Field")
                            .description("The field from the incoming data to use to determine which file to write data to.  This option is only valid when Enable Multiple Open Files is used.")
                            .optional(),
                new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, FileWriter.class)
                            .displayName("Enable Control Port")
                            .description("Enable a control input port for enqueuing tuples with commands to control the writer.")
                            .optional(),
                new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, FileWriter.class)
                            .displayName("Enable Status Port")
                            .description("Enable a status output port on which tuples are emitted to convey to important events within the adapter")
                            .optional(),
                new SBPropertyDescriptor(WRITE_LINE_SEPARATOR_AFTER_TUPLE_PROPERTY_NAME, FileWriter.class)
                            .displayName("Write Line Separator After Tuple")
                            .description("Write the system line separator after each incoming tuple is processed.")
                            .optional(),
                new EnumPropertyDescriptor(FILE_CREATE_MODE_PROPERTY_NAME, FileWriter.class, FileWriter.FileWriterCreateMode)
                            .optional()
                            .displayName("File Create Mode")
                            .description("The mode to use when creating/opening the file, append to the file, overwrite existing data, or fail if the file already exists."),
                new EnumPropertyDescriptor(FILE_COMPRESSION_PROPERTY_NAME, FileWriter.class, FileWriter.FileWriterCompression)
                            .optional()
                            .displayName("File Compression")
                            .description("The file compression to use"),
                new SBPropertyDescriptor(FLUSH_INTERVAL_PROPERTY_NAME, FileWriter.class)
                            .displayName("Flush Interval")
                            .description("The interval in milliseconds that forces any buffered output bytes to be written out to the underlying file.  A value of 0 means flush after each write.")
                            .optional(),
                new SBPropertyDescriptor(SYNCHRONIZED_OPEN_PROPERTY_NAME, FileWriter.class)
                            .displayName("Synchronized Open Command")
                            .description("If enabled the operator will perform the open command and wait for it to complete before continuing.")
                            .optional(),
                new SBPropertyDescriptor(SYNCHRONIZED_CLOSE_PROPERTY_NAME, FileWriter.class)
                            .displayName("Synchronized Close Command")
                            .description("If enabled the operator will perform the close command and wait for it to complete before continuing.")
                            .optional(),
                new SBPropertyDescriptor(SYNCHRONIZED_FLUSH_PROPERTY_NAME, FileWriter.class)
                            .displayName("Synchronized Flush Command")
                            .description("If enabled the operator will perform the flush command and wait for it to complete before continuing.")
                            .optional(),     
                new SBPropertyDescriptor(SYNCHRONIZED_WRITE_PROPERTY_NAME, FileWriter.class)
                            .displayName("Synchronized Write Command")
                            .description("If enabled the operator will perform the write command and wait for it to complete before continuing.")
                            .optional(),   
                new SBPropertyDescriptor(ENABLE_MULTIPLE_OPEN_FILES_PROPERTY_NAME, FileWriter.class)
                            .displayName("Enable Multiple Open Files")
                            .description("If enabled the operator will allow multiple files open at the same time.  This option requires that every command has a filename associated.")
                            .optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FileWriter.class, Operator.LogLevel.class)
                            .displayName("Log Level")
                            .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                            .optional(),
        };
        // The caller receives the array just built, 15 entries, one for each name constant in this
        // class.
        return descriptors;
    }

}
