package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.Schema;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import javax.jms.Session;

import org.slf4j.Logger;

/**
 * Used to initialize a {@link ToJMSMessageConverter} object.
 *
 */
public class ToJMSMessageConverterConfig
{
	/**
	 * There are no setters, but the maps are kept by reference and not copied. A caller that
	 * changes its own map after construction changes what this config reports.
	 */
	private Schema _schema;
	private Session _session;
	private Map<String,String> _nameMap;
	private Map<String,Method> _jmsHeaderMap;
	private Map<String,String> _jmsPropertyMap;
	private String _timestampFormat;
	private String _customSettings;
	private Logger _logger;

	/**
	 * constructor for object, input parameters are
	 * @param schema This is the schema of the stream that the JMS messages
	 * 	are to be created from.
	 * @param session This is the JMS {@link Session} object that thid
	 * 	converter wil use.
	 * @param nameMap the mapping of streambase field name to JMS message body field name.
	 * @param jmsHeaderMap mapping of streambase field name to methods in JMS message header.
	 * @param jmsPropertyMap mapping of streambase field name to JMS message property
	 * @param timestampFormat used when a JavaDate string is used to create a TIMESTAMP Field.
	 * @param customSettings extra settings used by a particular {@link ToJMSMessageConverter} object.
	 * @param logger the logger to be used by objects of this class.
	 */
	public ToJMSMessageConverterConfig(
			Schema schema,
			Session session,
			Map<String,String> nameMap,
			Map<String,Method> jmsHeaderMap,
			Map<String,String> jmsPropertyMap,
			String timestampFormat,
			String customSettings,
			Logger logger)
	{
		_logger = logger;
		_schema = schema;
		_session = session;
		_timestampFormat = timestampFormat;
		_customSettings = customSettings;
		_nameMap = nameMap;
		// Null maps are replaced with empty maps. The getters therefore never return null, and a
		// null argument compares equal to an empty map in equals and hashCode.
		if (_nameMap == null)
			_nameMap = Collections.emptyMap();
		_jmsHeaderMap = jmsHeaderMap;
		if (_jmsHeaderMap == null)
			_jmsHeaderMap = Collections.emptyMap();
		_jmsPropertyMap = jmsPropertyMap;
		if (_jmsPropertyMap == null)
			_jmsPropertyMap = Collections.emptyMap();
	}

	/**
	 * Covers the same fields as equals. The logger is left out of both, so two configs that differ
	 * only in logger are equal and hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_customSettings == null) ? 0 : _customSettings.hashCode());
		result = prime * result + ((_jmsHeaderMap == null) ? 0 : _jmsHeaderMap.hashCode());
		result = prime * result + ((_jmsPropertyMap == null) ? 0 : _jmsPropertyMap.hashCode());
		result = prime * result + ((_nameMap == null) ? 0 : _nameMap.hashCode());
		result = prime * result + ((_schema == null) ? 0 : _schema.hashCode());
		result = prime * result + ((_session == null) ? 0 : _session.hashCode());
		result = prime * result + ((_timestampFormat == null) ? 0 : _timestampFormat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ToJMSMessageConverterConfig))
			return false;
		// instanceof accepts subclasses, so a subclass instance can equal an instance of this
		// class.
		ToJMSMessageConverterConfig other = (ToJMSMessageConverterConfig) obj;
		if (_customSettings == null)
		{
			if (other._customSettings != null)
				return false;
		}
		else if (!_customSettings.equals(other._customSettings))
			return false;
		if (_jmsHeaderMap == null)
		{
			if (other._jmsHeaderMap != null)
				return false;
		}
		else if (!_jmsHeaderMap.equals(other._jmsHeaderMap))
			return false;
		if (_jmsPropertyMap == null)
		{
			if (other._jmsPropertyMap != null)
				return false;
		}
		else if (!_jmsPropertyMap.equals(other._jmsPropertyMap))
			return false;
		if (_nameMap == null)
		{
			if (other._nameMap != null)
				return false;
		}
		else if (!_nameMap.equals(other._nameMap))
			return false;
		if (_schema == null)
		{
			if (other._schema != null)
				return false;
		}
		else if (!_schema.equals(other._schema))
			return false;
		if (_session == null)
		{
			if (other._session != null)
				return false;
		}
		else if (!_session.equals(other._session))
			return false;
		if (_timestampFormat == null)
		{
			if (other._timestampFormat != null)
				return false;
		}
		else if (!_timestampFormat.equals(other._timestampFormat))
			return false;
		return true;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return map of StreamBase schema field name to JMS message body
     * 	field name.
     */
	public Map<String,String> getNameMap()
	{
		// Returns the stored map itself, never null. Changes made through it also change equals
		// and hashCode, so a config should not be mutated while it is used as a hash key.
		return _nameMap;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return map of StreamBase schema field name to JMS header method.
     */
	public Map<String,Method> getJMSHeaderMap()
	{
		return _jmsHeaderMap;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return map of StreamBase schema field name to JMS message property name.
     */
	public Map<String,String> getJMSPropertyMap()
	{
		return _jmsPropertyMap;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return StreamBase {@link Schema}.
     */
	public Schema getSchema()
	{
		return _schema;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return {@link Session} to create object
     */
	public Session getSession()
	{
		return _session;
	}

    /**
     * @return format used to create object if String TIMESTAMP field can parse it
     */
	public String getTimestampFormat()
	{
		return _timestampFormat;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return custom settings - used for bytes message.
     */
	public String getCustomSettings()
	{
		return _customSettings;
	}

    /**
     * How the {@link ToJMSMessageConverter} interface will use this
     * @return {@link Logger} object to be used.
     */
	public Logger getLogger()
	{
		return _logger;
	}
}
