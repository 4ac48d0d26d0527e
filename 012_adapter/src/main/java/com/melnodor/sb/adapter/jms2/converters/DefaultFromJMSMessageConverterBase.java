/*
 * Turns an incoming JMS message into a tuple by filling two nested tuple fields, one with JMS
 * header values and one with JMS property values, and leaving every other field for subclasses to
 * set. setConfig must be called first; until then convertFromJMSMessage returns null. The first
 * conversion calls cacheFields, which scans the schema once for the reserved header and properties
 * fields and records their subfields in instance fields that later conversions read. Subclasses
 * override both methods, call these versions first, and then add the message body, using
 * findFirstBodyFieldOfType to choose a payload field.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.jms2.JMSUtil;
import com.melnodor.sb.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * JMS Client Adapter converter class that builds tuples for incoming messages, for 
 * the default adapter settings. 
 */
public class DefaultFromJMSMessageConverterBase implements FromJMSMessageConverter {

    /**
     * Uses the default pattern until setConfig supplies a non-empty timestamp format. It is passed
     * to every field converter, so it affects the expiration and timestamp headers and any
     * date-valued properties.
     */
    protected DateFormat dateFormat = new SimpleDateFormat();
    protected FromJMSMessageConverterConfig config;
    /**
     * Volatile so that convertFromJMSMessage can skip the synchronized cacheFields call once
     * caching is done; cacheFields checks the flag again under the lock.
     */
    private volatile boolean fieldsCached = false;
	
	/**
	 * The nested header field itself; the fields below are subfields of its schema, and any left
	 * null means that header is not copied.
	 */
	protected Schema.Field jmsHdrField = null;
	protected Schema.Field correlationIDHdrField = null;
	protected Schema.Field correlationIDAsBytesHdrField = null;
	protected Schema.Field deliveryModeHdrField = null;
	protected Schema.Field destinationHdrField = null;
	protected Schema.Field expirationHdrField = null;
	protected Schema.Field messageIDHdrField = null;
	protected Schema.Field priorityHdrField = null;
	protected Schema.Field redeliveredHdrField = null;
	protected Schema.Field replyToHdrField = null;
	protected Schema.Field timestampHdrField = null;
	protected Schema.Field typeHdrField = null;
	protected Schema.Field jmsPropField = null;
	/**
	 * Maps each subfield of the properties field to the JMS property name read for it.
	 */
	protected final Map<Schema.Field,String> fieldsInProperties;
	
	public DefaultFromJMSMessageConverterBase() {
		fieldsInProperties = new HashMap<Schema.Field,String>();
	}
	

	@Override
	public Tuple convertFromJMSMessage(Message message) throws StreamBaseException {
		
		if (config==null) return null;
		// Caching is lazy because the schema comes from config, which is only known after
		// setConfig.
		if (!fieldsCached) cacheFields();
		Tuple t = config.getSchema().createTuple();
		
		// first, set the jmsHeader field values
		if (jmsHdrField!=null) {
			try {
				Tuple ht = jmsHdrField.getSchema().createTuple();
				// Null string headers are skipped, so the matching subfield stays null in the
				// header tuple.
				if (correlationIDHdrField!=null) { String id = message.getJMSCorrelationID(); if (id!=null) ht.setString(correlationIDHdrField, id); }
				if (correlationIDAsBytesHdrField!=null) { byte[] bytes = message.getJMSCorrelationIDAsBytes(); if (bytes!=null) ht.setBlobBuffer(correlationIDAsBytesHdrField, ByteArrayView.makeCopiedView(bytes)); }
				if (deliveryModeHdrField!=null) { int mode = message.getJMSDeliveryMode(); ht.setInt(deliveryModeHdrField, mode); }
				if (expirationHdrField!=null) { long exp = message.getJMSExpiration(); 
						// Expiration and timestamp arrive as long milliseconds and go through the
						// converter registered for the target field, so that field's type decides
						// how the value is stored, using dateFormat.
						JMSUtil.converters.get(expirationHdrField).fromJMSField(exp,expirationHdrField,ht,dateFormat); }
				if (messageIDHdrField!=null) { String msgID = message.getJMSMessageID(); if (msgID!=null) ht.setString(messageIDHdrField, msgID); }
				if (priorityHdrField!=null) { int prio = message.getJMSPriority(); ht.setInt(priorityHdrField, prio); }
				if (redeliveredHdrField!=null) { boolean b = message.getJMSRedelivered(); ht.setBoolean(redeliveredHdrField, b); }
				if (timestampHdrField!=null) { long ts = message.getJMSTimestamp(); 
						JMSUtil.converters.get(timestampHdrField).fromJMSField(ts,timestampHdrField,ht,dateFormat); }
				if (typeHdrField!=null) { String type = message.getJMSType(); if (type!=null) ht.setString(typeHdrField, type); }
				if (destinationHdrField!=null) { Destination dest = message.getJMSDestination(); if (dest!=null) ht.setString(destinationHdrField, JMSUtil.getDestinationName(dest)); }
				// The header tuple is attached only after every header read succeeds; any failure
				// above aborts the whole conversion with a StreamBaseException.
				t.setTuple(jmsHdrField,ht); 
			} catch (Exception e) {
				throw new StreamBaseException("Error retrieving message header values");
			}
		}
		
		// and then, set the jmsProperties field values
		if (jmsPropField!=null) {
			Tuple propsTuple = jmsPropField.getSchema().createTuple();
			// Every properties subfield is visited, including ones the message lacks; per JMS,
			// getObjectProperty then returns null and the converter receives null.
			for (Map.Entry<Schema.Field,String> entry : fieldsInProperties.entrySet()) {
				Schema.Field field = entry.getKey();
				String propertyName = Util.unwrapExoticIdentifier(entry.getValue());
				Object value = null;
				try {
					value = message.getObjectProperty(propertyName);
				} catch (JMSException e) { 
					throw new StreamBaseException("Failed to get "+
							"JMS property "+propertyName+" on message "
							+message);
				}
				try {
					JMSUtil.converters.get(field).fromJMSField(value,field,propsTuple,dateFormat);
				} catch (TupleException tupleException) {
					throw new StreamBaseException("Failed to set field "+field.getName()+
							" on tuple with value "+value);
				}
			}
			t.setTuple(jmsPropField, propsTuple);
		}
		return t;
	}
	
	/**
	 * 	Finds the JMS header and JMS properties fields of the schema
	 *  and caches them to avoid a search for matching fields on every message
	 *  consumed
	 */
	protected synchronized void cacheFields() {
		if (fieldsCached) return;
		// Names are matched case-insensitively against the reserved names. If several fields
		// match, the last one wins, because each match overwrites the cached references.
		for (Schema.Field fld : config.getSchema().fields()) {
			String fldName = fld.getName();
			if (fldName.equalsIgnoreCase(JMSUtil.ReservedFields.BODY_JMSHEADER.toString())) {
				cacheHeaderFields(fld);
			} else if (fldName.equalsIgnoreCase(JMSUtil.ReservedFields.BODY_JMSPROPS.toString())) {
				cachePropFields(fld);
			}
		}
		// Set last so that a thread which sees the volatile flag as true also sees all the
		// references cached before it.
		fieldsCached = true;
	}
	
	private void cacheHeaderFields(Schema.Field fld) {
		jmsHdrField = fld;
		Schema sch = fld.getSchema();
		for (Schema.Field f : sch.getFields()) {
			// Subfields whose names match no known header are ignored, and matching ignores case.
			if (f.getName().equalsIgnoreCase("jmsDestination"))
				destinationHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsCorrelationID"))
				correlationIDHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsCorrelationIDAsBytes"))
				correlationIDAsBytesHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsDeliveryMode"))
				deliveryModeHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsExpiration"))
				expirationHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsMessageID"))
				messageIDHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsPriority"))
				priorityHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsRedelivered"))
				redeliveredHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsReplyTo"))
				replyToHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsTimestamp"))
				timestampHdrField = f;
			else if (f.getName().equalsIgnoreCase("jmsType"))
				typeHdrField = f;
		}
	}
	
	private void cachePropFields(Schema.Field fld) {
		jmsPropField = fld;
		Schema sch = fld.getSchema();
		for (Schema.Field f : sch.getFields()) {
			// Keyed by the raw field name; convertFromJMSMessage unwraps it when it reads the
			// property.
			fieldsInProperties.put(f, f.getName());
		}
	}

	public FromJMSMessageConverterConfig getConfig() { return config; }

	@Override
	public void setConfig(FromJMSMessageConverterConfig cfg) {
		// Only the first config is kept; later calls change nothing, including the date format.
		if (config!=null) return;
		config = cfg;
        String timestampFormat = config.getTimestampFormat();
        // A null or empty format keeps the default SimpleDateFormat.
        if (timestampFormat!=null && timestampFormat.length()>0) {
            dateFormat = new SimpleDateFormat(timestampFormat);
        }
	}

	/**
	 * Returns the first non-reserved field with exactly the given type, or null. For example, for
	 * the fields (JMSHeader, count INT, data BLOB, extra BLOB) and type BLOB, JMSHeader is
	 * skipped, count fails the type test, and data is returned.
	 */
	public Schema.Field findFirstBodyFieldOfType(DataType type) {
        Schema.Field fld = null;
        for (Schema.Field candidateField : config.getSchema().fields()) {
            if (JMSUtil.isReservedField(candidateField.getName())) continue;
            fld = candidateField;
            if (fld.getDataType().equals(type)) {
            	break;
            }
            // Cleared after each miss, so a loop that finds no match returns null instead of the
            // last field it looked at.
            fld = null;
        }
        return fld;
	}
}
