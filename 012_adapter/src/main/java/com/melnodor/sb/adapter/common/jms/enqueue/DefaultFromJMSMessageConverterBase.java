package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * This is the default converter for incoming JMS Messages.
 *
 * The following methods are used to get a field name to populate as a JMS
 * Message is converted into a StreamBase {@link Tuple}.
 *
 * 1. Search the JMS message Header information for a field with the same name
 *    as a field in the StreamBase schema.
 *    This is used to get information like the messages ReplyTo and Destination
 *    header values. We also look at TimeStamp values in this part.
 * 2. Search the JMS message property information for a field with the same
 *    name as a field in the StreamBase schema.
 * 3. Anything not populated in the Header or PRoperties part is placed in this
 *    part of the tuple
 *
 * This behavior may be changed by extending this object.
 */
public class DefaultFromJMSMessageConverterBase implements FromJMSMessageConverter
{
	/**
	 * Formatter used used to parse a String version of a Java Timestamp
	 */
	protected DateFormat _dateFormat = new SimpleDateFormat();
	/**
	 * the StreamBase field for the deliveryTime, or <b>null</b> if the
	 * schema did not include this optional field.
	 */
	protected Schema.Field _deliveryTimeField;
	/**
	 * the DataType of the DeliveryTimeField if one exists
	 */
	protected DataType _deliveryTimeDatatype;
	/**
	 * true if the StreamBase stream has a field to hold the tuples delivery time.
	 */
	protected boolean _hasDeliveryTimeField;
	/**
	 * {@link Tuple} used by object to aggregate field values.
	 */
	protected Tuple _tuple;
	/**
	 * {@link FromJMSMessageConverterConfig} used by objects of this class get access to
	 * the schema, logger and any parameter information provided by the adapter.
	 */
	protected FromJMSMessageConverterConfig _config;

	/**
	 * Field names indexed by field index, used only in log messages. Set in setConfig.
	 */
	protected String[] _fieldNames;
	/**
	 * Map of FieldId to JMS Message header call that is used to populate the
	 * field in the tuple. This is a Map so that we can continue if we do not
	 * implement one of these in some JMS message implementations.
	 */
	protected final Map<Integer,Method> _fieldsInHeader = new HashMap<Integer,Method>();
	/**
	 * Map of FieldId to JMS Message header call that is used to populate the
	 * field in the tuple. This is a Map so that we can continue if we do not
	 * implement one of these in some JMS message implementations.
	 */
	protected final Map<Integer,Method> _timestampFieldsInHeader = new HashMap<Integer,Method>();
	/**
	 * Map of FieldId to JMS Message property name that is used to populate the
	 * field in the tuple. This is a Map so that we can continue if we do not
	 * implement one of these in some JMS mesage implementations.
	 */
	protected final Map<Integer,String> _fieldsInProperties = new HashMap<Integer,String>();
	/**
	 * Map of FieldId to JMS Message property name that is used to populate the
	 * field in the tuple. This is a Map so that we can continue if we do not
	 * implement one of these in some JMS message implementations.
	 */
	protected final Map<Integer,String> _timestampFieldsInProperties = new HashMap<Integer,String>();


	/**
     * Constructor to init this object.
	 */
	public DefaultFromJMSMessageConverterBase()
	{
		// dont need to init anything more than the final fields. lazy
		// init everything else in setConfig.
	}

	@Override
	public Object convertFromJMSMessage(Message message) throws StreamBaseException
	{
		if (_config == null)
		{
			// no where to put output report. just ignore tuple.
			return null;
		}

		// clear tuple from previous call.
		_tuple.clear();

		// The same tuple is cleared and refilled on every call and returned to the caller, so the
		// result must be used before the next call overwrites it. Fields not found in the message
		// stay cleared.
		if (_hasDeliveryTimeField)
			setDeliveryTime(message);

		for (Map.Entry<Integer,Method> entry : _fieldsInHeader.entrySet())
		{
			Integer field = entry.getKey();
			Method jmsHeaderMethod = entry.getValue();
			Object value = null;
			try
			{
				// Header getters take no arguments. Any exception, including one thrown by the
				// getter itself, skips this field only.
				value = jmsHeaderMethod.invoke(message);
				// need to get name off of destination when we find
				// them.
				if (value != null)
				{
					String methodName = jmsHeaderMethod.getName();
					// Destination and reply-to values are stored as their topic or queue name
					// rather than as the Destination object.
					if (methodName.equals("getJMSDestination") || methodName.equals("getJMSReplyTo"))
					{
						Destination valueAsDestination = (Destination) value;
						value = getDestinationName(message, valueAsDestination);
					}
				}
			}
			catch (Exception e)
			{
				// the method we got should be correct - cannot reproduce other than via code change, so not
				// localizing the message..
				_config.getLogger().error("could not invoke JMS header method "+jmsHeaderMethod.getName() + " field not set on tuple.");
				_config.getLogger().error("", e);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
				continue;
			}

			try
			{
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

		for (Map.Entry<Integer,Method> entry : _timestampFieldsInHeader.entrySet())
		{
			Integer field = entry.getKey();
			Method jmsHeaderMethod = entry.getValue();
			Object value = null;
			try
			{
				value = jmsHeaderMethod.invoke(message);
			}
			catch (Exception e)
			{
				// the method we got should be correct... cannot reproduce other than via code change, so not localizing the message.
				_config.getLogger().error("could not invoke JMS header method " + jmsHeaderMethod.getName() + " field not set on tuple:");
				_config.getLogger().error("", e);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
				continue;
			}

			try
			{
				// A null header value becomes a null field. Conversion is skipped because
				// convertValueToTimestamp dereferences the value.
				if (value == null)
				{
					_tuple.setNull(field);
					continue;
				}

				// need to convert timestamp in JMS form to a StreamBase Timestamp
				value = convertValueToTimestamp(message, field, value);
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

		for (Map.Entry<Integer,String> entry : _fieldsInProperties.entrySet())
		{
			Integer field = entry.getKey();
			String propertyName = entry.getValue();
			Object value = null;
			try
			{
				// JMS returns null for a property that is not set, so the field is set to null.
				// Only a JMSException skips the field.
				value = message.getObjectProperty(propertyName);
			}
			catch (JMSException e)
			{
				// TODO figure out correct jms exception to catch
				_config.getLogger().error("could not get JMS property " + propertyName + " field " + _fieldNames[field] + " not set on tuple.");
				_config.getLogger().error("", e);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
				continue; // skip if not in jms
			}

			try
			{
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

		for (Map.Entry<Integer,String> entry : _timestampFieldsInProperties.entrySet())
		{
			Integer field = entry.getKey();
			String propertyName = entry.getValue();
			Object value = null;
			try
			{
				value = message.getObjectProperty(propertyName);
			}
			catch (JMSException e)
			{
				// TODO figure out correct jms exception to catch
				_config.getLogger().error("could not get JMS property " + propertyName + " field " + _fieldNames[field] + " not set on tuple.");
				_config.getLogger().error("", e);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
				continue; // skip if not in jms
			}

			try
			{
				if (value == null)
				{
					_tuple.setNull(field);
					continue;
				}

				// need to convert timestamp in JMS form to a StreamBase Timestamp
				value = convertValueToTimestamp(message, field, value);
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

	/**
	 * Converts a String, Long or Double to a Timestamp. Returns null for any other type or a
	 * failed parse, and the caller then stores null. value must not be null.
	 */
	public Object convertValueToTimestamp(Message message, Integer field, Object value)
	{
		if (value instanceof String)
		{
			// _dateFormat holds the configured pattern only when the format has at least one
			// character; otherwise the default SimpleDateFormat parses.
			if (_config.getTimestampFormat() != null)
			{
				String stringValue = (String) value;
				Date dateValue = null;
				try
				{
					dateValue = _dateFormat.parse(stringValue);
				}
				catch (ParseException parseException)
				{
					_config.getLogger().error("Failed to parse timestamp value  " + value +
							" for field " + _fieldNames[field] + " setting to null in JMSMessage.");
					_config.getLogger().error("", parseException);
					if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
					return null;
				}
				return new Timestamp(dateValue);
			}

			// Without a format, the String falls through the Long and Double checks and reaches
			// the final error too. Two errors are logged and null is returned.
			_config.getLogger().error("Don't have string format needed to convert a String timestamp for " + _fieldNames[field]);
			if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
		}
		if (value instanceof Long)
		{
			Long longValue = (Long) value;
			// The long is passed through unchanged as the millisecond argument.
			return Timestamp.msecs(0,longValue);
		}
		if (value instanceof Double)
		{
			Double doubleValue = (Double) value;
			// The double is truncated toward zero before conversion, e.g. 1500.9 becomes 1500.
			Long longValue = new Long(doubleValue.longValue());
			return Timestamp.msecs(0, longValue);
		}
		_config.getLogger().error("Don't know how to convert a field of type " +
			value.getClass().getName() + " to a StreamBase timestamp.");
		if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
		return null;
	}

	public Object getDestinationName(Message message, Destination destination)
	{
		String name = null;
		// Any Destination that is not a Topic is cast to Queue, so one of neither type throws
		// ClassCastException. A JMSException yields null.
		if (destination instanceof javax.jms.Topic)
		{
			Topic topic = (Topic) destination;
			try
			{
				name = topic.getTopicName();
			}
			catch (JMSException jmsException)
			{
				_config.getLogger().error("Could not get name from destination in JMSHeader field, returning null.");
				_config.getLogger().error("", jmsException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
			return name;
		}
		else
		{
			Queue queue = (Queue) destination;
			try
			{
				name = queue.getQueueName();
			}
			catch (JMSException jmsException)
			{
				_config.getLogger().error("Could not get name from destination in JMSHeader field, returning null.");
				_config.getLogger().error("", jmsException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
			return name;
		}
	}

	private void setDeliveryTime(Message message)
	{
		// One clock reading per message. The field is written only for DOUBLE, TIMESTAMP or
		// STRING, the types cacheFields accepts.
		Calendar currentTime = Calendar.getInstance();

		if ( _deliveryTimeDatatype == DataType.DOUBLE)
		{
			try
			{
				// Integer division keeps whole seconds only, e.g. 12345 ms is stored as 12.0.
				_tuple.setDouble(_deliveryTimeField, currentTime.getTimeInMillis()/1000);
			}
			catch (TupleException tupleException)
			{
				_config.getLogger().error("Failed to set field " + _config.getDeliveryTimeFieldName() + " on tuple.");
				_config.getLogger().error("", tupleException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
		}
		else if (_deliveryTimeDatatype == DataType.TIMESTAMP)
		{
			Date currentTimeAsDate = currentTime.getTime();
			Timestamp currentTimeAsTimestamp = new Timestamp(currentTimeAsDate); // is in milliseconds.
			try
			{
				_tuple.setTimestamp(_deliveryTimeField, currentTimeAsTimestamp);
			}
			catch (TupleException tupleException)
			{
				_config.getLogger().error("Failed to set field " + _config.getDeliveryTimeFieldName() + " on tuple.");
				_config.getLogger().error("", tupleException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
		}
		else if (_deliveryTimeDatatype == DataType.STRING)
		{
			try
			{
				// Stores Calendar.toString() output, not a formatted date.
				_tuple.setString(_deliveryTimeField, currentTime.toString());
			}
			catch (TupleException tupleException)
			{
				_config.getLogger().error("Failed to set field " + _config.getDeliveryTimeFieldName() + " on tuple.");
				_config.getLogger().error("", tupleException);
				if(_config.getLogger().isWarnEnabled()){_config.getLogger().warn(message.toString());}
			}
		}
		currentTime = null;
	}


	protected synchronized void cacheFields()
	{
		// A delivery time field counts only when it exists in the schema and has an accepted type.
		// Otherwise _hasDeliveryTimeField stays false and the field is sorted like any other.
		if (_config.getDeliveryTimeFieldName() != null && _config.getDeliveryTimeFieldName().length() > 0)
		{
			try
			{
				_deliveryTimeField = _config.getSchema().getField(_config.getDeliveryTimeFieldName());
				_deliveryTimeDatatype = _deliveryTimeField.getDataType();
				if (!(_deliveryTimeDatatype == DataType.DOUBLE ||                   // can be set to whole seconds since the epoch
					  _deliveryTimeDatatype == DataType.STRING ||		            // can be set to java.util.Calendar.toString()
					  _deliveryTimeDatatype == DataType.TIMESTAMP))               // can be set to jav.util.Calendar.getTime() as StreamBase TIMESTAMP
				{
					_config.getLogger().error("Delivery time field is of unexpected type " + _deliveryTimeDatatype);
				}
				else
				{
					_hasDeliveryTimeField = true;
				}
			}
			catch( TupleException tupleException)
			{
				// this is a hard error. This element was specified in the configuration but cannot be found by the schema???
				_config.getLogger().error("Failed to get delivery time field " + _config.getDeliveryTimeFieldName() + " from schema " + _config.getSchema().getName());
				_config.getLogger().error("", tupleException);
			}
		}
		else
		{
			_hasDeliveryTimeField = false;
		}

		for (Schema.Field field : _config.getSchema().fields())
		{
			String fieldName = field.getName();
			// The delivery time field is never also filled from a header or property.
			if ( _hasDeliveryTimeField && _config.getDeliveryTimeFieldName().equals(fieldName))
				continue;

			// Header mappings take precedence, so a field listed in both the header and property
			// maps is read from the header only. Fields in neither map are left for a subclass to
			// fill from the body.
			if (_config.getJMSHeaderMap().containsKey(fieldName))
			{
				Method jmsHeaderMethod = _config.getJMSHeaderMap().get(fieldName);

				// TIMESTAMP fields need their header value converted.
				if (!field.getDataType().equals(DataType.TIMESTAMP))
					_fieldsInHeader.put(field.getIndex(), jmsHeaderMethod);
				else
					_timestampFieldsInHeader.put(field.getIndex(), jmsHeaderMethod);
				continue;
			}
			if (_config.getJMSPropertyMap().containsKey(fieldName))
			{
				String propertyName = _config.getJMSPropertyMap().get(fieldName);
				if (!field.getDataType().equals(DataType.TIMESTAMP))
					_fieldsInProperties.put(field.getIndex(), propertyName);
				else
					_timestampFieldsInProperties.put(field.getIndex(), propertyName);
			}
		}
	}

	@Override
	public FromJMSMessageConverterConfig getConfig()
	{
		return _config;
	}

	/**
	 * Only the first config takes effect and later calls are ignored, so the field maps are built
	 * once. Subclass cacheFields overrides run from here.
	 */
	@Override
	public void setConfig(FromJMSMessageConverterConfig config)
	{
		if (_config != null)
			// alteady set up
			return;

		_config = config;
		// _tuple and _fieldNames must exist before cacheFields and before any convert call.
		// cacheFields needs the full config, so it runs last.
		_tuple = _config.getSchema().createTuple();
		_fieldNames = _config.getSchema().getFieldNames();
		String timestampFormat = _config.getTimestampFormat();
		if (timestampFormat != null && timestampFormat.length() > 0)
			_dateFormat = new SimpleDateFormat(timestampFormat);

		// sort the schema fields into header, property and body lookups
		cacheFields();
	}

	/**
	 * Helper method used by custom extensions of this class to find the first
	 * field of the specified type in the schema.
	 * Fields used in the deliverytime, jms header, or jms property part are
	 * ignored as potential body fields
	 *
	 * @param type DataType to search for
	 *
	 * @return field index or -1 if a field of the specified type could not be found.
	 */
	public int findFirstBodyFieldOfType(DataType type)
	{
		// Skips the same fields that cacheFields routes elsewhere, so the result is always a body
		// field. Returns the first match in schema order.
		int idx = -1;
		for (Schema.Field field : _config.getSchema().fields())
		{
			String fieldName = field.getName();

			// ignore fields used for other settings
			if ( _hasDeliveryTimeField && _config.getDeliveryTimeFieldName().equals(fieldName))
				continue;
			if (_config.getJMSHeaderMap().containsKey(fieldName))
				continue;
			if (_config.getJMSPropertyMap().containsKey(fieldName))
				continue;

			idx = field.getIndex();
			Schema.Field testField = _config.getSchema().getField(idx);

			if ( testField.getDataType() == type )
				break;
			// Reset so that a non-matching last field is not returned. With no match the result is
			// -1.
			idx = -1;
		}

		return idx;
	}
}
