/*
 * Holds the settings that a message converter reads when turning a JMS message into a tuple: the
 * target schema, three lookup maps, a timestamp format, a delivery-time field name, a free-form
 * custom-settings string and a logger. A converter receives one through setConfig and reads it
 * back through its getters; the text converter, for instance, uses getCustomSettings, getSchema
 * and getLogger to pick the field for the payload. Null maps become empty maps in the constructor,
 * so the map getters never return null. equals and hashCode compare every field except the logger.
 */
package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.Schema;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;

public class FromJMSMessageConverterConfig {
	private Schema _schema;
	private Map<String,String> _nameMap;
	/**
	 * Values are reflection Method objects, keyed by string.
	 */
	private Map<String,Method> _jmsHeaderMap;
	private Map<String,String> _jmsPropertyMap;
	private String _timestampFormat;
	private String _deliveryTimeFieldName;
	/**
	 * The text converter tries this string as a schema field name before falling back to the fixed
	 * names and then to any string field.
	 */
	private String _customSettings;
	/**
	 * Not part of equals or hashCode, so two configs that differ only in logger compare equal.
	 */
	private Logger _logger;

	public FromJMSMessageConverterConfig(
			Schema schema,
			Map<String, String> nameMap, 
			Map<String, Method> jmsHeaderMap,
			Map<String, String> jmsPropertyMap, 
			String tsfmt, 
			String dt, 
			String customSettings,
			Logger logger) {
		_logger = logger;
		_schema = schema;
		_timestampFormat = tsfmt;
		_deliveryTimeFieldName = dt;
		_customSettings = customSettings;
		_nameMap = nameMap;
		// Each null map is replaced by the immutable empty map, so callers can read it without
		// null checks but cannot add entries to it.
		if (_nameMap == null) {
			_nameMap = Collections.emptyMap();
		}
		_jmsHeaderMap = jmsHeaderMap;
		if (_jmsHeaderMap == null) {
			_jmsHeaderMap = Collections.emptyMap();
		}
		_jmsPropertyMap = jmsPropertyMap;
		if (_jmsPropertyMap == null) {
			_jmsPropertyMap = Collections.emptyMap();
		}
	}
	
	@Override
	public int hashCode() {
		// Folds the same seven fields that equals compares, leaving out the logger, so equal
		// configs hash alike. For example, with a null schema, null strings and empty maps (an
		// empty map hashes to 0), every step adds 0 and the result is 31^7, which wraps in int
		// arithmetic to 1742810335.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((_customSettings == null) ? 0 : _customSettings.hashCode());
		result = prime
				* result
				+ ((_deliveryTimeFieldName == null) ? 0
						: _deliveryTimeFieldName.hashCode());
		result = prime * result
				+ ((_jmsHeaderMap == null) ? 0 : _jmsHeaderMap.hashCode());
		result = prime
				* result
				+ ((_jmsPropertyMap == null) ? 0 : _jmsPropertyMap.hashCode());
		result = prime * result + ((_nameMap == null) ? 0 : _nameMap.hashCode());
		result = prime * result + ((_schema == null) ? 0 : _schema.hashCode());
		result = prime
				* result
				+ ((_timestampFormat == null) ? 0 : _timestampFormat.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so an instance of a subclass can equal
		// an instance of this class.
		if (!(obj instanceof FromJMSMessageConverterConfig))
			return false;
		FromJMSMessageConverterConfig other = (FromJMSMessageConverterConfig) obj;
		if (_customSettings == null) {
			if (other._customSettings != null)
				return false;
		} else if (!_customSettings.equals(other._customSettings))
			return false;
		if (_deliveryTimeFieldName == null) {
			if (other._deliveryTimeFieldName != null)
				return false;
		} else if (!_deliveryTimeFieldName.equals(other._deliveryTimeFieldName))
			return false;
		if (_jmsHeaderMap == null) {
			if (other._jmsHeaderMap != null)
				return false;
		} else if (!_jmsHeaderMap.equals(other._jmsHeaderMap))
			return false;
		if (_jmsPropertyMap == null) {
			if (other._jmsPropertyMap != null)
				return false;
		} else if (!_jmsPropertyMap.equals(other._jmsPropertyMap))
			return false;
		if (_nameMap == null) {
			if (other._nameMap != null)
				return false;
		} else if (!_nameMap.equals(other._nameMap))
			return false;
		if (_schema == null) {
			if (other._schema != null)
				return false;
		} else if (!_schema.equals(other._schema))
			return false;
		if (_timestampFormat == null) {
			if (other._timestampFormat != null)
				return false;
		} else if (!_timestampFormat.equals(other._timestampFormat))
			return false;
		return true;
	}

	/**
	 * Returns the map as stored, not a copy.
	 */
	public Map<String, String> getNameMap() {
		return _nameMap;
	}

	public Map<String, Method> getJMSHeaderMap() {
		return _jmsHeaderMap;
	}

	public Map<String, String> getJMSPropertyMap() {
		return _jmsPropertyMap;
	}

	public Schema getSchema() {
		return _schema;
	}

	public String getTimestampFormat() {
		return _timestampFormat;
	}

	public String getDeliveryTimeFieldName() {
		return _deliveryTimeFieldName;
	}

	public String getCustomSettings() {
		return _customSettings;
	}

	public Logger getLogger() {
		return _logger;
	}
}
