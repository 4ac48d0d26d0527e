/*
 * Describes the editable parameters of HDFSFileSystem: two switches that turn on the status and
 * HDFS monitor event ports, a list of HDFS configuration resource files, and a log level. The name
 * constants below are used together: each parameter name, paired with HDFSFileSystem.class,
 * identifies the bean property, and its display name is the label shown for it. Each name is
 * public, so other code can refer to the same property without retyping the string.
 */
package com.melnodor.sb.adapter.hdfs;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Parameters for HDFS FileSystem
 */
public class HDFSFileSystemBeanInfo extends SBSimpleBeanInfo {
    /**
     * Label for the monitor event port switch; the description says that port only emits events
     * while monitoring is started with the startmonitor command.
     */
    public static final String ENABLE_HDFS_MONITOR_EVENT_PORT_DISPLAY_NAME = "Enable HDFS Monitor Event Port";
    public static final String ENABLE_HDFS_MONITOR_EVENT_PORT_PARAMETER_NAME = "enableHDFSMonitorEventPort";
    /**
     * Label for the switch that exposes the status port.
     */
    public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    /**
     * Parameter name for the status port switch, paired with its display name in the first
     * descriptor.
     */
    public static final String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";

    /**
     * Log level display name
     */
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";

    /**
     * Log level property
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Configuration files display name 
     */
    public static final String CONFIGURATION_FILES_DISPLAY_NAME = "HDFS Configuration Files";

    /**
     * Configuration files property
     */
    public static final String CONFIGURATION_FILES_PROPERTY_NAME = "configurationFiles";

    /**
     * A new array is built on every call, and its order is the order of the literal below.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Every entry is chained with optional(), so none of them must be set. The log level is
        // restricted to Operator.LogLevel constants, and the configuration files are resource file
        // references.
        return new SBPropertyDescriptor[] {
            new SBPropertyDescriptor(ENABLE_STATUS_PORT_PARAMETER_NAME, HDFSFileSystem.class)
                .displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
                .description("If enabled a status port will be available which will emit status tuples for various events of this operator.")
                .optional(),
            new SBPropertyDescriptor(ENABLE_HDFS_MONITOR_EVENT_PORT_PARAMETER_NAME, HDFSFileSystem.class)
                .displayName(ENABLE_HDFS_MONITOR_EVENT_PORT_DISPLAY_NAME)
                .description("If enabled this port will output events when the HDFS file system is being monitored by using the startmonitor command.")
                .optional(),
            new ResourceFilePropertyDescriptor(CONFIGURATION_FILES_PROPERTY_NAME, HDFSFileSystem.class)
                .displayName(CONFIGURATION_FILES_DISPLAY_NAME)
                .description("The HDFS configuration files to use.")
                .optional(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, HDFSFileSystem.class, Operator.LogLevel.class)
                .displayName(LOG_LEVEL_DISPLAY_NAME)
                .description("Log level used by the operator. Operates independently of " +
                        "the top-level StreamBase log level value")
                .optional(),
        };
    }
}
