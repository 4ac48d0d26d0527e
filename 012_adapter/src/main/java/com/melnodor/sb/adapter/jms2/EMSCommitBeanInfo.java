/*
 * JavaBeans introspection info for EMSCommit, inherited unchanged from JMSCommitBaseBeanInfo.
 */
package com.melnodor.sb.adapter.jms2;

public class EMSCommitBeanInfo extends JMSCommitBaseBeanInfo {

}
