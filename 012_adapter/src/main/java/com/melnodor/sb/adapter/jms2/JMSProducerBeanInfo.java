/*
 * Reuses the producer property list unchanged and adds no descriptors.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSProducerBeanInfo extends JMSProducerBaseBeanInfo
{

}
