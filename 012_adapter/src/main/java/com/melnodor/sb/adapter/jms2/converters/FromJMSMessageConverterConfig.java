package com.melnodor.sb.adapter.jms2.converters;

import com.melnodor.sb.Schema;

import org.slf4j.Logger;

/**
 * The configuration object for a {@link FromJMSMessageConverter}: the schema of the tuples it
 * makes, the timestamp format for string-to-timestamp conversion and the converter's custom
 * settings.
 */
public class FromJMSMessageConverterConfig {

	private Schema		schema;
	private String		timestampFormat;
	private String		customSettings;
	private Logger		logger;

	public FromJMSMessageConverterConfig(Schema schema, String timestampFormat, String customSettings, Logger logger) {
		this.schema = schema;
		this.timestampFormat = timestampFormat;
		this.customSettings = customSettings;
		this.logger = logger;
	}

	public Schema getSchema() {
		return schema;
	}

	public String getTimestampFormat() {
		return timestampFormat;
	}

	/**
	 * For the text and bytes converters, this holds the preferred payload field name.
	 */
	public String getCustomSettings() {
		return customSettings;
	}

	public Logger getLogger() {
		return logger;
	}
}
