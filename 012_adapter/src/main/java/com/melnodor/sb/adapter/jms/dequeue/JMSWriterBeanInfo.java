package com.melnodor.sb.adapter.jms.dequeue;

/**
 * Identical in form and function to its superclass.
 */
public class JMSWriterBeanInfo extends JMSWriterBaseBeanInfo {}
