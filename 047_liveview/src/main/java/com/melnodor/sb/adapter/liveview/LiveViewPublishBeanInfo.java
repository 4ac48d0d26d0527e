/*
 * Describes the settings the LiveViewPublish operator exposes for configuration: connection
 * target, table selection, delete and strict-schema handling, pass-through output, connection
 * sharing, buffering, reliable publishing and log level. The only method builds one descriptor per
 * setting, and every descriptor names a property of LiveViewPublish and attaches the label and
 * help text shown to the user. The public name constants let other code refer to the same property
 * strings used here.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class LiveViewPublishBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each constant is the property name passed to a descriptor below; "bufferSize" and
     * "flushInterval" are written as literals instead and have no constant.
     */
    public static String URI_NAME = "uri";
    public static String ENCAPSULATINGLV_NAME = "encapsulatingLV";
    public static String DYNAMIC_NAME = "dynamicTableName";
    public static String LVTABLE_NAME = "lvTableName";
    public static String DELETE_FIELD_NAME = "deleteField";
    public static String SEQUENCE_FIELD_NAME = "seqField";
    public static String ACK_PERIOD_NAME = "ackPeriod";
    public static String PUBLISHER_NAME = "pubName";
    public static String RELIABLE_FIELD_NAME = "reliablePub";
    public static String USE_STRICT = "strictSchema";
    public static String THROUGH_PORT = "throughPort";
    public static String CONNECT_IN_LINE = "connectInline";
    public static String SHARE_CONNECTION = "shareConnection";
    /**
     * The only constant declared final; the others in this group are plain static fields.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static String AD_HOC_NAME = "adHoc";
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each SBPropertyDescriptor ties a property name to LiveViewPublish; building one can
        // throw IntrospectionException, which this method passes to its caller instead of
        // catching.
        SBPropertyDescriptor[] p = {
            new SBPropertyDescriptor(ENCAPSULATINGLV_NAME, LiveViewPublish.class).optional()
                .displayName("Set Server URI to encapsulating LiveView")
                .description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server"),

            new SBPropertyDescriptor(URI_NAME, LiveViewPublish.class)
                .displayName("    LiveView Server URI")
                .description("")
                .optional(),

            new SBPropertyDescriptor(AD_HOC_NAME, LiveViewPublish.class)
                .optional()
                .displayName("Ad-Hoc mode")
                .description("Enable publishing with JSON input"),
            
            new SBPropertyDescriptor(DYNAMIC_NAME, LiveViewPublish.class)
                .optional()
                .displayName("Get table name from input")
                .description("The first field of the input port must be the table name"),
            
            new SBPropertyDescriptor(LVTABLE_NAME, LiveViewPublish.class)
                .displayName("    Target table name")
                .description("The LiveView table to publish data to.")
                .optional(),
                
            new SBPropertyDescriptor(DELETE_FIELD_NAME, LiveViewPublish.class)
                .displayName("Delete Field Name")
                .description("Optional input boolean field that says if the row should be deleted by primary key field(s)").optional(),
                
            new SBPropertyDescriptor(USE_STRICT, LiveViewPublish.class)
                .displayName("Enforce Strict Schema")
                .description("If checked the input port schema must exactly match the configured table schema.").optional(),
            
            new SBPropertyDescriptor(THROUGH_PORT, LiveViewPublish.class)
                .displayName("Copy input to output")
                .description("If checked, create an output port that simply gets a copy of any tuple sent to the input. The output tuples are sent regardless of the LiveView connection state.")
                .optional(),
                
            new SBPropertyDescriptor(SHARE_CONNECTION, LiveViewPublish.class)
                .displayName("Share LiveView Connection")
                .description("If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI")
                .optional(),
                
            new SBPropertyDescriptor(CONNECT_IN_LINE, LiveViewPublish.class)
                .displayName("Connect Inline")
                .description("If not currently connected, try to connect each time a tuple is sent. This can cause long application hangs while the connection is attempted")
                .optional(),
            
            new SBPropertyDescriptor("bufferSize", LiveViewPublish.class)
                .displayName("Publisher Buffer Size")
                .description("The number of tuples to hold before doing a network write.")
                .optional(),
            
            new SBPropertyDescriptor("flushInterval", LiveViewPublish.class)
                .displayName("Publisher Flush Interval (ms)")
                .description("The number of milliseconds to hold tuples before doing a network write. 0 means use a Low latency connection.")
                .optional(),
                
            new SBPropertyDescriptor(PUBLISHER_NAME, LiveViewPublish.class)
                .displayName("Publisher Name")
                .description("Name of this publisher. Must be a long lived name for reliable publishing.")
                .optional(),
            
            new SBPropertyDescriptor(RELIABLE_FIELD_NAME, LiveViewPublish.class)
                .displayName("Enable Reliable Publish")
                .description("If enabled, publisher will use reliable protocol").optional(),

            new SBPropertyDescriptor(SEQUENCE_FIELD_NAME, LiveViewPublish.class)
                .displayName("    Sequence Number Field Name")
                .description("The Long data type field name that will supply the reliable publish sequence number").optional(),

            new SBPropertyDescriptor(ACK_PERIOD_NAME, LiveViewPublish.class)
                .displayName("    Acknowledgment period")
                .description("The number of milliseconds between acknowlegment status messages. Zero means no acknowledgement messages").optional(),

            new JavaEnumPropertyDescriptor<Operator.LogLevel>(LOG_LEVEL_PROPERTY_NAME, LiveViewPublish.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional(),
        };
        // All seventeen entries are marked optional, so none of these settings is required by the
        // descriptors themselves; any further checks must come from the operator.
        return p;
    }
}
