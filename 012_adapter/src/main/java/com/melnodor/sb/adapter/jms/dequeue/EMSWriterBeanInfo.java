package com.melnodor.sb.adapter.jms.dequeue;

/**
 * EMSWriterBeanInfo is a customizing class for the EMS version of the
 * JMS writer operator.
 */
public class EMSWriterBeanInfo extends JMSWriterBaseBeanInfo {

}
