/*
 * Exposes the consumer base's property descriptors unchanged for the consumer operator.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSConsumerBeanInfo extends JMSConsumerBaseBeanInfo {
}
