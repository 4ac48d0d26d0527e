package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.tibco.ep.dtm.management.DtmDestination;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DTM target's meta information. Consists of a target name, description, and a list of commands. Mirrors the JSON
 * format returned via the 'help' command.
 * <p/>
 * This uses a custom deserializer for Jackson that builds the target, command and parameter instances.
 */
@JsonDeserialize(using = DtmTargetDeserializer.class)
public final class DtmTarget
{
	/**
	 * Creates a new deep copy of this object.
	 * 
	 * @return a new copy that may be safely modified.
	 */
	DtmTarget copy()
	{
		ArrayList<DtmCommand> commands = new ArrayList<>();
		for (DtmCommand command : m_commands)
		{
			commands.add(command.copy());
		}
		return new DtmTarget(m_name, m_description, commands);
	}

	/**
	 * Creates a target instance from the specified name and from the specified destination. If there are multiple
	 * sources the target descriptions must be equivalent.
	 * 
	 * @param destination the destination to execute the help target <name> command on.
	 * @param name the name of the target to fetch.
	 * @return the target result for the specified destination.
	 * @throws DtmReflectionException if the target descriptions are not equivalent or if any operational errors are
	 *            encountered.
	 */
	public static DtmTarget getTarget(DtmDestination destination, String name) throws DtmReflectionException
	{
		return new DtmReflection(destination).getTarget(name);
	}
	
	/**
	 * Fetches a map of the targets, sorted by name, from the specified destination. In the case of multiple sources
	 * the target descriptions must be equivalent.
	 * 
	 * @param destination The DTM destination to connect to.
	 * @return the map of targets from the specified source, if more than one source the list of targets must be
	 *         equivalent.
	 * @throws DtmReflectionException if the target descriptions are not equivalent or any other operational error occurs.
	 */
	public static Map<String, DtmTarget> getTargets(DtmDestination destination) throws DtmReflectionException
	{
		return new DtmReflection(destination).getTargets();
	}

	DtmTarget(String name, String description, List<DtmCommand> commands)
	{
		m_name = name;
		m_description = description;
		m_commands.addAll(commands);
	}

	/**
	 * @return the name of the target.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @return the description of the target.
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @return the commands supported by this target, a map of commands indexed by command name.
	 */
	public Map<String, DtmCommand> getCommands()
	{
		LinkedHashMap<String, DtmCommand> commandMap = new LinkedHashMap<>();
		for (DtmCommand command : m_commands)
		{
			commandMap.put(command.getName(), command);
		}
		return commandMap;
	}
	
	/**
	 * Internal access to command list is used to build the maps of differences.
	 * 
	 * @return the command list.
	 */
	List<DtmCommand> getCommandList()
	{
		return m_commands;
	}
	
	/**
	 * The target name.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}

	/**
	 * Two <code>DtmTarget</code> instances are equal if their names are equal and they have the same command list.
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
		DtmTarget other = (DtmTarget) obj;
		if (!m_name.equals(other.m_name))
			return false;
		return m_commands.equals(other.m_commands);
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
	private final ArrayList<DtmCommand> m_commands = new ArrayList<>();
}
