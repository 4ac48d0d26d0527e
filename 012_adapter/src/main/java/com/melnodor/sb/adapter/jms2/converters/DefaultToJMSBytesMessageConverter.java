/*
 * Builds an outgoing BytesMessage from a tuple: the base class copies headers and properties, then
 * the bytes of one BLOB field become the payload. cacheFields picks that field's index from the
 * custom settings name or the names bytes, Bytes, payload and Payload, and falls back to the first
 * BLOB body field. When it finds none the index stays -1 and messages are sent with no payload
 * written.
 */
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
 * Converter which builds outgoing JMS BytesMessages from tuples for the
 * default field configuration of a StreamBase JMS Client sender. If the custom
 * settings name a BLOB field, or the schema contains a BLOB field named bytes,
 * Bytes, payload or Payload, that field will be used as the BytesMessage payload.
 * Otherwise, the first body field of type BLOB will be used. 
 */
public class DefaultToJMSBytesMessageConverter extends DefaultToJMSMessageConverterBase {
	
	/**
	 * -1 means no payload field; any other value is a schema index used in convertToJMSMessage.
	 */
	private int bytesFieldIdx = -1;
	
    @Override
    protected synchronized void cacheFields() {
        super.cacheFields();
        String customSettings = config.getCustomSettings();
        Schema sch = config.getSchema();
        // The chain stops at the first name that exists, even if that field is not BLOB. For
        // example, if bytes is a STRING and payload is a BLOB, bytes is found, rejected below, and
        // the search moves to the first BLOB body field rather than to payload by name.
        if ((bytesFieldIdx = sch.getFieldIndex(customSettings))!=-1 || 
             (bytesFieldIdx = sch.getFieldIndex("bytes"))!=-1 || 
             (bytesFieldIdx = sch.getFieldIndex("Bytes"))!=-1 ||
             (bytesFieldIdx = sch.getFieldIndex("payload"))!=-1 ||
             (bytesFieldIdx = sch.getFieldIndex("Payload"))!=-1) {
        	// A BLOB match is final and skips the fallback search.
        	if (sch.getField(bytesFieldIdx).getDataType().equals(DataType.BLOB)) return;
        	config.getLogger().debug(String.format("Found a field named %s, but it is " +
        			"not of type BLOB so it cannot be " +
        			"used to initialize the BytesMessage payload", 
        			config.getSchema().getField(bytesFieldIdx).getName()));
        	bytesFieldIdx = -1;
        }
        // The result is compared with -1, which marks that no non-reserved BLOB field exists.
        bytesFieldIdx = findFirstBodyFieldOfType(DataType.BLOB);
        if (bytesFieldIdx==-1) {
        	config.getLogger().error("Could not find a BLOB field in the " +
        			"StreamBase schema to initialize the payload of outgoing " +
        			"JMS BytesMessages");
        }
        else {
        	config.getLogger().debug(String.format("Found a BLOB field named %s; " +
        			"this will be used to initialize the BytesMessage payload", 
        			config.getSchema().getField(bytesFieldIdx).getName()));
        }
	}
	
	@Override
	public Message convertToJMSMessage(Tuple tuple) throws StreamBaseException {
		if (config==null) return null;
		BytesMessage bytesMessage = null;
		try {
            // Message creation is synchronized on the session because a JMS session is not meant
            // for concurrent use.
            synchronized(config.getSession()) {
                bytesMessage = config.getSession().createBytesMessage();
            }
		} catch(JMSException jmsException) {
	            // Logged only once for each key, but the exception below is thrown on every
	            // failure.
	            if (!haveLoggedErrorFor.contains("create bytes message")) {
	                config.getLogger().error("Could not create BytesMessage: " + 
	                		jmsException.getLocalizedMessage());
	                if (config.getLogger().isDebugEnabled()) {
	                	config.getLogger().debug("", jmsException);
	                }
	                haveLoggedErrorFor.add("create bytes message");
	            }
	            throw new StreamBaseException("Could not create BytesMessage", jmsException);
		}
		// Headers and properties are set before any payload is written.
		super.convertToJMSMessage(tuple, bytesMessage);
		if (bytesFieldIdx!=-1) {
                ByteArrayView bav = null;
                // A null field leaves bav null, so nothing is written unless publishNulls is on,
                // in which case a null array is passed to writeBytes.
                if (!tuple.isNull(bytesFieldIdx)) { bav = tuple.getBlobBuffer(bytesFieldIdx); }
                try {
					if (bav!=null) {
					    bytesMessage.writeBytes(bav.array(), bav.offset(), bav.length());
					} else if (config.getPublishNulls()) {
					    bytesMessage.writeBytes((byte[])null);
					}
				} catch (JMSException e) {
					// A write failure is only logged; the message is still returned, possibly
					// without a payload.
					config.getLogger().error("BytesMessage converter: Error setting payload on BytesMessage");
				}
		}
		return bytesMessage;
	}
}
