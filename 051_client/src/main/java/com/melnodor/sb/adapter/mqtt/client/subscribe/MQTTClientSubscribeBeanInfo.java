/*
 * Describes the configurable properties of the MQTT subscribe operator, building on the common
 * MQTT client bean info. The bean class is bound to MQTTClientSubscribe, topic, QoS and advance
 * options are supplied for commands, and two optional subscription properties are appended after
 * the inherited descriptors, all placed on the Subscription tab.
 */
package com.melnodor.sb.adapter.mqtt.client.subscribe;

import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommonBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public class MQTTClientSubscribeBeanInfo extends MQTTClientCommonBeanInfo
{
    public static final String SUBSCRIPTION_TAB = "Subscription";
    public static final String OUTPUT_AS_RAW_BYTES_DISPLAY_NAME = "Output As Raw Bytes";
    public static final String OUTPUT_AS_RAW_BYTES_FIELD_PARAMETER_NAME = "outputAsRawBytes";
    public static final String INITIAL_SUBSCRIPTIONS_DISPLAY_NAME = "Initial Subscriptions";
    public static final String INITIAL_SUBSCRIPTIONS_FIELD_PARAMETER_NAME = "initialSubscriptions";

    @Override
    public void setBeanClass()
    {
        // The descriptors built below are tied to beanClass, so this assignment must happen before
        // they are requested.
        beanClass = MQTTClientSubscribe.class;
    }

    @Override
    public void addExtraCommandFieldOptions(ArrayList<SBPropertyDescriptor> descriptors)
            throws IntrospectionException {
		descriptors.add(createTopicFieldOption(true));
		descriptors.add(createQosFieldOption(true));
		descriptors.add(createAdvanceFieldOption(true));
	}
	
	@Override
	public String availableCommansString() {
		return "Available commands are: Connect, Disconnect, Subscribe, and Unsubscribe";
	}
	
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
    	// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList; adding to it
    	// directly would throw UnsupportedOperationException.
    	ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));

        descriptors.add(new SBPropertyDescriptor(OUTPUT_AS_RAW_BYTES_FIELD_PARAMETER_NAME, beanClass)
                .displayName(OUTPUT_AS_RAW_BYTES_DISPLAY_NAME)
                .description("Output payload as raw bytes.")
        		.optional()
                .setUIHints(UIHints.create()
                		.setTab(SUBSCRIPTION_TAB)));

        // Shown as a table with Topic and Qos columns.
        descriptors.add(new SBPropertyDescriptor(INITIAL_SUBSCRIPTIONS_FIELD_PARAMETER_NAME, beanClass)
                .displayName(INITIAL_SUBSCRIPTIONS_DISPLAY_NAME)
                .description("The initial subscriptions to subscribe on connect.")
        		.optional()
                .setUIHints(UIHints.create()
                		.setTab(SUBSCRIPTION_TAB)
                		.setTableColumnNames(new String[]{"Topic","Qos"})));

        // Passing an empty array makes toArray allocate one of the right size, keeping inherited
        // descriptors first, then raw bytes, then initial subscriptions.
        return descriptors.toArray(new SBPropertyDescriptor[]{});
    }
}
