package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.Message;

/**
 * {@link FromJMSMessageConverter} which builds tuples for the
 * default field configuration for a StreamBase JMS Client receiver, assuming
 * the field configuration of the adapter is the default
 */
public class DefaultFromJMSSimpleMessageConverter extends DefaultFromJMSMessageConverterBase {
	
	/**
	 * Adds no body handling. The tuple holds only the header and property fields filled by the
	 * base class.
	 */
	@Override
	public Tuple convertFromJMSMessage(Message message) throws StreamBaseException {
        return super.convertFromJMSMessage(message);
	}
	

}
