/*
 * JavaBeans introspection info for EMSConsumer, inherited unchanged from JMSConsumerBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSConsumerBeanInfo extends JMSConsumerBaseBeanInfo {

}
