/*
 * Supplies the property descriptors for the commit operator by leaving out the destination,
 * server, connect-on-startup and JMS schema settings from the inherited set. These settings play
 * no part in acting on an existing session.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class JMSCommitBaseBeanInfo extends JMSOperatorBaseBeanInfo {

    public JMSCommitBaseBeanInfo() {
        super();
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // The inherited descriptors are the starting point; kept ones stay in their original
        // order.
        SBPropertyDescriptor[] props = super.getPropertyDescriptorsChecked();

        // Filter out properties this operator does not use
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        for (SBPropertyDescriptor prop : props) {
            if (prop.getName() != "destinationType"
                    && prop.getName() != "destinationName"
                    && prop.getName() != "serverName"
                    && prop.getName() != "connectOnStartup"
                    && prop.getName() != "jmsPropertiesSchema"
                    && prop.getName() != "jmsBodySchema") {
                p.add(prop);
            }
        }
        // Converts the kept descriptors to an array; if none pass, the array is empty.
        return p.toArray(new SBPropertyDescriptor[0]);
    }

}
