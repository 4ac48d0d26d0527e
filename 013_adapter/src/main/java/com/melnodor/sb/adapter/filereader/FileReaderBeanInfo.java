/*
 * Describes the configuration properties of the FileReader operator to the framework. Each
 * descriptor pairs a property name from the constants below with FileReader.class and attaches a
 * display label, a help text and an optional flag through chained calls. Two of the descriptors
 * are produced by charset helper methods that this class inherits from SBSimpleBeanInfo rather
 * than built from its own constants. The class holds no state: every call to
 * getPropertyDescriptorsChecked builds a new array from these constant names and literal strings.
 */
package com.melnodor.sb.adapter.filereader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Bean info for FileReader. The property list comes only from getPropertyDescriptorsChecked, and
 * the public name constants let other code refer to the same property strings without repeating
 * the literals.
 */
public class FileReaderBeanInfo extends SBSimpleBeanInfo
{
    /**
     * Each constant's value is the bean property name given to a descriptor's constructor together
     * with FileReader.class. The constant names are for Java code, while the string values are
     * what bind to FileReader, so changing a value changes which property is described.
     */
    public static final String DEFAULT_FILE_NAME_PROPERTY_NAME = "defaultFileName";
    public static final String READ_DEFAULT_FILE_AT_STARTUP_PROPERTY_NAME = "readDefaultFileAtStartup";
    public static final String READ_AS_RESOURCE_PROPERTY_NAME = "readAsResource";
    /**
     * The constant name mentions a folder, but its value is "filePattern", and that value is what
     * the descriptor for the "File Pattern" label receives.
     */
    public static final String FOLDER_FILE_PATTERN_PROPERTY_NAME = "filePattern";
    /**
     * This and RECURSE_SUB_FOLDERS_FIELD_PROPERTY_NAME name properties that hold the name of a
     * field in an input tuple. They sit beside the fixed filePattern and recurseSubFolders
     * properties, which their descriptions name as the fallback when the field is blank, null or
     * empty.
     */
    public static final String FILE_PATTERN_FIELD_PROPERTY_NAME = "filePatternField";
    public static final String RECURSE_SUB_FOLDERS_PROPERTY_NAME = "recurseSubFolders";
    public static final String RECURSE_SUB_FOLDERS_FIELD_PROPERTY_NAME = "recurseSubFoldersField";
    public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "enableControlPort";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
    public static final String BLOB_DATA_PROPERTY_NAME = "blobData";
    public static final String EXTRACT_COMPRESSED_BLOB_DATA_PROPERTY_NAME = "extractCompressedBlobData";
    public static final String ONE_TUPLE_PER_LINE_PROPERTY_NAME = "oneTuplePerLine";
    public static final String PRESERVE_NEW_LINES_PROPERTY_NAME = "preserveNewLines";
   
    /**
     * Its descriptor's help text ties it to preserveNewLines: the separator is only described as
     * applying when new lines are not preserved.
     */
    public static final String LINE_SEPARATOR_PROPERTY_NAME = "lineSeparator";
   
    public static final String PASS_THROUGH_FIELDS_PROPERTY_NAME = "passThroughFields";
    /**
     * The value "filenameField" has a lower-case n. FileWriterBeanInfo uses "fileNameField" for
     * its similar constant, so the two strings are not interchangeable.
     */
    public static final String FILENAME_FIELD_PROPERTY_NAME = "filenameField";
    public static final String FILE_CONTENTS_FIELD_NAME_PROPERTY_NAME = "fileContentsFieldName";
    public static final String REPLACEMENT_DATA_FIELD_NAME_PROPERTY_NAME = "replacementDataFieldName";
    public static final String READ_FILES_SYNCHRONOUSLY_PROPERTY_NAME = "readFilesSynchronously";
    /**
     * Its descriptor is the only one in this class built as a JavaEnumPropertyDescriptor, with the
     * Operator.LogLevel enum class as the third argument.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";


   /**
    * Returns the property descriptors for FileReader, in the order they are written in the array.
    * It declares IntrospectionException, the java.beans exception for a property that cannot be
    * introspected on the given class, so a name constant that no longer matches FileReader
    * surfaces here.
    */
   @Override
   public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // The array is a fresh literal on every call, so callers never share it. All 22 entries
        // end with optional(). The two charset entries take null as their first argument and
        // FileReader.class as the bean class. Some display labels begin with spaces, for example "
        // Line Separator", and the spaces are part of the label string. Two descriptions contain a
        // \r\n pair, which puts a line break inside the help text.
        return new SBPropertyDescriptor[] { 
                new ResourceFilePropertyDescriptor(DEFAULT_FILE_NAME_PROPERTY_NAME, FileReader.class)
                        .displayName("Default File Name")
                        .description("The default file name if no name is provided on the control input port")
                        .optional(),
                new SBPropertyDescriptor(READ_DEFAULT_FILE_AT_STARTUP_PROPERTY_NAME, FileReader.class)
                        .displayName("    Read Default File at Startup")
                        .description("If enabled, the default file is read at startup")
                        .optional(),
                new SBPropertyDescriptor(READ_AS_RESOURCE_PROPERTY_NAME, FileReader.class)
                        .displayName("Read As Resource")
                        .description("If enabled and the path given is not absolute then the file will be resolved as a resource file")
                        .optional(),
                new SBPropertyDescriptor(FOLDER_FILE_PATTERN_PROPERTY_NAME, FileReader.class)
                        .displayName("File Pattern")
                        .description("If a folder is given as the input then this glob pattern will be used to determine which files are actually read while recursing the folder path.")
                        .optional(),
                new SBPropertyDescriptor(FILE_PATTERN_FIELD_PROPERTY_NAME, FileReader.class)
                        .displayName("File Pattern Field")
                        .description("If a folder is given as the filename this field will represent the field of the input tuple that specifies the file pattern to find files.\r\nIf this value is blank or the resulting input tuples field is null or empty the default value will be used.")
                        .optional(),
                new SBPropertyDescriptor(RECURSE_SUB_FOLDERS_PROPERTY_NAME, FileReader.class)
                        .displayName("Recurse Sub Folders")
                        .description("If a folder is given as the filename this option determines if all sub folders should be searched for the file pattern")
                        .optional(),
                new SBPropertyDescriptor(RECURSE_SUB_FOLDERS_FIELD_PROPERTY_NAME, FileReader.class)
                        .displayName("Recurse Sub Folders Field")
                        .description("If a folder is given as the filename this field will represent the field of the input tuple that specifies if sub folder should be recursed.\r\nIf this value is blank or the resulting input tuples field is null or empty the default value will be used.")
                        .optional(),  
               createUseDefaultCharsetPropertyDesc(null, FileReader.class), 
               createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the input file", FileReader.class),
               new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, FileReader.class)
                        .displayName("Enable Control Port")
                        .description("Enable a control input port for enqueuing tuples with the names of files to read")
                        .optional(),
                new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, FileReader.class)
                        .displayName("Enable Status Port")
                        .description("Enable a status output port on which tuples are emitted to convey to important events within the adapter")
                        .optional(),
                new SBPropertyDescriptor(BLOB_DATA_PROPERTY_NAME, FileReader.class)
                            .displayName("Read As Binary Data")
                            .description("If enabled the adapter will read the file as binary data into a single tuple with a blob field")
                            .optional(),
                new SBPropertyDescriptor(EXTRACT_COMPRESSED_BLOB_DATA_PROPERTY_NAME, FileReader.class)
                        .displayName("   Extract Blob Compressed Contents")
                        .description("If enabled and the file contents is a compressed file, the adapter will attempt to extract a single compressed entry and output the result as a blob.  If disabled the contents of the file will be produced directly.")
                        .optional(),
                new SBPropertyDescriptor(ONE_TUPLE_PER_LINE_PROPERTY_NAME, FileReader.class)
                        .displayName("One Tuple Per Line")
                        .description("Emit a tuple for each line read from the file. If disabled, the entire file contents is emitted in a single tuple")
                        .optional(),
                new SBPropertyDescriptor(PRESERVE_NEW_LINES_PROPERTY_NAME, FileReader.class)
                        .displayName("Preserve New Lines")
                        .description("If enabled, new lines read from the input file are preserved")
                        .optional(),
                        
                new SBPropertyDescriptor(LINE_SEPARATOR_PROPERTY_NAME, FileReader.class)
                            .displayName("    Line Separator")
                            .description("If not preserving new lines from the input file, new lines are replaced with this string")
                            .optional(),

                new SBPropertyDescriptor(PASS_THROUGH_FIELDS_PROPERTY_NAME, FileReader.class)
                        .displayName("Pass Through Fields")
                        .description("If enabled the incoming tuples fields will be duplicated to the outgoing tuple.  If enabled you must specify which field will be used as the incoming file name.")
                        .optional(),
                new SBPropertyDescriptor(FILENAME_FIELD_PROPERTY_NAME, FileReader.class)
                        .displayName("    Filename Field")
                        .description("Determines which field of the incoming tuple will be used as the filename to process.")
                        .optional(),
                new SBPropertyDescriptor(FILE_CONTENTS_FIELD_NAME_PROPERTY_NAME, FileReader.class)
                        .displayName("    File Contents Field Name")
                        .description("The name of the field in the outgoing tuple that holds the file contents.")
                        .optional(),
                new SBPropertyDescriptor(REPLACEMENT_DATA_FIELD_NAME_PROPERTY_NAME, FileReader.class)
                        .displayName("Replacement Data Field Name")
                        .description("The name of the field in the incoming tuple which will supply the data for any parameter replacements in the file being read.")
                        .optional(),
                new SBPropertyDescriptor(READ_FILES_SYNCHRONOUSLY_PROPERTY_NAME, FileReader.class)
                        .displayName("Read Files Synchronously")
                        .description("If enabled the file will be read synchronously without the use of a thread.")
                        .optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FileReader.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                        .optional(),
        };
    }
}
