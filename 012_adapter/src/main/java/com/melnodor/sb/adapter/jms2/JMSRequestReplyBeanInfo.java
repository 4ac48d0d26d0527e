/*
 * Inherits every property descriptor from the request/reply base unchanged.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSRequestReplyBeanInfo extends JMSRequestReplyBaseBeanInfo {
	
}
