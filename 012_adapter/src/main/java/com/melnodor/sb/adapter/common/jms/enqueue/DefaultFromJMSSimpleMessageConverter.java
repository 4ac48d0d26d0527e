package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Message;

/**
 * Does nothing with body information. This object assumes that the
 * message body information is nto desired in this stream.
 *
 *
 */
public class DefaultFromJMSSimpleMessageConverter extends DefaultFromJMSMessageConverterBase
{
	/**
	 * Constructor for object. Does nothing with JMS Message body.
	 */
	public DefaultFromJMSSimpleMessageConverter()
	{
		super();
	}

	@Override
	public Object convertFromJMSMessage(Message message) throws StreamBaseException
	{
		// Without a config, _tuple is still null, so null is returned as in the base class. The
		// message body is never read.
		super.convertFromJMSMessage(message);
		// DO nothing - we now have all static and header data values, and
		//   dont care about the payload. return out tuple.
		return _tuple;
	}
}
