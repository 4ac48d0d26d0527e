/*
 * Describes the configurable properties of BinaryWriter so the tooling can show and set them.
 * getPropertyDescriptorsChecked builds one descriptor per property, each binding a property name
 * to BinaryWriter and adding a display name, a description and, for most, an optional flag.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * BeanInfo that allows SB to work out more configuration metadata about the BinaryWriter
 * bean.
 * 
 */
public class BinaryWriterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each name matches a BinaryWriter accessor pair when its first letter is capitalised, e.g.
     * FileName to getFileName/setFileName and SyncOnFlush to isSyncOnFlush/setSyncOnFlush;
     * renaming one here without renaming the accessor would break that binding.
     */
    public static final String FILE_NAME_PROPERTY_NAME = "FileName";
    public static final String MAX_FILE_SIZE_PROPERTY_NAME = "MaxFileSize";
    public static final String MAX_ROLL_SECONDS_PROPERTY_NAME = "MaxRollSecs";
    public static final String FLUSH_INTERVAL_PROPERTY_NAME = "FlushInterval";
    public static final String SYNC_ON_FLUSH_PROPERTY_NAME = "SyncOnFlush";
    public static final String COMPRESS_DATA_PROPERTY_NAME = "CompressData";
    public static final String IF_FILE_EXISTS_PROPERTY_NAME = "IfFileExists";
    public static final String THROTTLE_ERROR_MESSAGES_PROPERTY_NAME = "ThrottleErrorMessages";
    /**
     * The lower-case first letter still binds to getLogLevel/setLogLevel once capitalised, unlike
     * the other names, which already start upper-case.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * May throw IntrospectionException from the descriptor constructors, e.g. when a named
     * property has no matching accessors on BinaryWriter.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
            
        // The file name descriptor is not marked optional, consistent with BinaryWriter.typecheck
        // rejecting a null or empty FileName; the EnumPropertyDescriptor limits IfFileExists to
        // TRUNCATE and FAIL, and openFile only treats an exact FAIL as a reason to refuse an
        // existing file, truncating otherwise.
        final SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
            // Required File Name
            new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME, BinaryWriter.class)
                .displayName("File Name")
                .description("File name to write to"),
                
            // Write Capture Transform Options
            createCaptureTransformStrategyDescriptor(),

            // Optional File Rollover Limit parameters
            new SBPropertyDescriptor(MAX_FILE_SIZE_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Max File Size")
                .description("Maximum file size, in bytes, before file is rolled"),
           
            new SBPropertyDescriptor(MAX_ROLL_SECONDS_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Max Roll Seconds")
                .description("The maximum number of seconds between when files are rolled"),
            
            // Optional File Attributes
            new SBPropertyDescriptor(FLUSH_INTERVAL_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Flush Interval")
                .description("How often, in seconds, to force tuples to disk"),
            
            new SBPropertyDescriptor(SYNC_ON_FLUSH_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Sync on flush")
                .description("Sync operating system buffers to filesystem on flush.  Ensures changes are written.  Incurs large performance penalty."),
                
            new SBPropertyDescriptor(COMPRESS_DATA_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Compress data")
                .description("Data is GZ compressed"),
                
            new EnumPropertyDescriptor(IF_FILE_EXISTS_PROPERTY_NAME, BinaryWriter.class, new String[] {
                    BinaryWriter.TRUNCATE, BinaryWriter.FAIL
                })
                .displayName("If File Exists")
                .description("Action if the specified file exists")
                .optional(),

            new SBPropertyDescriptor(THROTTLE_ERROR_MESSAGES_PROPERTY_NAME, BinaryWriter.class)
                .optional()
                .displayName("Throttle Error Messages")
                .description("Show a given error message only once"),
                
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, BinaryWriter.class, Operator.LogLevel.class)
                .optional()
                .displayName("Log Level")
                .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
            
        };
        
        // A fresh array is built on every call, so a caller that changes the result does not
        // affect later calls.
        return descriptors;
    }
}
