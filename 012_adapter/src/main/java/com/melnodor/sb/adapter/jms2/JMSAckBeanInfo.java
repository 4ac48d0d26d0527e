/*
 * Bean info for JMSAck that reuses its parent's filtered descriptors unchanged.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSAckBeanInfo extends JMSAckBaseBeanInfo {

    public JMSAckBeanInfo() {
        super();
    }

}
