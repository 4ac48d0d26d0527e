/*
 * Builds a JMS TextMessage whose text comes from one string field of the tuple. cacheFields
 * chooses that field once when the config is set. convertToJMSMessage creates the message from the
 * session, applies headers and properties through the base class, then sets the text.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * This is a simple class for converting a {@link
 * Tuple} to a JMS {@link javax.jms.TextMessage}.
 *
 */
public class DefaultToJMSTextMessageConverter extends DefaultToJMSMessageConverterBase {


	/**
	 * Index of the payload field, or -1 when no string field was found, in which case the text is
	 * never set.
	 */
	private int 				textFieldIdx				= -1;
	
	protected synchronized void cacheFields() {
		super.cacheFields();

		// The custom settings text is read as the preferred payload field name.
		String textFieldName = config.getCustomSettings();
		final Schema s = config.getSchema();
		// Determine which string field to use for the JMS message payload
		if ((textFieldIdx = s.getFieldIndex(textFieldName)) != -1 || (textFieldIdx = s.getFieldIndex("text")) != -1 || (textFieldIdx = s.getFieldIndex("Text")) != -1
				||  (textFieldIdx = s.getFieldIndex("payload")) != -1 || (textFieldIdx = s.getFieldIndex("Payload")) != -1 ) {
			if (s.getField(textFieldIdx).getDataType().equals(DataType.STRING)) {
				return;
			} else {
				config.getLogger().debug(String.format("Found a field named %s, but it is not of type STRING so it cannot be used to initialize the TextMessage payload", 
						config.getSchema().getField(textFieldIdx).getName()));
				textFieldIdx = -1;
			}
		}

		// Otherwise fall back to the first String body field
		textFieldIdx = findFirstBodyFieldOfType(DataType.STRING);
		if(textFieldIdx == -1) {
			config.getLogger().error("Could not find a String field in the StreamBase schema to initialize the text payload of outgoing JMS messages");
		} else {
			config.getLogger().debug(String.format("Found a string field named %s; this will be used to initialize the TextMessage payload", 
					config.getSchema().getField(textFieldIdx).getName()));
		}
	}

	public Message convertToJMSMessage(Tuple t) throws StreamBaseException {

		if (config == null) {
			return null;
		}

		TextMessage textMessage = null;
		try {
			// The shared session is locked during creation; a failure is logged once per converter
			// but thrown every time.
			synchronized(config.getSession()) {
				textMessage = config.getSession().createTextMessage();
			}
		} catch (final JMSException jmse) {
			if (!haveLoggedErrorFor.contains("create text message")) {
				config.getLogger().error("Could not create TextMessage: " + jmse.getLocalizedMessage());
				if (config.getLogger().isDebugEnabled())
					config.getLogger().debug("", jmse);
				haveLoggedErrorFor.add("create text message");
			}
			throw new StreamBaseException("Could not create TextMessage", jmse);
			
		}

		super.convertToJMSMessage(t, textMessage);
		
		// A null field value gives null text only when publishNulls is true, and otherwise the
		// text stays unset; a failure to set it is logged and the message is still returned.
		if (textFieldIdx != -1) {
			String val = null;
			if (!t.isNull(textFieldIdx)) {
				val = t.getString(textFieldIdx);
			} 
			try {
				if (val != null || config.getPublishNulls()) {
					//TextMessage.setText supports nulls
					textMessage.setText(val);
				}
			} catch (final JMSException ex) {
				config.getLogger().error("TextMessage converter: Error setting payload on TextMessage");
			}
		}
		return textMessage;
	}

	


}
