/*
 * JavaBeans introspection info for EMSRequestReply, inherited unchanged from
 * JMSRequestReplyBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSRequestReplyBeanInfo extends JMSRequestReplyBaseBeanInfo {

}
