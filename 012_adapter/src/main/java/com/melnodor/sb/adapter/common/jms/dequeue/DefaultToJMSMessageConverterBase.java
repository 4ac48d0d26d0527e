package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * Shared logic for tuple-to-message converters. Field-to-property and field-to-header mappings are
 * cached once in setConfig. Subclasses create the message and then call
 * convertToJMSMessage(object, message).
 */
public abstract class DefaultToJMSMessageConverterBase
	implements ToJMSMessageConverter
{
	//Keep track of every field that will be set as a JMS property
	// and the name in the JMS message.
	protected final Map<Integer, String> _fieldsInProperties = new HashMap<Integer, String>();

	//Keep track of every field that will be set as a header field.
	// and the Method object used to reflectively set it.
	protected final Map<Integer, Method> _fieldsInHeader     = new HashMap<Integer, Method>();

	//Keep track of every destination I've created so I don't create twice.
	protected final Map<String, Destination>               _destinations      = new HashMap<String, Destination>();
	
	/** If an error occurs setting a value on a JMS header or property, log it, but only once, to
	 * avoid spamming the StreamBase log file.
	 */
	protected final Set<String> _haveLoggedErrorFor = new HashSet<>();
	
	protected ToJMSMessageConverterConfig _config;
	
	/**
	 * A field named in both the property map and the header map becomes a property only.
	 */
	protected synchronized void cacheFields()
	{
		for (final Schema.Field field : _config.getSchema().getFields())
		{
			final String name = field.getName();
			
			//Always prefer property if ambiguous
			final String nameFromPropertyMap = _config.getJMSPropertyMap().get(name);
			if (nameFromPropertyMap != null)
			{
				_fieldsInProperties.put(field.getIndex(), nameFromPropertyMap);
			}
			else
			{
				// Check if the field name is a header field
				final Method methodFromHeaderMap = _config.getJMSHeaderMap().get(name);
				if (methodFromHeaderMap != null) { _fieldsInHeader.put(field.getIndex(), methodFromHeaderMap); }
			}
		}
	}
	
	@Override
	abstract public Message convertToJMSMessage(Object object)
		throws StreamBaseException;
	
	public Message convertToJMSMessage(Object object, Message message)
		throws StreamBaseException
	{
		// Returns null without touching the message if no config is set. Subclasses ignore this
		// return value.
		if (_config == null) { return null; }
		final Tuple tuple = (Tuple) object;
		
		// Properties are set before headers. A property failure is logged once and skipped. A
		// header failure throws, which abandons the whole message.
		for (final Map.Entry<Integer, String> entry : _fieldsInProperties.entrySet())
		{
			final Integer field  = entry.getKey();
			final String jmsProp = entry.getValue();
			final Object value   = this.getValueFromField(tuple, field);
			if (value == null) { continue; }
			try
			{
				message.setObjectProperty(jmsProp, value);
			}
			catch (final JMSException jmsException) 
			{
				if (!_haveLoggedErrorFor.contains(jmsProp)) 
				{
					_config.getLogger().error("Could not set property " + jmsProp + " with value " + value);
					_config.getLogger().error("", jmsException);
					_haveLoggedErrorFor.add(jmsProp);
				}
			}
		}
		
		for (final Map.Entry<Integer, Method> entry : _fieldsInHeader.entrySet())
		{
			final Integer field      = entry.getKey();
			final Method jmsHeaderMethod = entry.getValue();
			final Object value       = this.getValueFromField(tuple, field);
			if (value == null) { continue; }
			this.setJMSHeaderField(message, jmsHeaderMethod, value);
		}
		return message;
	}
	
	
	public void setJMSHeaderField(Object target, Method jmsHeaderMethod, Object value)
		throws StreamBaseException
	{
		try
		{
			// handle special cases
			if (jmsHeaderMethod.getName().equals("setJMSDestination"))
			{
				// The destination header value must be a String name. A non-String raises
				// ClassCastException, which the catch below rethrows as StreamBaseException.
				value = getDestination ((String)value);
			}
			if (jmsHeaderMethod.getName().equals("setJMSReplyTo"))
			{
				// The reply-to string is only used as a lookup key. A newly created temporary
				// destination is cached under that reply-to string.
				value = createTempDestination((String) value);
			}

			// do the reflective set
			jmsHeaderMethod.invoke(target,value);
		}
		catch (Exception e)
		{
			final String errorMessage = "Unable to set header '" + jmsHeaderMethod.getName() + "' (value: " + value + ")";
			if (!_haveLoggedErrorFor.contains(jmsHeaderMethod.getName()))
			{
				_config.getLogger().error(errorMessage);
				_haveLoggedErrorFor.add(jmsHeaderMethod.getName());
			}
			// Logged once per header name, but thrown on every failure.
			throw new StreamBaseException(errorMessage, e);
		}
	}
	
	/**
	 * Destinations are cached by name and created at most once each. A TopicSession yields a
	 * topic; any other session yields a queue.
	 */
	protected Destination getDestination(String destName)
			throws JMSException
	{
		Destination  o = _destinations.get(destName);
		if (null == o)
		{
			Session s = _config.getSession();
			if (s instanceof TopicSession)
			{
				o = s.createTopic(destName);
			}
			else
			{
				o = s.createQueue(destName);
			}
				
			_destinations.put(destName,o);
		}
		
		return o;
	}
	
	protected Destination createTempDestination(String destName)
			throws JMSException
	{
		Destination  o = _destinations.get(destName);
		if (null == o)
		{
			Session s = _config.getSession();
			if (s instanceof TopicSession)
			{
				Topic top = s.createTemporaryTopic();
				o = top;
				_destinations.put(destName, o);
			}
			else
			{
				Queue q = s.createTemporaryQueue();
				o = q;
				_destinations.put(destName, o);
			}
		}
		return o;
	}
	
	/**
	 * Returns the field value in a form JMS accepts. A TupleException is rethrown unchecked. A
	 * null value passes through, and callers skip it.
	 */
	protected Object getValueFromField(Tuple tuple, Integer fieldIdx)
	{
		//Get the object from the tuple
		Object value;
		try { value = tuple.getField(fieldIdx.intValue()); }
		catch (final TupleException e) { throw new RuntimeException(e); }

		if (value == null) { return value; }

		// Some field values must be converted to other values
		// before they can be set on a JMSMessage
		final DataType dataType = _config.getSchema().getFieldTypes()[fieldIdx];

		// Timestamps should be converted to longs
		// (in milliseconds)
		if (dataType == DataType.TIMESTAMP)
		{
			final Timestamp timestampValue = (Timestamp) value;
			value = convertTimestampToLong(timestampValue);
		}
		// Blobs should be populated into a byte array
		else if (dataType == DataType.BLOB)
		{
			// The message gets its own byte[] rather than the tuple's ByteArrayView.
			value = ((ByteArrayView) value).copyBytes();
		}
		return value;

	}

	/** Converts the specified StreamBase timestamp into milliseconds.
	 *
	 * This method is separated into a different method so that
	 * subclasses can override its behavior.
	 */
	protected Object convertTimestampToLong(Timestamp value)
	{
		// Example: a timestamp one second past the epoch becomes 1000L. Subclasses override this
		// method to change the unit or type.
		return new Long(value.toMsecs());
	}

	
	@Override
	public ToJMSMessageConverterConfig getConfig()
	{
		return _config;
	}
	@Override
	public void  setConfig(ToJMSMessageConverterConfig config)
	{
		// Only the first call takes effect. Later calls are ignored, so the caches are built
		// exactly once and never duplicated.
		if (_config != null) { return; }
		_config = config;
		cacheFields();
	}

	/** Searches for the first body field of the given type and returns
	 * the index to it. Returns -1 if it cannot be found.
	 *
	 * This should only be called after the header map and property maps
	 * have been populated.
	 *
	 *@return The index of the first field of the given type in the body of the StreamBase
	 * schema, or -1 if no such field was found.
	 */
	public int findFirstBodyFieldOfType(final DataType type)
	{
		// Example: with fields (h mapped to a header, a INT, b BLOB), a BLOB search returns b's
		// index. Header and property fields are skipped even when they match the type.
		int idx = -1;
		for (final Schema.Field field : _config.getSchema().fields())
		{
			final String fieldName = field.getName();
			
			//Filter out reserved fields
			if (_config.getJMSHeaderMap().containsKey (fieldName)) { continue; }
			if (_config.getJMSPropertyMap().containsKey(fieldName)) { continue; }
			
			//Nope, this is not a header field or a property.  This is
			//going to be a body field.  If it is of the requested type,
			//we will use it
			idx = field.getIndex();
			if (_config.getSchema().getField(idx).getDataType() == type)
			{
				break;
			}
			else
			{
				// Reset so that a loop ending with no match returns -1.
				idx = -1;
			}
		}

		return idx;
	}
}
