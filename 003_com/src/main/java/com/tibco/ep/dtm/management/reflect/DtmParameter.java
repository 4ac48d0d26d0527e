package com.tibco.ep.dtm.management.reflect;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a parameter for a <code>DtmCommand</code>. Contains a name, description and type.
 */
public final class DtmParameter
{
	/**
	 * Creates a new deep copy of this object.
	 * 
	 * @return a new copy that may be safely modified.
	 */
	DtmParameter copy()
	{
		return new DtmParameter(m_name, m_description, m_type.copy(), m_required, m_defaultValue);
	}

	DtmParameter(String name, String description, DtmType type, boolean required, String defaultValue)
	{
		m_name = name;
		m_description = description;
		m_type = type;
		m_required = required;
		m_defaultValue = defaultValue;
	}
	
	/**
	 * @return the name of the parameter.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @return the description of the parameter, may be an empty string.
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	/**
	 * @return the type of the parameter.
	 */
	public DtmType getType()
	{
		return m_type;
	}
	
	/**
	 * @return the default value of the parameter, an empty option if one is not specified.
	 */
	public Optional<String> getDefault()
	{
		return Optional.ofNullable(m_defaultValue);
	}
	
	/**
	 * @return true if the parameter is a required parameter, false if it is optional.
	 */
	public boolean isRequired()
	{
		return m_required;
	}
	
	/**
	 * The parameter name.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}

	/**
	 * Two <code>DtmParameter</code> instances are equal if their names are equal, their required flags are equal,
	 * their types are equal, and their default values are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DtmParameter other = (DtmParameter) obj;
		if (!m_name.equals(other.m_name))
			return false;
		if (m_required != other.m_required)
			return false;
		if (!m_type.equals(other.m_type))
			return false;
		return Objects.equals(m_defaultValue, other.m_defaultValue);
	}
	
	/**
	 * The hash code is the hash code of the name.
	 */
	@Override
	public int hashCode()
	{
		return m_name.hashCode();
	}
	
	private final String m_name;
	private final String m_description;
	private final DtmType m_type;
	private final String m_defaultValue;
	private final boolean m_required;
}
