package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/** Converts incoming tuples into JMS MapMessages.  Fields that are not JMS headers or
 * properties are inserted as map entries.
 */
public class DefaultToJMSMapMessageConverter
						extends DefaultToJMSMessageConverterBase
{
	/** Index and JMS map name of every field that is inserted into the body of the MapMessage.
     */
	private final Map<Integer, String> _fieldsInBody = new HashMap<Integer, String>();


	/** Cache off the index / name of all fields that are to be inserted as map entries.
	 * This tells me which fields to grab when a tuple comes in.
	 */
	@Override
	protected synchronized void cacheFields()
	{
		// The base class maps properties and headers first. This loop excludes the same fields by
		// name, so every field lands in exactly one place.
		super.cacheFields();
				
		// Skip fields that are already mapped to JMS properties or headers
		for (final Schema.Field field : _config.getSchema().getFields())
		{
			final String name = field.getName();
			if (_config.getJMSPropertyMap().containsKey(name) || _config.getJMSHeaderMap().containsKey(name)) { continue; }

			// Check if the user has provided a name map.  If so, then modify the name
			String jmsName = name;
			final String nameFromMap = _config.getNameMap().get(name);
			// If two fields map to the same JMS name, the later setObject overwrites the earlier
			// one. HashMap order is unspecified, so which field wins is not fixed.
			if (nameFromMap != null) { jmsName = nameFromMap; }
			
			//Store the integer and the name.
			_fieldsInBody.put(field.getIndex(), jmsName);
		}
	}

	@Override
	public Message convertToJMSMessage(Object object)
		throws StreamBaseException
	{
		if (_config == null) { return null; }
		MapMessage mapMessage = null;
		final Tuple tuple = (Tuple) object;
		try
		{
			synchronized (_config.getSession())
			{
				mapMessage = _config.getSession().createMapMessage();
			}
		}
		catch (final JMSException jmsException) 
		{
			if (!_haveLoggedErrorFor.contains("create map message")) 
			{
				_config.getLogger().error("Could not create MapMessage.");
				_config.getLogger().error("", jmsException);
				_haveLoggedErrorFor.add("create map message");
			}
			throw new StreamBaseException("Could not create MapMessage", jmsException);
		}

		//Let my parent class do my properties
		super.convertToJMSMessage(object, mapMessage);
			
		//Now I will do Map specific work

		for (final Map.Entry<Integer, String> entry : _fieldsInBody.entrySet())
		{
			final Integer field  = entry.getKey();
			final String jmsName = entry.getValue();
			// TIMESTAMP values arrive as Long milliseconds and BLOBs as byte[]. Null fields are
			// skipped, so the entry is left out rather than set to null.
			final Object value = getValueFromField(tuple, field);
			//Get value of field and insert
			if (value == null) { continue; }
			try
			{
				mapMessage.setObject(jmsName, value);
			}
			catch (final JMSException jmsException) 
			{
				// A failed entry is logged once per name. It does not stop the rest of the
				// message.
				if (!_haveLoggedErrorFor.contains(jmsName))
				{
					_config.getLogger().error("Could not set field " + jmsName + " with value " + value);
					_config.getLogger().error("", jmsException);
					_haveLoggedErrorFor.add(jmsName);
				}
			}
				
		}
		return mapMessage;
	}
}
