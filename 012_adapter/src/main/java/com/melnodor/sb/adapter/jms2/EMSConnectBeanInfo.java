/*
 * JavaBeans introspection info for EMSConnect, inherited unchanged from JMSConnectBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSConnectBeanInfo extends JMSConnectBaseBeanInfo {

}
