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
 * {@link FromJMSMessageConverter} which builds tuples for the
 * default field configuration for a StreamBase JMS Client receiver, assuming
 * the field configuration of the adapter is the default
 */
public class DefaultFromJMSMapMessageConverter extends DefaultFromJMSMessageConverterBase {
	
	/**
	 * Maps each non-reserved schema field to the MapMessage entry it is read from, with
	 * exotic-identifier wrapping removed from the name.
	 */
	protected final Map<Schema.Field,String> fieldsInBody;
	private volatile boolean cachedFields = false;
	
	public DefaultFromJMSMapMessageConverter() {
		super();
		this.fieldsInBody = new HashMap<Schema.Field,String>();
	}
	
	@Override
	public Tuple convertFromJMSMessage(Message message) throws StreamBaseException {
		// The base conversion runs first, so header and property fields are filled before the body
		// entries.
		Tuple tuple = super.convertFromJMSMessage(message);
		if (config==null) return null;
		if (!cachedFields) cacheFields();
        
        // A message that is not a MapMessage throws ClassCastException here.
        MapMessage mapMessage =(MapMessage)message;	// performance course, assume the message is a MapMessage first 
        for (Map.Entry<Schema.Field,String> entry : fieldsInBody.entrySet()) {
        	Schema.Field field = entry.getKey();
        	String jmsName = entry.getValue();
        	Object value = null;
        	try {
				value = mapMessage.getObject(jmsName);
			} catch (JMSException e) { 
				// A JMSException skips only this field, which stays unset in the tuple; the
				// remaining fields are still read.
				continue;	// no value in the message
			}
			try {
				JMSUtil.converters.get(field).fromJMSField(value,field,tuple,dateFormat);
 			} catch (StreamBaseException tupleException) {
				throw new StreamBaseException("Failed to set field "+field.getName()+
						" on tuple with value "+value, tupleException);
			}
        }

		return tuple;
	}
	

	/**
	 * 	Finds the fields that are to be put in the MapMessage's name/value pairs
	 *  and caches them to avoid a search for matching fields for every 
	 *  MapMessage consumed
	 */
	@Override
	protected synchronized void cacheFields() {
		if (cachedFields) return;
		super.cacheFields();
		for (Schema.Field fld : config.getSchema().fields()) {
			String fldName = fld.getName();
			// Reserved fields are left to the base class and never read from the map body.
			if (JMSUtil.isReservedField(fldName)) continue;
			fieldsInBody.put(fld, Util.unwrapExoticIdentifier(fldName));
		}
		cachedFields = true;
	}

}
