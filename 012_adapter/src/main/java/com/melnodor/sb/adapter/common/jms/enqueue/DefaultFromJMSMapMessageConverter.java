package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Default implementation used to convert a JMS MapMessage into a
 * StreamBase {@link Tuple}.
 *
 * The method used to find the field name is the same as methods in
 * the super class. The only difference is the JMS body is a {@link MapMessage}
 * in addition to the JMS Header and JMS Property information.
 *
 */
public class DefaultFromJMSMapMessageConverter extends DefaultFromJMSMessageConverterBase
{
	/**
	 * Map of FieldId to JMS Message Body property name. This is a Map so that
	 * we can continue if we do not find one of these in some JMS messages.
	 */
	protected final Map<Integer,String> _fieldsInBody = new HashMap<Integer,String>();
	/**
	 * Map of FieldId to JMS Message Body property name for TIMESTAMP fields.
	 * This is a Map so that we can continue if we do not find one of these
	 * in some JMS messages.
	 */
	protected final Map<Integer,String> _timestampFieldsInBody = new HashMap<Integer,String>();

	/**
	 * Constructor
	 */
	public DefaultFromJMSMapMessageConverter()
	{
		// just iinit superclass.
	}


	@Override
	public Object convertFromJMSMessage(Message message) throws StreamBaseException
	{
		super.convertFromJMSMessage(message);

		if (_config == null)
			// no configuration yet, nothing to convert into.
			return null;

		// The message must be a MapMessage; any other type throws ClassCastException.
		MapMessage mapMessage = (MapMessage) message;
		for (Map.Entry<Integer,String> entry : _fieldsInBody.entrySet())
		{
			Integer field = entry.getKey();
			String jmsName = entry.getValue();

			Object value = null;
			try
			{
				// JMS returns null for a name missing from the map, so an absent entry sets the
				// field to null. A JMSException skips the field, leaving the value cleared by the
				// base class.
				value = mapMessage.getObject(jmsName);
			}
			catch (JMSException e)
			{
				// TODO figure out correct jms exception to catch
				continue; // skip if not in jms
			}

			try
			{
				// A failed set is logged and the loop moves on, so one bad value does not drop the
				// message.
				_tuple.setField(field, value);
			}
			catch (TupleException tupleException)
			{
				_config.getLogger().error("Failed to set field " +
						_fieldNames[field] + " on tuple with value " +
						value);
				_config.getLogger().error("", tupleException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
		}

		for (Map.Entry<Integer,String> entry : _timestampFieldsInBody.entrySet())
		{
			Integer field = entry.getKey();
			String jmsName = entry.getValue();

			Object value = null;
			try
			{
				value = mapMessage.getObject(jmsName);
			}
			catch (JMSException e)
			{
				// TODO figure out correct jms exception to catch
				continue; // skip if not in jms
			}

			try
			{
				// Null is written directly because convertValueToTimestamp cannot handle a null
				// value.
				if (value == null)
				{
					_tuple.setNull(field);
					continue;
				}

				// need to convert timestamp in JMS form to a StreamBase Timestamp
				value = convertValueToTimestamp(mapMessage, field, value);
				_tuple.setField(field, value);
			}
			catch (TupleException tupleException)
			{
				_config.getLogger().error("Failed to set field " +
						_fieldNames[field] + " on tuple with value " +
						value);
				_config.getLogger().error("", tupleException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
		}
		return _tuple;
	}


	@Override
	protected synchronized void cacheFields()
	{
		// super must run first. It sets _hasDeliveryTimeField and the header and property maps,
		// which this loop depends on to skip those fields.
		super.cacheFields();

		for (Schema.Field field : _config.getSchema().fields())
		{
			String fieldName = field.getName();
			if ( _hasDeliveryTimeField && _config.getDeliveryTimeFieldName().equals(fieldName))
				continue;

			if (_config.getJMSHeaderMap().containsKey(fieldName))
				continue;

			if (_config.getJMSPropertyMap().containsKey(fieldName))
				continue;

			// anything else is assumed to be in the JMS map message body

			String jmsName = _config.getNameMap().get(fieldName);
			// Without a name map entry, the JMS map key is the StreamBase field name itself.
			if (jmsName == null)
				jmsName = fieldName;

			// TIMESTAMP fields go to a separate map because their values must be converted before
			// setting.
			if (!field.getDataType().equals(DataType.TIMESTAMP))
				_fieldsInBody.put(field.getIndex(), jmsName);
			else
				_timestampFieldsInBody.put(field.getIndex(), jmsName);
		}
	}
}
