/*
 * Bean info for JMSConnect that reuses its parent's filtered descriptors unchanged.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSConnectBeanInfo extends JMSConnectBaseBeanInfo {

    public JMSConnectBeanInfo() {
        super();
    }

}
