/*
 * Holds the schema, session, timestamp format, custom settings, logger and publish-nulls flag that
 * a to-JMS converter needs. The constructor sets these values, and this class then only reads
 * them.
 */
package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.Schema;

import javax.jms.Session;

import org.slf4j.Logger;

/**
 * The configuration object for an {@link ToJMSMessageConverter}.
 *
 */
public class ToJMSMessageConverterConfig {

	private Schema		schema;
	private Session		session;
	private String		timestampFormat;
	/**
	 * Free-form text read by converters; the text converter treats it as the preferred payload
	 * field name.
	 */
	private String		customSettings;
	private Logger		logger;
	private boolean		publishNulls;

	/**
	 * Parameter order differs from field order: publishNulls comes before customSettings.
	 */
	public ToJMSMessageConverterConfig(Schema schema, Session session, String timestampFormat, boolean publishNulls, String customSettings, Logger logger) {
		this.logger = logger;
		this.schema = schema;
		this.session = session;
		this.timestampFormat = timestampFormat;
		this.customSettings = customSettings;
		this.publishNulls = publishNulls;
	}

	/**
	 * Combines the same four fields equals compares, with a null field counting as 0, so equal
	 * configs share a hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((customSettings == null) ? 0 : customSettings.hashCode());
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		result = prime * result + ((session == null) ? 0 : session.hashCode());
		result = prime * result + ((timestampFormat == null) ? 0 : timestampFormat.hashCode());
		return result;
	}

	/**
	 * Logger and publishNulls are not compared, so two configs that differ only in those fields
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ToJMSMessageConverterConfig))
			return false;
		ToJMSMessageConverterConfig other = (ToJMSMessageConverterConfig) obj;
		if (customSettings == null) {
			if (other.customSettings != null)
				return false;
		} else if (!customSettings.equals(other.customSettings))
			return false;
		if (schema == null) {
			if (other.schema != null)
				return false;
		} else if (!schema.equals(other.schema))
			return false;
		if (session == null) {
			if (other.session != null)
				return false;
		} else if (!session.equals(other.session))
			return false;
		if (timestampFormat == null) {
			if (other.timestampFormat != null)
				return false;
		} else if (!timestampFormat.equals(other.timestampFormat))
			return false;
		return true;
	}

	public Schema getSchema() {
		return schema;
	}
	public Session getSession() {
		return session;
	}

	public String getTimestampFormat() {
		return timestampFormat;
	}
	public String getCustomSettings() {
		return customSettings;
	}
	public Logger getLogger() {
		return logger;
	}

	public boolean getPublishNulls() {
		return publishNulls;
	}
}
