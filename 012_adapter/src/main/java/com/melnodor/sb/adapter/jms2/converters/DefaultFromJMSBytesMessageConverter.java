package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * {@link FromJMSMessageConverter} which builds tuples for the
 * default field configuration for a StreamBase JMS Client receiver, assuming
 * the field configuration of the adapter is the default. If the custom settings
 * name a BLOB field, or the schema contains a BLOB field named bytes, Bytes,
 * payload or Payload, that field will be used as the location of the BytesMessage.
 * Otherwise, the first body field of type BLOB will be used. 
 */
public class DefaultFromJMSBytesMessageConverter extends DefaultFromJMSMessageConverterBase {
	
	/**
	 * Set once by cacheFields. Null means the message body is never read, and the tuple holds only
	 * header and property fields.
	 */
	private Schema.Field bytesField = null;
	private volatile boolean cachedFields = false;
	
	@Override
	public Tuple convertFromJMSMessage(Message message) throws StreamBaseException {
		if (config==null) return null;
		// This also runs the base class field caching through super.cacheFields.
		if (!cachedFields) cacheFields();
        Tuple tuple = super.convertFromJMSMessage(message);
        if (bytesField==null) return tuple;
        // Whenever a BLOB body field was found, the message is assumed to be a BytesMessage, so
        // any other message type throws ClassCastException here.
        BytesMessage bytesMessage = (BytesMessage)message;	// as a performance course, we assume that
        // the message is a bytesmessage first, if it has a bytes message body field
        try {
            // The array is sized to the full body length, so one readBytes call copies the whole
            // payload.
            byte[] body = new byte[(int)bytesMessage.getBodyLength()];	// cast to int might fail!
            bytesMessage.readBytes(body);
            tuple.setBlobBuffer(bytesField, ByteArrayView.makeView(body));
        } catch (JMSException e) {
            config.getLogger().error("Failed to get body length, dropping message "+bytesMessage, e);
            // A JMS failure drops the message by returning null instead of throwing.
            return null;
        }

        return tuple;
	}
	
    @Override
    protected void cacheFields() {
    	cachedFields = true;
        super.cacheFields();
        String customSettings = config.getCustomSettings();
        Schema sch = config.getSchema();
    	int bytesFieldIdx = -1;
        // Names are tried in this order: custom settings, bytes, Bytes, payload, Payload. The
        // first name present decides; a non-BLOB match does not try the later names but falls back
        // to the first BLOB body field.
        if ((bytesFieldIdx = sch.getFieldIndex(customSettings))!=-1 || 
             (bytesFieldIdx = sch.getFieldIndex("bytes"))!=-1 || 
             (bytesFieldIdx = sch.getFieldIndex("Bytes"))!=-1 ||
             (bytesFieldIdx = sch.getFieldIndex("payload"))!=-1 ||
             (bytesFieldIdx = sch.getFieldIndex("Payload"))!=-1) {
        	bytesField = sch.getField(bytesFieldIdx);
        	// Returning here keeps a named BLOB field ahead of the fallback search.
        	if (bytesField.getDataType().equals(DataType.BLOB)) return;
        	config.getLogger().debug(String.format("Found a field named %s, but it is " +
        			"not of type BLOB so it cannot be " +
        			"used to contain the BytesMessage payload", bytesField.getName()));
        	bytesField = null;
        }
        bytesField = findFirstBodyFieldOfType(DataType.BLOB);
        if (bytesField==null) {
        	config.getLogger().error("Could not find a BLOB field in the " +
        			"StreamBase schema to contain the payload of incoming " +
        			"JMS BytesMessages");
        }
        else {
        	config.getLogger().debug(String.format("Found a BLOB field named %s; " +
        			"this will be used to contain the BytesMessage payload", 
        			bytesField.getName()));
        }
	}
}
