package com.melnodor.sb.adapter.mqtt.client.common;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

/**
 * 
 * MQTT Client Common Bean Info
 * 
 */
public abstract class MQTTClientCommonBeanInfo extends SBSimpleBeanInfo {

    /**
     * Display Name for the MQTT Connection Element
     */
    public static final String MQTT_CONNECTION_CONFIG_ELEMENT_DISPLAY_NAME = "MQTT Connection";

    /**
     * Parameter name for the MQTT Connection Element
     */
    public static final String MQTT_CONNECTION_CONFIG_ELEMENT_PARAMETER_NAME = "mqttConnectionElement";

    /**
     * Parameter name for the enabling of the control port
     */
    public static final String ENABLED_CONTROL_PORT_PARAMETER_NAME = "EnableControlPort";

    /**
     * Display name for the enabling of the control port.
     */
    public static final String ENABLED_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";

    /**
     * Parameter name for the enabling of the status port
     */
    public static final String ENABLED_STATUS_PORT_PARAMETER_NAME = "EnableStatusPort";

    /**
     * Display name for the enabling of the status port
     */
    public static final String ENABLED_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";

    /**
     * Display name for the command field
     */
    public static final String COMMAND_FIELD_DISPLAY_NAME = "Command Field Name";

    /**
     * Parameter name for the command field
     */
    public static final String COMMAND_FIELD_PARAMETER_NAME = "CommandField";

    /**
     * Display name for the topic
     */
    public static final String TOPIC_FIELD_DISPLAY_NAME = "Topic Field Name";

    /**
     * Parameter name for the topic field
     */
    public static final String TOPIC_FIELD_PARAMETER_NAME = "topicField";

    /**
     * Display name for the QOS field
     */
    public static final String QOS_FIELD_DISPLAY_NAME = "Qos Field Name";

    /**
     * Parameter name for the QOS field
     */
    public static final String QOS_FIELD_PARAMETER_NAME = "qosField";

    /**
     * Display name for the advance field
     */
    public static final String ADVANCE_FIELD_DISPLAY_NAME = "Advanced Field Name";

    /**
     * Parameter name for the Advance Field
     */
    public static final String ADVANCE_FIELD_PARAMETER_NAME = "advanceField";

    /**
     * Bean Class variable. Must be set by overriding setBeanClass in the subclass.
     */
    protected Class<?> beanClass;

    /**
     * Constructor
     */
    public MQTTClientCommonBeanInfo() {
        super();
        // setBeanClass runs inside the base constructor, before any subclass field initialisers.
        // An override must only assign beanClass, which every create method below passes on.
        setBeanClass();
    }

    /**
     * Sets the bean object to use for all of the PropertyDescriptors.
     */
    public abstract void setBeanClass();

    /**
     * Creates the configuration chooser property descriptor.
     * 
     * @return the configuration chooser property descriptor
     * @throws XPathExpressionException
     *             error while getting xpath information
     * @throws IntrospectionException
     *             error while getting introspection information
     */
    public ConfigurationChooserPropertyDescriptor createConfigurationChooserPropertyDescriptor()
            throws XPathExpressionException, IntrospectionException {
        // The XPath lists the id of every mqttclientconnection section in the adapter
        // configuration. Those ids are the choices offered, and the chosen one is stored in the
        // operator's mqttConnectionElement property.
        ConfigurationChooserPropertyDescriptor configurationChooserPropertyDescriptor = new ConfigurationChooserPropertyDescriptor(
                MQTT_CONNECTION_CONFIG_ELEMENT_PARAMETER_NAME,
                "adapter-configuration/section[@name='mqttclientconnection']/setting[@name='id']/@val",
                beanClass);
        configurationChooserPropertyDescriptor.displayName(MQTT_CONNECTION_CONFIG_ELEMENT_DISPLAY_NAME).description(
                "The MQTT Client Connection information section in the sbd.sbconf file.");
        configurationChooserPropertyDescriptor.getUIHints().setTextWidth(UIHints.TextWidthHint.LONG);
        return configurationChooserPropertyDescriptor;
    }

    /**
     * Property descriptor for creating the enable control port option
     * 
     * @return the enable control port option property descriptor
     * @throws IntrospectionException
     *             error while getting introspection information
     */
    public SBPropertyDescriptor createEnableControlPortOption() throws IntrospectionException {
        // Parameter names are property names on beanClass, so each one needs matching accessors
        // there. For example, "EnableStatusPort" pairs with getEnableStatusPort and
        // setEnableStatusPort in MQTTClientAck.
        return new SBPropertyDescriptor(ENABLED_CONTROL_PORT_PARAMETER_NAME, beanClass).displayName(ENABLED_CONTROL_PORT_DISPLAY_NAME).description(
                "When enabled the adapter will allow incoming tuples to control the actions of this adapter.").optional();

    }

    /**
     * Property descriptor for creating the command field option
     * 
     * @return the command field option property descriptor
     * @throws IntrospectionException
     *             error while getting introspection information
     */
    public SBPropertyDescriptor createCommandFieldOption() throws IntrospectionException {
        // The three leading spaces indent this entry under the control port option. The
        // description ends with whatever availableCommansString returns.
        return new SBPropertyDescriptor(COMMAND_FIELD_PARAMETER_NAME, beanClass).displayName("   " + COMMAND_FIELD_DISPLAY_NAME).description(
                "The name of the field in the incoming control tuple that contains the command.  "
                        + availableCommansString()).optional();

    }

    /**
     * Property descriptor for creating the enable status port option
     * 
     * @return the enable status port option property descriptor
     * @throws IntrospectionException
     *             error while getting introspection information
     */
    public SBPropertyDescriptor createEnableStatusPortOption() throws IntrospectionException {
        return new SBPropertyDescriptor(ENABLED_STATUS_PORT_PARAMETER_NAME, beanClass).displayName(ENABLED_STATUS_PORT_DISPLAY_NAME).description(
                "When enabled the adapter will send out informational data on the status port about various states of the adapter.").optional();
    }

    /**
     * Property descriptor for creating log level option
     * 
     * @return the log level option property decriptor
     * @throws IntrospectionException
     *             an error occured while getting introspection information
     */
    public SBPropertyDescriptor createLogLevelOption() throws IntrospectionException {
        // "LogLevel" pairs with getLogLevel and setLogLevel. The choices are the Operator.LogLevel
        // constants, and the value applies only to this adapter.
        return new JavaEnumPropertyDescriptor("LogLevel", beanClass, Operator.LogLevel.class).optional()
                .displayName("Log Level")
                .description(
                        "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.");
    }

    /**
     * Property descriptor for creating the topic field option for input/output
     * ports.
     * 
     * @param includeSpaces
     *            if the display name should include leading space characters
     * @return the topic field prroperty descriptor
     * @throws IntrospectionException
     *             an error occured while getting introspection information
     */
    public SBPropertyDescriptor createTopicFieldOption(boolean includeSpaces) throws IntrospectionException {
        // includeSpaces adds the same three-space indent, for when the field is shown as a
        // sub-option of another property.
        return new SBPropertyDescriptor(TOPIC_FIELD_PARAMETER_NAME, beanClass).displayName((includeSpaces ? "   " : "") + TOPIC_FIELD_DISPLAY_NAME)
                .description("The name of the field in the incoming tuple that contains the topic.").optional();
    }

    /**
     * Property descriptor for creating the QoS field option for input/output
     * ports.
     * 
     * @param includeSpaces
     *            if the display name should include leading space characters
     * @return the Qos field property descriptor
     * 
     * @throws IntrospectionException
     *             an error occured while getting introspection information
     */
    public SBPropertyDescriptor createQosFieldOption(boolean includeSpaces) throws IntrospectionException {
        // The description lists the three MQTT QoS levels, 0 to 2.
        return new SBPropertyDescriptor(QOS_FIELD_PARAMETER_NAME, beanClass).displayName((includeSpaces ? "   " : "") + QOS_FIELD_DISPLAY_NAME)
                .description("The name of the field in the incoming tuple that contains the qos. (0-At most once, 1-At least once, 2-Exactly once)")
                .optional();
    }

    /**
     * Adds extra command field options if needed
     * 
     * @param descriptors
     *            the current list of descriptors
     * @throws IntrospectionException
     *             an error occured while getting introspection information
     */
    public void addExtraCommandFieldOptions(ArrayList<SBPropertyDescriptor> descriptors) throws IntrospectionException {

    }

    /**
     * Method to create a string that prints out the available commands.
     * 
     * @return the string containing the currently available commands.
     */
    public String availableCommansString() {
        // Subclasses that accept more commands override this, so the command field description
        // lists them.
        return "Available commands are: Connect, Disconnect";
    }

    /**
     * Property descriptor for creating the Advance Field that will contain the
     * properties for the adapter which can change the operation of the adapter
     * 
     * @param includeSpaces
     *            if the display name should include leading space characters
     * @return the Advance Field Property Descriptor
     * @throws IntrospectionException
     *             error while getting introspection information
     */
    public SBPropertyDescriptor createAdvanceFieldOption(boolean includeSpaces) throws IntrospectionException {
        // includeSpaces indents this entry the same way as the topic and QoS options.
        return new SBPropertyDescriptor(ADVANCE_FIELD_PARAMETER_NAME, beanClass).displayName((includeSpaces ? "   " : "") + ADVANCE_FIELD_DISPLAY_NAME)
                .description("The name of the fields configuring the adapter properties").optional();

    }

    /**
     * Adds extra properties to show before the log level property. Can be used
     * by sub classes to terminate display properties at a logical point that is
     * not the end of the list.
     * 
     * @param descriptors
     *            List of descriptors
     * @throws IntrospectionException
     *             an error occured while getting introspection information
     */
    public void addExtraPropertiesBeforeLog(ArrayList<SBPropertyDescriptor> descriptors) throws IntrospectionException {

    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The default order is: connection, control port, command field, subclass command extras,
        // status port, subclass extras, then log level last. Subclasses with fewer options, such
        // as MQTTClientAck, override the whole method.
        try {
            ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>();
            descriptors.add(createConfigurationChooserPropertyDescriptor());

            descriptors.add(createEnableControlPortOption());

            descriptors.add(createCommandFieldOption());

            // The hooks add entries in place, so whatever they append appears at exactly this
            // point in the list.
            addExtraCommandFieldOptions(descriptors);

            descriptors.add(createEnableStatusPortOption());

            addExtraPropertiesBeforeLog(descriptors);

            descriptors.add(createLogLevelOption());

            return descriptors.toArray(new SBPropertyDescriptor[] {});
        } catch (XPathExpressionException e) {
            // Besides IntrospectionException, the only checked exception comes from the chooser
            // XPath. It is wrapped unchecked to fit the signature.
            throw new RuntimeException(e);
        }
    }
}
