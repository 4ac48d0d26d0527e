package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * {@link FromJMSMessageConverter} which builds tuples for the
 * default field configuration for a StreamBase JMS Client receiver, assuming
 * the field configuration of the adapter is the default. It knows how to deal
 * with schemas of the default style. This converter is the default for JMS
 * TextMessages which are received.
 * 
 */
public class DefaultFromJMSTextMessageConverter extends DefaultFromJMSMessageConverterBase {
	
	/**
	 * Set by cacheFields, which the base class calls on the first message. Null means the text
	 * body is never read.
	 */
	private Schema.Field textField = null;
	
	@Override
	public Tuple convertFromJMSMessage(Message message) throws StreamBaseException {
		
		// The base conversion also runs this class's overriding cacheFields on the first message,
		// which is what sets textField.
		Tuple tuple = super.convertFromJMSMessage(message);
		if (config==null) return null;
        if (textField==null) return tuple;
        // When a text field is configured, a message that is not a TextMessage throws
        // ClassCastException here.
        TextMessage textMessage = (TextMessage)message;	// as a performance course, we assume that
        // the message is a textmessage first, if it has a text message body field
        try {
            String s = textMessage.getText();
            tuple.setString(textField, s);
        } catch (JMSException e) {
            // A read failure throws here, while the BytesMessage receiver returns null instead.
            throw new StreamBaseException("TextMessage converter: Failed to get text payload, dropping message "+textMessage, e);
        }
		return tuple;
	}
	
    @Override
    protected synchronized void cacheFields() {
        super.cacheFields();
        String customSettings = config.getCustomSettings();
        Schema sch = config.getSchema();
    	int textFieldIdx = -1;
        // Names are tried in this order: custom settings, text, Text, payload, Payload. A
        // non-STRING match falls back to the first STRING body field and does not try the later
        // names.
        if ((textFieldIdx = sch.getFieldIndex(customSettings))!=-1 || 
             (textFieldIdx = sch.getFieldIndex("text"))!=-1 || 
             (textFieldIdx = sch.getFieldIndex("Text"))!=-1 ||
             (textFieldIdx = sch.getFieldIndex("payload"))!=-1 ||
             (textFieldIdx = sch.getFieldIndex("Payload"))!=-1) {
        	textField = sch.getField(textFieldIdx);
        	// Returning here keeps a named STRING field ahead of the fallback search.
        	if (textField.getDataType().equals(DataType.STRING)) return;
        	config.getLogger().debug(String.format("TextMessage converter: " +
        			"Found a field named %s, but it is not of type STRING " +
        			"so it cannot be used to contain the TextMessage payload", 
        			textField.getName()));
        	textField = null;
        }
        textField = findFirstBodyFieldOfType(DataType.STRING);
        if (textField==null) {
        	config.getLogger().error("Could not find a String field in the " +
        			"StreamBase schema in which to place the text payload of " +
        				"incoming JMS messages");
        }
        else {
        	config.getLogger().debug(String.format("TextMessage converter: " +
        			"Found a string field named %s; this will be used to " +
        			"contain the TextMessage payload", 
        			textField.getName()));
        }
	}
	
}
