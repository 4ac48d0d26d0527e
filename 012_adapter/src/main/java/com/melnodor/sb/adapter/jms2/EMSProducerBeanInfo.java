/*
 * JavaBeans introspection info for EMSProducer, inherited unchanged from JMSProducerBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSProducerBeanInfo extends JMSProducerBaseBeanInfo {

}
