/*
 * Concrete connect/disconnect operator that passes only its display names to the base class, which
 * defines its ports, schemas and helper.
 */
package com.melnodor.sb.adapter.jms2;

/**
 * Command for JMS connecting and disconnecting
 */
public class JMSConnect extends JMSConnectBase {

    private static final long serialVersionUID = 2081125124006670671L;

    protected static final String ADAPTER_SHORT_NAME = "JMS Connect";

    /**
     * Adapter Catalog Name
     */
    protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";

    public JMSConnect() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

}
