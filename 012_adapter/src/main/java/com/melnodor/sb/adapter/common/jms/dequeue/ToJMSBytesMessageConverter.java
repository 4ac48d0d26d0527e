package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.SBByteOrder;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/** Adapter subclass responsible for converting outgoing StreamBase data into
 * JMS Messages.
 */
public class ToJMSBytesMessageConverter implements ToJMSMessageConverter
{
	/**
	 * Must be set through setConfig before converting. There is no null check, so an unset config
	 * throws NullPointerException.
	 */
	private ToJMSMessageConverterConfig config = null;
	
	/** Serializes the provided StreamBase tuple into a JMS BytesMessage,
	 * preceded by the protocol version and the tuple's byte order.
	 *
	 * @param object The Tuple to convert.
	 *
	 * @return The JMS BytesMessage holding the serialized tuple.
	 */
	@Override
	public Message convertToJMSMessage(Object object)
	    throws StreamBaseException
	{
		// Message layout: an int protocol version, an int byte-order code, then the serialized
		// tuple. BytesMessage.writeInt writes big-endian, and readers must follow the same order.
		final Tuple tuple = (Tuple) object;

		BytesMessage bytesMessage;
		try
		{
			synchronized (config.getSession())
			{
				bytesMessage = config.getSession().createBytesMessage();
			}
		}
		catch (JMSException e)
		{
			config.getLogger().error("Could not create BytesMessage");
			config.getLogger().error("", e);
			throw new StreamBaseException("Could not create BytesMessage", e);
		}

		// The buffer is sized exactly to the tuple's serialized length and filled from offset 0.
		int bodyLen = tuple.getTupleLength();
		byte [] body = new byte[bodyLen];
		tuple.serialize(body,0);
		
		try
		{
			// now put info into bytesmessage
			bytesMessage.writeInt(Protocol.PROTOCOL_VERSION);
			bytesMessage.writeInt(SBByteOrder.getOrder(tuple.getByteOrder()));
			bytesMessage.writeBytes(body);
		}
		catch (JMSException e)
		{
			config.getLogger().error("Error writing to JMS message");
			config.getLogger().error("", e);
			throw new StreamBaseException("Error writing JMS message", e);
		}
		return bytesMessage;
	}
	
	@Override
	public ToJMSMessageConverterConfig getConfig()
	{
		return this.config;
	}
	@Override
	public void  setConfig(ToJMSMessageConverterConfig config)
	{
		// Unlike the base class converters, this config can be replaced at any time.
		this.config = config;
	}
}
