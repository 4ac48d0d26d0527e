package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Message;

/**
 * A null result from convertFromJMSMessage means the message is dropped. The converters shown read
 * their settings from the config, so setConfig must come before conversion.
 */
public interface FromJMSMessageConverter {
	/**
	 * Create a Tuple from the given JMS message. This must be thread-safe, as it may be called from multiple threads, or be associated with multiple adapters or destinations.
	 * @param msg
	 * @return The populated Tuple, or <code>null</code> if no tuple can be created from the given JMS message
	 * @throws StreamBaseException
	 */
	public Object convertFromJMSMessage(Message msg) throws StreamBaseException;
	
	public FromJMSMessageConverterConfig getConfig();
	
	public void setConfig(FromJMSMessageConverterConfig config);
}
