package com.tibco.ep.dtm.management.reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * A DTM command's meta information. Consists of a name, a description, and a list of parameters. Mirrors the JSON
 * format returned via the 'help' command.
 */
public final class DtmCommand
{
	/**
	 * Creates a new deep copy of this object.
	 * 
	 * @return a new copy that may be safely modified.
	 */
	DtmCommand copy()
	{
		HashMap<String, DtmParameter> parameters = new HashMap<>();
		for (DtmParameter parameter : m_parameters.values())
		{
			parameters.put(parameter.getName(), parameter.copy());
		}
		return new DtmCommand(m_name, m_description, parameters);
	}
	
	DtmCommand(String name, String description, Map<String, DtmParameter> parameters)
	{
		m_name = name;
		m_description = description;
		m_parameters.putAll(parameters);
	}

	/**
	 * @return the command name.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @return the command description. Most commands may not have a description and will return an empty string.
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @return the map of parameters for this command keyed by parameter name.
	 */
	public Map<String, DtmParameter> getParameters()
	{
		return m_parameters;
	}

	/**
	 * The command name.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Two <code>DtmCommand</code> instances are equal if their names are equal and they have the same parameters.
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
		DtmCommand other = (DtmCommand) obj;
		if (!m_name.equals(other.m_name))
			return false;
		return m_parameters.equals(other.m_parameters);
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
	private final HashMap<String, DtmParameter> m_parameters = new HashMap<>();
}
