/*
 * JavaBeans introspection info for EMSAck, inherited unchanged from JMSAckBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSAckBeanInfo extends JMSAckBaseBeanInfo {

}
