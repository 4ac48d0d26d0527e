/*
 * Concrete commit/rollback operator that only passes its short display name and catalog name to
 * the base class. The base class defines all ports, schemas and the helper.
 */
package com.melnodor.sb.adapter.jms2;

/**
 * Command for JMS commit/rollback
 */
public class JMSCommit extends JMSCommitBase {

    private static final long serialVersionUID = 2081125124660070617L;

    protected static final String ADAPTER_SHORT_NAME = "JMS Commit";

    /**
     * Adapter Catalog Name
     */
    protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";

    public JMSCommit() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

}
