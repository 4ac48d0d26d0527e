package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.Message;

/**
 * This interface defines the class which is used to convert a {@link Tuple}
 * into a standard JMS {@link Message}.
 *
 */
public interface ToJMSMessageConverter {
	
	/**
	 * Converts the Tuple into a JMS Message Object.
	 * @param t - The Tuple to convert
	 * @return The converted message, an instance of a JMS Message object
	 * @throws StreamBaseException if there was an error while converting the Tuple.
	 */
	public Message convertToJMSMessage(Tuple t) throws StreamBaseException;

	/**
	 * Getter for the configuration
	 * @return the configuration that this instance was initialized with
	 */
	public ToJMSMessageConverterConfig getConfig();

	/**
	 * Used to inject runtime dependencies for the converter.
	 * @param config The configuration being used for this converter
	 */
	public void setConfig(ToJMSMessageConverterConfig config);
}
