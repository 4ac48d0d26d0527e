package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Populates the tuple through the base class, then puts a TextMessage's body into one STRING field
 * of the schema.
 */
public class DefaultFromJMSTextMessageConverter extends DefaultFromJMSMessageConverterBase {
	/**
	 * -1 means no usable STRING field exists, so tuples carry no payload. Set by cacheFields.
	 */
	private int _textFieldIdx = -1;

	/**
	 * Create a Tuple from the given JMS message
	 * @param msg
	 * @return The populated Tuple, or <code>null</code> if no tuple can be created from the given JMS message
	 * @throws StreamBaseException
	 */
	@Override
	public Object convertFromJMSMessage(Message msg) throws StreamBaseException {
		// The base call fills _tuple. A null _config afterwards counts as a failure there, and the
		// message is dropped.
		super.convertFromJMSMessage(msg);
		if (_config == null) {
			return null; // there was an error above, just return null
		}
		if (_textFieldIdx == -1) { // message will not contain a payload, just return _tuple.
			return _tuple;
		}
		// Throws ClassCastException for any message that is not a TextMessage.
		TextMessage textMsg = (TextMessage)msg;
	    // get the String payload
		String s;
		try {
			s = textMsg.getText();
			_tuple.setString(_textFieldIdx, s);
		} catch (JMSException e) {
			_config.getLogger().error("TextMessage converter: Failed to get text payload, dropping message " + textMsg);
			return null; // to drop message.
		}
		return _tuple;
	}

	@Override
	protected synchronized void cacheFields() {
		super.cacheFields();
		String customSettings = _config.getCustomSettings();
		Schema sch = _config.getSchema();
		// Candidates are tried in order: the custom-settings name, then "text", "Text", "payload",
		// "Payload". The first name present wins even if it is not STRING. In that case later
		// candidates are skipped and the first STRING body field is used instead.
		if ((_textFieldIdx = sch.getFieldIndex(customSettings)) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("text")) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("Text"))	!= -1 ||
			(_textFieldIdx = sch.getFieldIndex("payload")) != -1 ||
			(_textFieldIdx = sch.getFieldIndex("Payload"))	!= -1) {
			if (!sch.getField(_textFieldIdx).getDataType().equals(DataType.STRING)) {
				_config.getLogger().debug(String.format("TextMessage converter: Found a field named %s, but it is not of type STRING so it cannot be used to contain the TextMessage payload", _config.getSchema().getField(_textFieldIdx).getName()));
				_textFieldIdx = -1;
			} else {
				return;
			}
		}
		// didn't find a field; look for any String field, then.
		_textFieldIdx = findFirstBodyFieldOfType(DataType.STRING);
		if (_textFieldIdx == -1) {
			_config.getLogger().error("Could not find a String field in the StreamBase schema in which to place the text payload of incoming JMS messages");
		} else {
			_config.getLogger().debug(String.format("TextMessage converter: Found a string field named %s; this will be used to contain the TextMessage payload", _config.getSchema().getField(_textFieldIdx).getName()));
		}
	}
}
