/*
 * Supplies the ack adapter's design-time properties, binding them to MQTTClientAck and listing
 * only the connection chooser, the status-port switch and the log level, without the control-port
 * and command-field entries of the base list.
 */
package com.melnodor.sb.adapter.mqtt.client.ack;

import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommonBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

public class MQTTClientAckBeanInfo extends MQTTClientCommonBeanInfo {

    @Override
    public void setBeanClass() {
        this.beanClass = MQTTClientAck.class;

    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        try {

            ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>();

            descriptors.add(createConfigurationChooserPropertyDescriptor());

            descriptors.add(createEnableStatusPortOption());

            descriptors.add(createLogLevelOption());

            // The list order sets the order in which the properties are presented.
            return descriptors.toArray(new SBPropertyDescriptor[] {});
        } catch (XPathExpressionException e) {
            // XPath errors from the connection chooser are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
