/*
 * Generic JMS ack operator: it is JMSAckBase constructed with its own short and full display
 * names, with nothing else overridden.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSAck extends JMSAckBase {
	private static final long serialVersionUID = 2081125124006670617L;
	protected static final String ADAPTER_SHORT_NAME = "JMS Ack";
	protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";

	public JMSAck() {
		super(ADAPTER_SHORT_NAME,ADAPTER_NAME);
	}

	
}
