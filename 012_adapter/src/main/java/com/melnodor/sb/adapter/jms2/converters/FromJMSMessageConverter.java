package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.Message;

/**
 * This interface defines a class which is used to convert a {@link Message}
 * into a {@link Tuple}.
 *
 */
public interface FromJMSMessageConverter {

	/**
	 * Converts the JMS Message into a Tuple.
	 * @param msg - The JMS Message to convert
	 * @return The converted Tuple
	 * @throws StreamBaseException if there was an error while converting the message.
	 */
	public Tuple convertFromJMSMessage(Message msg) throws StreamBaseException;
	
	/**
	 * Used to inject runtime dependencies for the converter.
	 * @param config The configuration being used for this converter
	 */
	public void setConfig(FromJMSMessageConverterConfig config);

}
