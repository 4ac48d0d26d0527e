/*
 * Describes the FileMonitor operator's configurable properties for the platform's bean
 * introspection. String constants name each property, and getPropertyDescriptorsChecked builds one
 * descriptor per name, each bound to FileMonitor.class and carrying a display name, a description
 * and an optional marker. The log level uses an enum descriptor over Operator.LogLevel so its
 * values come from that enum. Any IntrospectionException raised while building a descriptor passes
 * straight to the caller.
 */
package com.melnodor.sb.adapter.filemonitor;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Holds no state: each call to getPropertyDescriptorsChecked builds its descriptors afresh from
 * the constants below.
 */
public class FileMonitorBeanInfo extends SBSimpleBeanInfo {
    /**
     * The control port and a watch path are alternative sources of what to monitor. Per the
     * watchPath description, a startup path is needed when this port is off.
     */
    public final static String ENABLE_CONTROL_PORT_PROPERTY_NAME = "enableControlPort";
    public final static String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
    /**
     * Default path monitored on startup; it may name a file or a directory, and the create flag
     * applies only to directories.
     */
    public final static String WATCH_PATH_PROPERTY_NAME = "watchPath";
    /**
     * This flag and the next three also serve as defaults for control tuples whose matching field
     * name is unset or whose field value is null. In FileMonitorItem, a request with create,
     * delete and modified all false is treated as a remove command.
     */
    public final static String WATCH_CREATE_PROPERTY_NAME = "watchCreate";
    public final static String WATCH_DELETE_PROPERTY_NAME = "watchDelete";
    public final static String WATCH_MODIFIED_PROPERTY_NAME = "watchModified";
    public final static String WATCH_SUB_DIRECTORIES_PROPERTY_NAME = "watchSubDirectories";
    /**
     * Works with the millisecond span below. FileMonitorItem.isDuplidateUpdate drops an event only
     * when its kind and path both equal the last recorded ones and the gap is strictly below the
     * span. With a span of 500, a repeat after 300 ms is dropped, but one after exactly 500 ms is
     * kept.
     */
    public final static String IGNORE_DUPLICATE_UPDATES_PROPERTY_NAME = "ignoreDuplicateUpdates";
    /**
     * Compared against the gap between Timestamp.now() and the last update, both in milliseconds.
     * A span of zero never matches, because no gap is below zero.
     */
    public final static String IGNORE_DUPLICATE_UPDATES_MILLISECONDS_PROPERTY_NAME = "ignoreDuplicateUpdatesMilliseconds";
    /**
     * Only the requested path reports its file names. FileMonitorItem.createChild always passes
     * false for this flag, so child items created for sub-directories stay silent.
     */
    public final static String OUTPUT_FILE_NAMES_ON_MONITOR_PROPERTY_NAME = "outputFileNamesOnMonitor";
    /**
     * Names the control tuple field holding the path. The field-name properties below likewise
     * name per-request overrides of the matching default flags.
     */
    public final static String PATH_FIELDNAME_PROPERTY_NAME = "pathFieldName";
    public final static String NOTIFY_ON_CREATE_FIELDNAME_PROPERTY_NAME = "notifyOnCreateFieldName";
    public final static String NOTIFY_ON_DELETE_FIELDNAME_PROPERTY_NAME = "notifyOnDeleteFieldName";
    public final static String NOTIFY_ON_MODIFIED_FIELDNAME_PROPERTY_NAME = "notifyOnModifiedFieldName";
    public final static String WATCH_SUB_DIRECTORIES_FIELDNAME_PROPERTY_NAME = "watchSubDirectoriesFieldName";
    /**
     * Names the control tuple field that overrides Output File Names On Monitor for a single
     * request.
     */
    public final static String OUTPUT_FILE_NAMES_ON_MONITOR_FIELDNAME_PROPERTY_NAME = "outputFileNamesOnMonitorFieldName";
    /**
     * Backed by Operator.LogLevel, and it applies to this adapter only, apart from the top-level
     * log level.
     */
    public final static String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    // Assembles the property descriptors for the FileMonitor operator.
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Every entry pairs a name constant with FileMonitor.class, so renaming a constant renames
        // the property it describes.
        SBPropertyDescriptor[] result = {
            new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, FileMonitor.class)
                .displayName("Enable Control Port")
                .description("Enable a control input port for enqueuing tuples with the path (file or directory) to monitor")
                .optional(),
            new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, FileMonitor.class)
                .displayName("Enable Status Port")
                .description("Enable a status output port on which tuples are emitted to convey to important events within the adapter")
                .optional(),
            new SBPropertyDescriptor(WATCH_PATH_PROPERTY_NAME, FileMonitor.class)
                .displayName("Path")
                .description("The default path to monitor on startup, this must have a value if the control port is not enabled.")
                .optional(),
            new SBPropertyDescriptor(WATCH_CREATE_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Create")
                .description("When checked and the path is a directory the system will send notifications when a file is created, this value is used as the default for incoming control tuples if Notify On Create field is not supplied or is null.")
                .optional(),
            new SBPropertyDescriptor(WATCH_DELETE_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Delete")
                .description("When checked and the path is a file or directory the system will send notifications when a file is deleted, this value is used as the default for incoming control tuples if Notify On Delete field is not supplied or is null.")
                .optional(),
            new SBPropertyDescriptor(WATCH_MODIFIED_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Modified")
                .description("When checked and the path is a file or directory the system will send notifications when a file is modified, this value is used as the default for incoming control tuples if Notify On Modified field is not supplied or is null.")
                .optional(),
            new SBPropertyDescriptor(WATCH_SUB_DIRECTORIES_PROPERTY_NAME, FileMonitor.class)
                .displayName("Watch Sub Directories")
                .description("When checked the system also monitor all sub directories, this value is used as the default for incoming control tuples if the Watch Sub Directories field name is not supplied or is null.")
                .optional(),
            new SBPropertyDescriptor(IGNORE_DUPLICATE_UPDATES_PROPERTY_NAME, FileMonitor.class)
                .displayName("Ignore Duplicate Updates")
                .description("If enabled the system will throw away duplicate updates within the supplied time span.")
                .optional(),    
            new SBPropertyDescriptor(IGNORE_DUPLICATE_UPDATES_MILLISECONDS_PROPERTY_NAME, FileMonitor.class)
                .displayName("   Timespan In Milliseconds")
                .description("The time frame in milliseconds to monitor for duplicate updates.")
                .optional(),
            new SBPropertyDescriptor(OUTPUT_FILE_NAMES_ON_MONITOR_PROPERTY_NAME, FileMonitor.class)
                .displayName("Output File Names On Monitor")
                .description("If enabled the system will output all file names and directories for the path being monitored when the initial monitoring begins.\nWARN: If given a root path, and watching sub directories, can cause long delays traversing the file system.")
                .optional(),
            new SBPropertyDescriptor(PATH_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Path Field Name")
                .description("The field in the incoming control port tuple which represents the path to monitor.")
                .optional(),
            new SBPropertyDescriptor(NOTIFY_ON_CREATE_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Create Field Name")
                .description("The field in the incoming control port tuple which represents the flag to monitor for create events.  If this field is not assigned or is null the default value will be used.")
                .optional(),
            new SBPropertyDescriptor(NOTIFY_ON_DELETE_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Delete Field Name")
                .description("The field in the incoming control port tuple which represents the flag to monitor for delete events.  If this field is not assigned or is null the default value will be used.")
                .optional(),
            new SBPropertyDescriptor(NOTIFY_ON_MODIFIED_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Notify On Modified Field Name")
                .description("The field in the incoming control port tuple which represents the flag to monitor for modified events.  If this field is not assigned or is null the default value will be used.")
                .optional(),
            new SBPropertyDescriptor(WATCH_SUB_DIRECTORIES_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Watch Sub Directories Field Name")
                .description("The field in the incoming control port tuple which represents the flag to watch sub directories.  If this field is not assigned or is null the default value will be used.")
                .optional(),
            new SBPropertyDescriptor(OUTPUT_FILE_NAMES_ON_MONITOR_FIELDNAME_PROPERTY_NAME, FileMonitor.class)
                .displayName("Output File Names On Monitor Field Name")
                .description("The field in the incoming control port tuple which represents the flag to output field names on monitor.  If this field is not assigned or is null the default value will be used.")
                .optional(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FileMonitor.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                .optional()
        };
        // A new array is returned on each call, so callers cannot alter the descriptors another
        // caller receives.
        return result;
    }
}
