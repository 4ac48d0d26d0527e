package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Message;

/**
 * setConfig must be given a config before conversion. The default converters return null from
 * convertToJMSMessage while no config is set.
 */
public interface ToJMSMessageConverter
{
	/** Converts the provided StreamBase object into a JMS message.
	 * Typically, this is a Tuple.
	 *
	 * @param object The incoming data.
	 *
	 * @return The corresponding JMS Message.
	 *
	 * @throws StreamBaseException If the provided StreamBase object cannot be
	 * converted into a JMS Message.
	 */
	public Message convertToJMSMessage(Object object)
	    throws StreamBaseException;
	
	/** Returns a reference to the object's current configuration object.
	 * @return The configuration object.
	 */
	public ToJMSMessageConverterConfig getConfig();

	/** Sets the object's configuration.
	 *@param config The new configuration for the object.
	 */
	public void  setConfig(ToJMSMessageConverterConfig config);


}
