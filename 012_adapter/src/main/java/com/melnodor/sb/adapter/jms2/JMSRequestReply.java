/*
 * Defines the request/reply operator and passes its short and full display names to the base
 * constructor. It has no other members, so all behavior comes from JMSRequestReplyBase.
 */
package com.melnodor.sb.adapter.jms2;

/**
 * Provides Request-Reply messaging for JMS.
 */
public class JMSRequestReply extends JMSRequestReplyBase
{
	private static final long serialVersionUID = 2087725124337670617L;
	protected static final String ADAPTER_SHORT_NAME = "JMS Request/Reply";
	protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS Request/Reply Operations";
	
	public JMSRequestReply()  {  super(ADAPTER_SHORT_NAME, ADAPTER_NAME);  }
}
