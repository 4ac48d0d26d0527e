/*
 * Describes the publish operator's settings for the Studio property editor. Each setting has a
 * display name and a parameter name, and a create method builds an optional SBPropertyDescriptor
 * for it that is bound to beanClass. setBeanClass sets beanClass to MQTTClientPublish, and every
 * create method reads it, so the create methods depend on setBeanClass having run.
 * addExtraPropertiesBeforeLog adds these descriptors, together with the topic and QoS field
 * options from the common base, in the order they appear before the log property.
 */
package com.melnodor.sb.adapter.mqtt.client.publish;

import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommonBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;

/**
 * *
 * <p>
 * <b>Purpose:</b> Bean info for the publish operator
 * <p/>
 *
 */
public class MQTTClientPublishBeanInfo extends MQTTClientCommonBeanInfo {

    public static final String PAYLOAD_FIELD_DISPLAY_NAME = "Payload Field Name";

    /**
     * Passed with beanClass to the SBPropertyDescriptor constructor, which declares
     * IntrospectionException; the create methods do not catch it.
     */
    public static final String PAYLOAD_FIELD_PARAMETER_NAME = "payloadField";

    public static final String RETAINED_FIELD_DISPLAY_NAME = "Retained Field Name";

    public static final String RETAINED_FIELD_PARAMETER_NAME = "retainedField";

    public static final String ENABLE_PENDING_DELIVERY_TOKENS_PORT_DISPLAY_NAME = "Enable Pending Delivery Tokens Port";

    public static final String ENABLE_PENDING_DELIVERY_TOKENS_PORT_PARAMETER_NAME = "enablePendingDeliveryTokensPort";

    /**
     * The three leading spaces are part of the label that is shown; only the parameter name is
     * used to bind the setting.
     */
    public static final String ENABLE_PUBLISHED_STATUS_MESSAGES_DISPLAY_NAME = "   Enable Published Status Messages";

    public static final String ENABLE_PUBLISHED_STATUS_MESSAGES_PARAMETER_NAME = "enablePublishedStatusMessages";

    /**
     * Like the published-status label, this label keeps its three leading spaces.
     */
    public static final String ENABLE_DELIVERY_COMPLETE_STATUS_MESSAGES_DISPLAY_NAME = "   Enable Delivery Complete Status Messages";

    public static final String ENABLE_DELIVERY_COMPLETE_STATUS_MESSAGES_PARAMETER_NAME = "enableDeliveryCompleteStatusMessages";

    @Override
    public void setBeanClass() {
        // Every create method below passes this class to SBPropertyDescriptor.
        beanClass = MQTTClientPublish.class;
    }

    /**
     * The descriptor is optional, so the operator can be configured without naming a payload
     * field.
     */
    public SBPropertyDescriptor createPayloadFieldOption() throws IntrospectionException {
        return new SBPropertyDescriptor(PAYLOAD_FIELD_PARAMETER_NAME, beanClass).displayName(PAYLOAD_FIELD_DISPLAY_NAME)
                .description("The name of the field in the incoming tuple that contains the payload.").optional();
    }

    public SBPropertyDescriptor createRetainedFieldOption() throws IntrospectionException {
        // Built the same way as the payload option; only the parameter name, label and description
        // differ.
        return new SBPropertyDescriptor(RETAINED_FIELD_PARAMETER_NAME, beanClass).displayName(RETAINED_FIELD_DISPLAY_NAME)
                .description("The name of the field in the incoming tuple that contains the retained flag.").optional();
    }

    public SBPropertyDescriptor createEnablePendingDeliveryTokensPortOption() throws IntrospectionException {
        return new SBPropertyDescriptor(ENABLE_PENDING_DELIVERY_TOKENS_PORT_PARAMETER_NAME, beanClass)
                .displayName(ENABLE_PENDING_DELIVERY_TOKENS_PORT_DISPLAY_NAME)
                .description("When enabled the adapter will send out pending delivery token " + "informational data on port when requested.")
                .optional();
    }

    public SBPropertyDescriptor createEnablePublishedStatusMessagesOption() throws IntrospectionException {
        return new SBPropertyDescriptor(ENABLE_PUBLISHED_STATUS_MESSAGES_PARAMETER_NAME, beanClass)
                .displayName(ENABLE_PUBLISHED_STATUS_MESSAGES_DISPLAY_NAME).description(
                        "When enabled the adapter will send out published status messages"
                                + " on the status port when the tuple is sent to the MQTT Topic.")
                .optional();
    }

    /**
     * Despite "StatusPort" in its name, this method builds the descriptor for the
     * enableDeliveryCompleteStatusMessages parameter.
     */
    public SBPropertyDescriptor createEnableDeliveryCompleteStatusPortMessagesOption() throws IntrospectionException {
        return new SBPropertyDescriptor(ENABLE_DELIVERY_COMPLETE_STATUS_MESSAGES_PARAMETER_NAME, beanClass)
                .displayName(ENABLE_DELIVERY_COMPLETE_STATUS_MESSAGES_DISPLAY_NAME).description(
                        "When enabled the adapter will send out delivery complete status messages"
                                + " on the status port when the tuple is sent to the MQTT Topic.")
                .optional();
    }

    @Override
    public void addExtraPropertiesBeforeLog(ArrayList<SBPropertyDescriptor> properties) throws IntrospectionException {
        // Add the publish properties so they come before the log property.

        // add all the properties in the order we wish them to appear in the Studio UI
        properties.add(createEnablePublishedStatusMessagesOption());
        // The order of these adds is the display order; the two status-message options are listed
        // before the field options.
        properties.add(createEnableDeliveryCompleteStatusPortMessagesOption());
        // The topic and QoS field options come from the common base class and are called here with
        // false.
        properties.add(createTopicFieldOption(false));
        properties.add(createPayloadFieldOption());
        properties.add(createQosFieldOption(false));
        properties.add(createRetainedFieldOption());
        // Added last, so the pending delivery tokens option appears just before the log property.
        properties.add(createEnablePendingDeliveryTokensPortOption());
    }
}
