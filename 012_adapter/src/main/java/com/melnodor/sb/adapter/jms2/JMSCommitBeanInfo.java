/*
 * Bean info for JMSCommit that reuses its parent's filtered descriptors as they are.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSCommitBeanInfo extends JMSCommitBaseBeanInfo {

    public JMSCommitBeanInfo() {
        super();
    }

}
