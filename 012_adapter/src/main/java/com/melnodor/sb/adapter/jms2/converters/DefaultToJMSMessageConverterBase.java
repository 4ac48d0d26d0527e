/*
 * Copies JMS header and property values from a tuple onto an existing JMS Message and leaves the
 * body to subclasses. setConfig stores the configuration and calls cacheFields. That scans the
 * schema once for the reserved header and property sub-tuple fields and records their sub-fields.
 * convertToJMSMessage(Tuple, Message) then reads those cached fields from each tuple and sets the
 * matching JMS values. Subclasses create the message, call that method, and may override
 * cacheFields to pick a body field with findFirstBodyFieldOfType.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.jms2.JMSUtil;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This is a base class for converters which convert a {@link Tuple} to a {@link
 * Message}.
 */
public abstract class DefaultToJMSMessageConverterBase implements ToJMSMessageConverter {

	/**
	 * Set at the start of cacheFields; convertToJMSMessage checks it so a later call skips
	 * scanning the schema again when setConfig already did.
	 */
	protected boolean				fieldsCached				= false;
	/**
	 * The reserved header sub-tuple field, or null when the schema has none; each header sub-field
	 * below stays null unless a sub-field with its JMS name is found.
	 */
	protected Field					jmsHdrField					= null;

	protected Field					correlationIDHdrField		= null;
	protected Field					correlationIDAsBytesHdrField= null;
    protected Field					deliveryModeHdrField		= null;
	protected Field					destinationHdrField			= null;
	protected Field					expirationHdrField			= null;
	protected Field					messageIDHdrField			= null;
	protected Field					priorityHdrField			= null;
	protected Field					redeliveredHdrField			= null;
	protected Field					replyToHdrField				= null;
	protected Field					timestampHdrField			= null;
	protected Field					typeHdrField				= null;

	protected Field					jmsPropField				= null;

	/**
	 * Maps each property sub-field to the JMS property name used for it, which is the sub-field
	 * name after Util.unwrapExoticIdentifier; filled only by cachePropFields.
	 */
	protected final Map<Field, String>	fieldsInProperties			= new HashMap<Schema.Field, String>();

	/**
	 * Keys already logged, both property names here and action labels used by subclasses, so a
	 * repeated failure is logged once per converter instance.
	 */
	protected final Set<String>	haveLoggedErrorFor			= new HashSet<String>();
	protected ToJMSMessageConverterConfig	config;

	/**
	 * Matches top-level field names case-insensitively against the two reserved names; fields
	 * matching neither are ignored here.
	 */
	protected synchronized void cacheFields() {

		fieldsCached = true;

		for (final Field f : config.getSchema().fields()) {
			final String fieldName = f.getName();
			if (fieldName.equalsIgnoreCase(JMSUtil.ReservedFields.BODY_JMSHEADER.toString())) {
				cacheHeaderFields(f);
			} else if (fieldName.equalsIgnoreCase(JMSUtil.ReservedFields.BODY_JMSPROPS.toString())) {
				cachePropFields(f);
			}
		}

	}

	/**
	 * Sub-fields are matched by JMS header name ignoring case; unmatched sub-fields are skipped
	 * and any header with no sub-field keeps a null field.
	 */
	private void cacheHeaderFields(Field f) {

		jmsHdrField = f;
		final Schema hdrSchema = f.getSchema();

		for (final Field sub : hdrSchema.getFields()) {
			if (sub.getName().equalsIgnoreCase("jmsDestination")) {
				destinationHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsCorrelationID")) {
				correlationIDHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsCorrelationIDAsBytes")) {
				correlationIDAsBytesHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsDeliveryMode")) {
				deliveryModeHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsExpiration")) {
				expirationHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsMessageID")) {
				messageIDHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsPriority")) {
				priorityHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsRedelivered")) {
				redeliveredHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsReplyTo")) {
				replyToHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsTimestamp")) {
				timestampHdrField = sub;
			} else if (sub.getName().equalsIgnoreCase("jmsType")) {
				typeHdrField = sub;
			}
		}
	}

	private void cachePropFields(Field f) {
		jmsPropField = f;
		final Schema propSchema = f.getSchema();
		for (final Field sub : propSchema.getFields()) {
			fieldsInProperties.put(sub, Util.unwrapExoticIdentifier(sub.getName()));
		}
	}

	/**
	 * Returns null without touching jmsMessage when no config is set; otherwise returns the same
	 * jmsMessage after applying values, logging header and property failures instead of throwing
	 * them.
	 */
	public Message convertToJMSMessage(Tuple t, Message jmsMessage) throws StreamBaseException {

		if (config == null) {
			return null;
		}

		if (!fieldsCached) {
			cacheFields();
		}

		// Set any values from the jmsHeader sub-tuple
		if (jmsHdrField != null && !t.isNull(jmsHdrField)) {
			// Any exception while reading or applying headers is logged and ends header handling,
			// so later header fields are skipped, but properties are still applied.
			try {
				final Tuple hdr = t.getTuple(jmsHdrField);
				
				if ( correlationIDHdrField != null ) {
				    if ( hdr.isNull(correlationIDHdrField)) {
	                    // preserve JMS behavior
				        jmsMessage.setJMSCorrelationID(null);
	                } else {
	                    jmsMessage.setJMSCorrelationID(hdr.getString(correlationIDHdrField));
	                }
				}
				
				// Runs after the string ID, so when both are non-null the bytes call is made last.
				// Example: a string of abc with null bytes keeps abc, because the clear below runs
				// only when the string field is absent or null.
				if ( correlationIDAsBytesHdrField != null ) {
					// A null byte correlation ID clears the correlation ID, unless a string one
					// was set.
					if ( hdr.isNull(correlationIDAsBytesHdrField)) {
						 // preserve JMS behavior
					  if (correlationIDHdrField == null || hdr.isNull(correlationIDHdrField)) {
					    jmsMessage.setJMSCorrelationID(null);
					  }
					} else { 
					  jmsMessage.setJMSCorrelationIDAsBytes(hdr.getBlobBuffer(correlationIDAsBytesHdrField).copyBytes());  
					}
				}

				// A null or absent expiration, priority or type leaves the message's current value
				// in place, unlike the correlation ID, which a null clears.
				if (expirationHdrField != null && !hdr.isNull(expirationHdrField)) {
					jmsMessage.setJMSExpiration(hdr.getLong(expirationHdrField));
				}
				if (priorityHdrField != null && !hdr.isNull(priorityHdrField)) {
					jmsMessage.setJMSPriority(hdr.getInt(priorityHdrField));
				}
				if (typeHdrField != null && !hdr.isNull(typeHdrField)) {
					jmsMessage.setJMSType(hdr.getString(typeHdrField));
				}

				t.setTuple(jmsHdrField, hdr);

			} catch (final Exception e) {
				config.getLogger().error("Error retrieving message header values");
				config.getLogger().error("", e);
				if (config.getLogger().isWarnEnabled())
					config.getLogger().warn(jmsMessage.toString());
			}
		}

		// Set any values from the jmsProps sub-tuple
		if (jmsPropField != null && !t.isNull(jmsPropField)) {
			final Tuple props = t.getTuple(jmsPropField);
			// Every cached property is set, and a null from getValueFromField is passed on as is;
			// a rejected name is logged only on its first failure.
			for (final Entry<Field, String> e : fieldsInProperties.entrySet()) {
				final Field f = e.getKey();
				final String fName = e.getValue();
				final Object fValue = getValueFromField(props, f);
				try {
					jmsMessage.setObjectProperty(fName, fValue);
				} catch (final JMSException jmse) {
					if (!haveLoggedErrorFor.contains(fName)) {
						config.getLogger().error("Could not set property " + fName + " with value " + (fValue == null ? "<null>" : fValue.toString()));
						config.getLogger().error("", jmse);
						haveLoggedErrorFor.add(fName);
					}
				}
			}
		}
		return jmsMessage;
	}

	/**
	 * Looks up the converter for the field's complete data type in JMSUtil.converters; a
	 * StreamBaseException is logged as a warning and yields null.
	 */
	protected Object getValueFromField(Tuple tuple, Field field) {
		try {
			return JMSUtil.converters.get(field.getCompleteDataType()).toJMSField(tuple, field);
		} catch (final StreamBaseException sbe) {
			config.getLogger().warn("Error retrieving field " + field.getName() + " from tuple", sbe);
			return null;
		}
	}

	public ToJMSMessageConverterConfig getConfig() {
		return config;
	}

	/**
	 * Only the first config is kept and later calls change nothing. The field is assigned before
	 * cacheFields runs, so overrides of cacheFields can read it.
	 */
	public void setConfig(ToJMSMessageConverterConfig config) {
		if (this.config != null) {
			return;
		}
		this.config = config;
		cacheFields();
	}
	
	/**
	 * Returns the getIndex() value of the first non-reserved field, in schema order, whose data
	 * type equals type, or -1 if none match. Example: header sub-tuple, an int field, then two
	 * strings, asked for STRING, gives the first string's index.
	 */
	public int findFirstBodyFieldOfType(DataType type) {
		int stringFieldIdx = -1;
	    // Find the first non-reserved field of the given type
		for (final Field f : config.getSchema().fields()) {
			final String fieldName = f.getName();
			if(JMSUtil.isReservedField(fieldName)) {
				continue;
			}
			if(f.getDataType().equals(type)) {
				stringFieldIdx = f.getIndex();
				break;
			} else {
				stringFieldIdx = -1;
			}
		}
		return stringFieldIdx;
	}
}
