/*
 * Describes the operator's editable properties to the design tools. getPropertyDescriptorsChecked
 * binds five descriptors by JavaBeans property name to the class a subclass returns from
 * getBeanClass. Each name must therefore match a getter and setter pair on that class, such as
 * topicName with getTopicName and setTopicName. The command port and log level properties are
 * marked optional.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.List;

public abstract class ClusterPubSubBaseBeanInfo extends SBSimpleBeanInfo {

    /**
     * These property names are also used outside this class, such as
     * AVAILABILITY_ZONE_PROPERTY_NAME in the typecheck errors of ClusterPubSubBase, so renaming
     * one changes which property an error points at.
     */
    public static final String TOPICNAME_PROPERTY_NAME= "topicName";
    public static final String TOPICNAME_DISPLAY_NAME= "Topic Name";
    public static final String TOPICNAME_DESC= "Name of the topic to which to publish";
    public static final String AVAILABILITY_ZONE_PROPERTY_NAME= "availabilityZone";
    public static final String AVAILABILITY_ZONE_DISPLAY_NAME= "Availability Zone";
    public static final String AVAILABILITY_ZONE_DESC= "The Availability Zone";
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME= "connectOnStartup";
    public static final String CONNECT_ON_STARTUP_DISPLAY_NAME= "Connect On Startup";
    public static final String CONNECT_ON_STARTUP_DESC= "When enabled the adapter will connect to the given topic on startup";
    public static final String ENABLE_CMD_PROPERTY_NAME = "enableCommandPort";
    public static final String ENABLE_CMD_DISPLAY_NAME = "Enable Command Input Port";
    public static final String ENABLE_CMD_DESC = "Whether to add an input port to the adapter to allow to receive commands (such as Clear)";
    public static final String LOG_LEVEL_PROPERTY_NAME= "logLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME= "Log Level";
    public static final String LOG_LEVEL_DESC= "Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.";

    public static final String TAB_ADVANCED = "Advanced";

    protected abstract Class<?> getBeanClass();

    /**
     * Searches by name from the start. It returns 0 both when the first descriptor is the log
     * level and when none matches, so a caller cannot tell those cases apart. In the array built
     * below, the log level is at index 4.
     */
    public int getLogLevelPropertyIndex(List<SBPropertyDescriptor> propertyDescriptors) {
        for (int x = 0; x < propertyDescriptors.size(); x++) {
            if (propertyDescriptors.get(x).getName().equals(LOG_LEVEL_PROPERTY_NAME)) {
                return x;
            }
        }
        return 0;
    }

    @Override public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // The order here sets the indexes that getLogLevelPropertyIndex reports. The log level
        // uses a JavaEnumPropertyDescriptor, so its choices come from Operator.LogLevel.
        SBPropertyDescriptor[] p= {
            new SBPropertyDescriptor(TOPICNAME_PROPERTY_NAME, getBeanClass())
                .displayName(TOPICNAME_DISPLAY_NAME).description(TOPICNAME_DESC),
            new SBPropertyDescriptor(AVAILABILITY_ZONE_PROPERTY_NAME, getBeanClass())
            .displayName(AVAILABILITY_ZONE_DISPLAY_NAME).description(AVAILABILITY_ZONE_DESC),
            new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, getBeanClass())
            .displayName(CONNECT_ON_STARTUP_DISPLAY_NAME).description(CONNECT_ON_STARTUP_DESC),
            new SBPropertyDescriptor(ENABLE_CMD_PROPERTY_NAME, getBeanClass())
                .displayName(ENABLE_CMD_DISPLAY_NAME).description(ENABLE_CMD_DESC).optional(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanClass(),
                                    Operator.LogLevel.class)
            .displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESC).optional(),
        };
        return p;
    }

}
