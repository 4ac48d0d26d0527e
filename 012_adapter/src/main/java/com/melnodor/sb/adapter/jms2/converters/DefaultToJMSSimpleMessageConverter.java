/*
 * Builds a JMS Message with no body for a tuple by creating it from the configured session and
 * letting the base class apply header and property values.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This is a simple class for converting a {@link
 * Tuple} to a JMS {@link Message}.
 *
 */
public class DefaultToJMSSimpleMessageConverter extends DefaultToJMSMessageConverterBase {

	
	
	public Message convertToJMSMessage(Tuple t) throws StreamBaseException {

		if (config == null) {
			return null;
		}

		Message simpleMessage = null;
		try {
			// The shared session is locked while the message is created, since a JMS session is
			// not meant for concurrent use.
			synchronized(config.getSession()) {
				simpleMessage = config.getSession().createMessage();
			}
		} catch (final JMSException jmse) {
			// The failure is logged only the first time, but the exception is thrown on every
			// call.
			if (!haveLoggedErrorFor.contains("create simple message")) {
				config.getLogger().error("Could not create Message: " + jmse.getLocalizedMessage());
				if (config.getLogger().isDebugEnabled())
					config.getLogger().debug("", jmse);
				haveLoggedErrorFor.add("create simple message");
			}
			throw new StreamBaseException("Could not create Message", jmse);
		}
		
		super.convertToJMSMessage(t, simpleMessage);
		return simpleMessage;
	}
}
