/*
 * Creates a plain JMS Message with no body. Only the base class's cached property and header
 * mappings are applied to each tuple.
 */
package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.StreamBaseException;

import javax.jms.JMSException;
import javax.jms.Message;

public class DefaultToJMSSimpleMessageConverter
						extends DefaultToJMSMessageConverterBase
{
	
	@Override
	public Message convertToJMSMessage(Object object)
		throws StreamBaseException
	{
		if (_config == null) { return null; }

		//Object passed in is a tuple
		Message simpleMessage = null;
		try
		{
			// Every converter locks the session while creating messages, so this creation does not
			// run at the same time as theirs.
			synchronized (_config.getSession())
			{
				simpleMessage = _config.getSession().createMessage();
			}
		}
		catch (final JMSException jmsException) 
		{
			// The failure is logged once per converter instance, but the exception is still thrown
			// on every call.
			if (!_haveLoggedErrorFor.contains("create message")) 
			{
				_config.getLogger().error("Could not create Message.");
				_config.getLogger().error("", jmsException);
				_haveLoggedErrorFor.add("create message");
			}
			throw new StreamBaseException("Could not create Message", jmsException);
		}

		//Everything I need comes from my parent.
		super.convertToJMSMessage(object, simpleMessage);
		
		// Header failures in the base call propagate as StreamBaseException, while property
		// failures are only logged.
		return simpleMessage;
	}
}
