package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/** Converts incoming tuples to JMS BytesMessages.  Both the body and header fields can be inserted.
 * 
 * The class searches for the bytes payload in the following order
 * <ol>
 *    <li>The field name given in the custom settings</li>
 *    <li>The following names in order <code>"bytes", "Bytes", "payload", or "Payload"</code></li>
 *    <li>The first BLOB body field in the schema</li>
 * </ol>
 *
 */
public class DefaultToJMSBytesMessageConverter
	extends DefaultToJMSMessageConverterBase
{
	//Index of the BLOB field used as the message payload, or -1 if there is none.
	private int _bytesFieldIdx = -1;
	
	/**
	 * Runs once, from setConfig, after the base class has filled the header and property caches.
	 * Choosing the payload field here keeps the lookup off the per-tuple path.
	 */
	@Override
	protected synchronized void cacheFields()
	{
		super.cacheFields();

		// These by-name lookups do not skip fields mapped to headers or properties. Such a field
		// can be both the payload and a header or property.
		final String customSettings = _config.getCustomSettings();
		final Schema sch = _config.getSchema();

		// Look for an appropriate field in the body of the tuple for the bytes payload
		if ((_bytesFieldIdx = sch.getFieldIndex(customSettings)) != -1 ||
			(_bytesFieldIdx = sch.getFieldIndex("bytes")) != -1 ||
			(_bytesFieldIdx = sch.getFieldIndex("Bytes")) != -1 ||
			(_bytesFieldIdx = sch.getFieldIndex("payload")) != -1 ||
			(_bytesFieldIdx = sch.getFieldIndex("Payload")) != -1 
			)
		{
			//We found a field, but make sure it is a BLOB, or punt
			if (sch.getField(_bytesFieldIdx).getDataType().equals(DataType.BLOB))
			{
				return;
			}
			else
			{
				_config.getLogger().debug(String.format(
										  "Found a field named %s, but it is not of type BLOB so " +
										  "it cannot be used to initialize the BytesMessage payload",
										  _config.getSchema().getField(_bytesFieldIdx).getName()));
				
				// The search does not move on to the next candidate name. If "bytes" exists but is
				// not a BLOB, a BLOB named "payload" is used only if it is also the first BLOB
				// body field.
				_bytesFieldIdx = -1;
			}
		}


		
		//We couldn't find the custom setting, bytes, or payload, check the first BLOB body field.
		_bytesFieldIdx = this.findFirstBodyFieldOfType(DataType.BLOB);
	
		// With no payload field, messages still go out, carrying only headers and properties.
		if (_bytesFieldIdx == -1)
		{
			_config.getLogger().error("Could not find a BLOB field in the StreamBase schema to initialize the payload of outgoing JMS BytesMessages");
		}
		else
		{
			_config.getLogger().debug(String.format("Found a BLOB field named %s; this will be used to initialize the BytesMessage payload", 
													_config.getSchema().getField(_bytesFieldIdx).getName()));
		}
		
	}

	@Override
	public Message convertToJMSMessage(Object object) throws StreamBaseException
	{
		// No config means setConfig was never called. The caller gets null, not an exception.
		if (_config == null) { return null; }


		//Object passed in is a tuple
		BytesMessage bytesMessage = null;
		final Tuple tuple = (Tuple) object;
		try
		{
			// Per the JMS standard a Session is single-threaded, so creation is serialized on the
			// session object.
			synchronized (_config.getSession())
			{
				bytesMessage = _config.getSession().createBytesMessage();
			}
		}
		catch (JMSException jmsException) 
		{
			// The error is logged once per converter, but the exception is thrown on every
			// failure.
			if (!_haveLoggedErrorFor.contains("create bytes message")) 
			{
				_config.getLogger().error("Could not create BytesMessage.");
				_config.getLogger().error("", jmsException);
				_haveLoggedErrorFor.add("create bytes message");
			}
			throw new StreamBaseException("Could not create BytesMessage", jmsException);
		}

		// let parent class do properties and headers
		super.convertToJMSMessage(object, bytesMessage);
		
		if (_bytesFieldIdx != -1)
		{
			ByteArrayView bav = null;;		
			// A null BLOB leaves the body empty. A write failure is logged every time, and the
			// message is still returned without a payload.
			if (!tuple.isNull(_bytesFieldIdx))
			{
				bav = tuple.getBlobBuffer(_bytesFieldIdx);
			}

			try
			{
				if (bav != null)
				{
					// Only the view's slice is written, because the backing array can be larger
					// than the value.
					bytesMessage.writeBytes(bav.array(), bav.offset(), bav.length());
				}
			}
			catch (final JMSException e)
			{
				_config.getLogger().error("BytesMessage converter: Error setting payload on BytesMessage");
			}
		}
		return bytesMessage;
	}
}
