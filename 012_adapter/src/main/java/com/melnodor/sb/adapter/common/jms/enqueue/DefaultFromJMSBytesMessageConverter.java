package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Default implementation used to convert a JMS BytesMessage into.
 * a StreamBase {@link Tuple}.
 *
 * This object assumes that the StreamBase schema contains a field
 * which will be populate with the value of JMSBody contents.
 * This field will be searched for in the following order:
 *
 * 1. if the custom settings name a field, we will search for a field
 * with that name.
 * 2. if a field is named bytes
 * 3. if a field is named Bytes
 * 4. if a field is named payload
 * 5. if a field is named Payload
 * 6. the schema will be searched for the first BLOB body field available.
 *
 * All other fields are handled as in the base class.
 *
 *
 */
public class DefaultFromJMSBytesMessageConverter extends DefaultFromJMSMessageConverterBase
{
	/**
	 * Index of the BLOB field that receives the body, or -1 when there is none. Only cacheFields
	 * sets it, so it stays -1 until a config is applied.
	 */
	private int _bytesFieldIdx;

	/**
	 * constructor
	 */
	public DefaultFromJMSBytesMessageConverter()
	{
		_bytesFieldIdx = -1;
	}

	@Override
	public Object convertFromJMSMessage(Message message) throws StreamBaseException
	{
		super.convertFromJMSMessage(message);
		// The superclass returns null when there is no config. _tuple is still null then, so stop
		// before touching it.
		if (_config == null)
			// no configuration yet, nothing to convert into.
			return null;

		if (_bytesFieldIdx == -1)
			// no bytes field to store the payload in. just return tuple
			// with static and header fields populated.
			return _tuple;

		// The message must be a BytesMessage; any other type throws ClassCastException here.
		BytesMessage bytesMessage = (BytesMessage) message;
		try
		{
			// The whole body is read into one array sized from getBodyLength. A message whose body
			// cannot be read is dropped rather than sent with an empty field.
			byte[] body = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(body);
			_tuple.setBlobBuffer(_bytesFieldIdx, ByteArrayView.makeView(body));
		}
		catch (JMSException e)
		{
			_config.getLogger().error("Failed to get body length, dropping message " + bytesMessage);
			return null;
		}

		return _tuple;
	}

	@Override
	protected synchronized void cacheFields()
	{
		super.cacheFields();

		String customSettings = _config.getCustomSettings();
		Schema sch = _config.getSchema();

		// Each failed lookup leaves -1, so the first name found wins, in this order. Only that
		// first match is type-checked. For example, a non-BLOB "bytes" field stops the search
		// before "payload" is tried, and selection falls to the first-BLOB scan below.
		if ((_bytesFieldIdx = sch.getFieldIndex(customSettings)) != -1 ||
				(_bytesFieldIdx = sch.getFieldIndex("bytes")) != -1     ||
				(_bytesFieldIdx = sch.getFieldIndex("Bytes")) != -1     ||
				(_bytesFieldIdx = sch.getFieldIndex("payload")) != -1   ||
				(_bytesFieldIdx = sch.getFieldIndex("Payload")) != -1)
		{
			// check type of bytes field.
			if (!sch.getField(_bytesFieldIdx).getDataType().equals(DataType.BLOB))
			{
				_config.getLogger().debug(
					String.format("Found a field named %s, but it is not of type BLOB " +
								  "so it cannot be used to contain the BytesMessage payload",
								  _config.getSchema().getField(_bytesFieldIdx).getName()));
				_bytesFieldIdx = -1;
			}
			else
			{
				return;
			}
		}

		// here when we could not find a specific field name, OR
		// found one, but it was the wrong type. Fall through and see
		// if we can find a field of the right type.

		_bytesFieldIdx = findFirstBodyFieldOfType(DataType.BLOB);
		if (_bytesFieldIdx == -1)
		{
			_config.getLogger().error("Could not find a BLOB field in the StreamBase " +
				"schema to contain the payload of incoming JMS BytesMessages");
		}
		else
		{
			_config.getLogger().debug(
				String.format("Found a BLOB field named %s; this will be used to " +
							  "contain the BytesMessage payload",
							  _config.getSchema().getField(_bytesFieldIdx).getName()));
		}
	}
}
