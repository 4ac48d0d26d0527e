/*
 * Builds an outgoing JMS MapMessage from a tuple. The base class sets headers and properties, then
 * each non-reserved schema field becomes one map entry named by its unwrapped field name.
 * cacheFields fills the field-to-name map that every conversion walks.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.jms2.JMSUtil;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Converter which builds outgoing JMS MapMessages from tuples for the
 * default field configuration of a StreamBase JMS Client sender, assuming
 * the field configuration of the adapter is the default
 */
public class DefaultToJMSMapMessageConverter extends DefaultToJMSMessageConverterBase {
	
	/**
	 * Reserved header and property fields are left out; each value is the entry name used in the
	 * MapMessage.
	 */
	private final Map<Schema.Field,String> fieldsInBody;
	
	public DefaultToJMSMapMessageConverter() {
		super();
		fieldsInBody = new HashMap<Schema.Field,String>();
	}
	
    @Override
    protected synchronized void cacheFields() {
        super.cacheFields();
        for (Schema.Field field : config.getSchema().getFields()) {
        	String name = field.getName();
        	if (JMSUtil.isReservedField(name)) continue;
        	// Unwrapped names let a quoted identifier in the schema appear as a plain entry name.
        	fieldsInBody.put(field, Util.unwrapExoticIdentifier(name));
        }
    }

	@Override
	public Message convertToJMSMessage(Tuple tuple) throws StreamBaseException {
		if (config==null) return null;
		MapMessage mapMessage = null;
		try {
            // Serialized on the session, as with the other message types.
            synchronized(config.getSession()) {
                mapMessage = config.getSession().createMapMessage();
            }
		} catch(JMSException jmsException) {
				if (!haveLoggedErrorFor.contains("create map message")) {
					config.getLogger().error("Could not create MapMessage: " + 
							jmsException.getLocalizedMessage());
					if (config.getLogger().isDebugEnabled()) {
						config.getLogger().debug("", jmsException);
					}
					haveLoggedErrorFor.add("create map message");
				}
				throw new StreamBaseException("Could not create MapMessage", jmsException);
		}

		// Headers and properties are copied before the body entries.
		super.convertToJMSMessage(tuple, mapMessage);
		for (Map.Entry<Schema.Field, String> entry : fieldsInBody.entrySet()) {
			Schema.Field field = entry.getKey();
			String jmsName = entry.getValue();
			Object value = getValueFromField(tuple, field);
			// A null field value is written as a null entry only when publishNulls is on;
			// otherwise the entry is left out of the map.
			if (value==null)  {
				if (config.getPublishNulls()) { } // publishing nulls, keep going
				else continue; // no value to publish, so publish nothing
			}
			try {
				mapMessage.setObject(jmsName,value);
			} catch(JMSException jmsException) {
				// A failed entry is logged once for each entry name and then skipped; the
				// remaining entries are still set and the message is still returned.
				if (!haveLoggedErrorFor.contains(jmsName)) {
					config.getLogger().error("Could not set field "+jmsName+" with value "
							+ (value==null?"<null>":value));
					config.getLogger().error("", jmsException);
					haveLoggedErrorFor.add(jmsName);
				}
			}
		}
		return mapMessage;
	}

}
