package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/** Converts incoming tuples to JMS TextMessages.  Both the body and header fields can be inserted.
 * 
 * The class searches for the text payload in the following order
 * <ol>
 *    <li>The field name given in the custom settings</li>
 *    <li>The following names in order <code>"text", "Text", "payload", or "Payload"</code></li>
 *    <li>The first STRING body field in the schema</li>
 * </ol>
 *
 */
public class DefaultToJMSTextMessageConverter
	extends DefaultToJMSMessageConverterBase
{
	//Index of the STRING field used as the message text, or -1 if there is none.
	private int _textFieldIdx = -1;
	
	/**
	 * Runs once, from setConfig, after the base caches are filled. The by-name lookups do not skip
	 * fields mapped to headers or properties.
	 */
	@Override
	protected synchronized void cacheFields()
	{
		super.cacheFields();

		final String customSettings = _config.getCustomSettings();
		final Schema sch = _config.getSchema();

		// Look for an appropriate field in the body of the tuple for the text payload
		if ((_textFieldIdx = sch.getFieldIndex(customSettings)) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("text")) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("Text")) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("payload")) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("Payload")) != -1 
			)
		{
			//We found a field, but make sure it is a string, or punt
			if (sch.getField(_textFieldIdx).getDataType().equals(DataType.STRING))
			{
				return;
			}
			else
			{
				_config.getLogger().debug(String.format(
										  "Found a field named %s, but it is not of type STRING so " +
										  "it cannot be used to initialize the TextMessage payload",
										  _config.getSchema().getField(_textFieldIdx).getName()));
				
				// The search does not try the next candidate name. A non-STRING "text" falls
				// through to the first STRING body field, not to "payload".
				_textFieldIdx = -1;
			}
		}


		
		//We couldn't find the custom setting, text, or payload, check the first STRING body field.
		_textFieldIdx = this.findFirstBodyFieldOfType(DataType.STRING);
	
		// With no text field, messages still go out with only headers and properties, and the text
		// is never set.
		if (_textFieldIdx == -1)
		{
			_config.getLogger().error("Could not find a String field in the StreamBase schema to initialize the text payload of outgoing JMS messages");
		}
		else
		{
			_config.getLogger().debug(String.format("Found a string field named %s; this will be used to initialize the TextMessage payload", 
													_config.getSchema().getField(_textFieldIdx).getName()));
		}
		
	}

	@Override
	public Message convertToJMSMessage(Object object) throws StreamBaseException
	{
		// No config means setConfig was never called, so null is returned.
		if (_config == null) { return null; }


		//Object passed in is a tuple
		TextMessage textMessage = null;
		final Tuple tuple = (Tuple) object;
		try
		{
			// Per the JMS standard a Session is single-threaded, so creation is serialized on the
			// session object.
			synchronized (_config.getSession())
			{
				textMessage = _config.getSession().createTextMessage();
			}
		}
		catch (JMSException jmsException) 
		{
			if (!_haveLoggedErrorFor.contains("create text message")) 
			{
				_config.getLogger().error("Could not create TextMessage.");
				_config.getLogger().error("", jmsException);
				_haveLoggedErrorFor.add("create text message");
			}
			throw new StreamBaseException("Could not create TextMessage", jmsException);
		}

		// let parent class do properties and headers
		super.convertToJMSMessage(object, textMessage);
		
		if (_textFieldIdx != -1)
		{
			String val = null;		
			// A null field leaves val null, and setText(null) is still called.
			if (!tuple.isNull(_textFieldIdx))
			{
				val = tuple.getString(_textFieldIdx);
			}

			// set whatever value we found for the text field		
			try
			{
				textMessage.setText(val);
			}
			catch (final JMSException e)
			{
				// Logged on every failure. The message is still returned without its text.
				_config.getLogger().error("TextMessage converter: Error setting payload on TextMessage");
			}
		}
		return textMessage;
	}
}
