package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.dtm.management.DtmDestination;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class that implements the logic for discovering the commands at a DTM destination.
 */
final class DtmReflection
{
	/**
	 * Creates a DtmReflection instance for the specified destination.
	 * @param destination An instance implementing the <code>DtmDestination</code> interface.
	 */
	DtmReflection(DtmDestination destination)
	{
		m_helpFetcher = new DtmHelpFetcher(destination);
	}

	/**
	 * Creates a DtmReflection instance that uses the specified help fetcher.
	 * @param helpFetcher The help fetcher that supplies the help data.
	 */
	DtmReflection(DtmHelpFetcher helpFetcher)
	{
		m_helpFetcher = helpFetcher;
	}

	/**
	 * Fetches help information for a specific target.
	 * 
	 * @param name The name of the target to fetch the help information for.
	 * @return the help information for a specific target.
	 * @throws DtmReflectionException if there are any errors retrieving the help information or deserializing it.
	 */
	DtmTarget getTarget(String name) throws DtmReflectionException
	{
		Map<String, String> jsonResults = m_helpFetcher.fetchTargetHelp(name);
		assert jsonResults.size() != 0: "no results returned from help fetcher";
		
		HashMap<String, DtmTarget> targetMap = new HashMap<>();
		for (String source : jsonResults.keySet())
		{
			assert !targetMap.containsKey(source): "unexpected duplicate source: " + source;
			try
			{
				// The custom deserializer registered on the target class builds the DtmTarget instances.
				targetMap.put(source, m_objectMapper.readValue(jsonResults.get(source), DtmTarget.class));
			}
			catch (IOException e)
			{
				throw new DtmReflectionException(MessageFormat.format(DtmReflectMessageBundle.TARGET_DESERIALIZATION,
						source,
						name,
						e.getMessage()));
			}
		}
		auditTargetResults(targetMap);

		return targetMap.entrySet().iterator().next().getValue();
	}
	
	/**
	 * Fetches help information for the list of targets.
	 * 
	 * @return the help information for the list of targets.
	 * @throws DtmReflectionException if there are any errors retrieving the help information or deserializing it.
	 */
	Map<String, DtmTarget> getTargets() throws DtmReflectionException
	{
		Map<String, String> jsonResults = m_helpFetcher.fetchTargetsHelp();
		assert jsonResults.size() != 0: "no results returned from help fetcher";
		
		// This is a map of maps of targets to audit between the various sources. Every target is sorted by name in a
		// separate map.
		LinkedHashMap<String, Map<String, DtmTarget>> targetsBySourceMap = new LinkedHashMap<>();
		for (String source : jsonResults.keySet())
		{
			assert !targetsBySourceMap.containsKey(source): "unexpected duplicate source: " + source;
			try
			{
				// The custom deserializer registered on the target class builds the DtmTarget instances.
				DtmTarget[] dtmTargets = m_objectMapper.readValue(jsonResults.get(source), DtmTarget[].class);

				// Sort the targets by name so the comparison between sources does not depend on their order.
				TreeMap<String, DtmTarget> targetsMap = new TreeMap<>();
				for (DtmTarget dtmTarget : dtmTargets)
				{
					targetsMap.put(dtmTarget.getName(), dtmTarget);
				}
				targetsBySourceMap.put(source, targetsMap);
			}
			catch (IOException e)
			{
				throw new DtmReflectionException(MessageFormat.format(DtmReflectMessageBundle.TARGETS_DESERIALIZATION,
						source, e.getMessage()));
			}
		}
		auditTargetsResults(targetsBySourceMap);

		return targetsBySourceMap.entrySet().iterator().next().getValue();
	}
	
	/**
	 * Ensures the map of targets are all equivalent.
	 * 
	 * @param targetMap The map to audit. It must be a map of <source, DtmTarget>.
	 * @throws DtmReflectionException if there are differences in the DtmTarget instances.
	 */
	private void auditTargetResults(Map<String, DtmTarget> targetMap) throws DtmReflectionException
	{
		if (targetMap.size() == 1)
			return;
		
		Iterator<Map.Entry<String, DtmTarget>> iterator = targetMap.entrySet().iterator();
		Map.Entry<String, DtmTarget> entry = iterator.next();
		String firstSource = entry.getKey();
		DtmTarget firstTarget = entry.getValue();
		while (iterator.hasNext())
		{
			entry = iterator.next();
			DtmTarget nextTarget = entry.getValue();
			if (!nextTarget.equals(firstTarget))
			{
				throwTargetMismatch(firstSource, firstTarget, entry.getKey(), nextTarget);
			}
		}
	}
	
	/**
	 * Compares every map of targets and reports any differences. This routine is intended for comparing the maps of
	 * targets from multiple sources so that every source has an equivalent set of commands.
	 * 
	 * @param targetsMap a map of maps of targets to compare, keyed by source. Every map of targets is sorted by name.
	 * @throws DtmReflectionException if there are failures.
	 */
	private void auditTargetsResults(Map<String, Map<String, DtmTarget>> targetsMap) throws DtmReflectionException
	{
		if (targetsMap.size() == 1)
			return;
		
		Iterator<Map.Entry<String, Map<String, DtmTarget>>> iterator = targetsMap.entrySet().iterator();
		Map.Entry<String, Map<String, DtmTarget>> entry = iterator.next();
		String firstSource = entry.getKey();
		Map<String, DtmTarget> firstTargets = entry.getValue();
		while (iterator.hasNext())
		{
			entry = iterator.next();
			Map<String, DtmTarget> nextTargets = entry.getValue();
			
			if (nextTargets.size() != firstTargets.size())
			{
				targetsMismatch(firstSource, firstTargets, entry.getKey(), nextTargets);
			}
			
			for (String targetName : firstTargets.keySet())
			{
				if (!firstTargets.get(targetName).equals(nextTargets.get(targetName)))
				{
					targetsMismatch(firstSource, firstTargets, entry.getKey(), nextTargets);
				}
			}
		}
	}
	
	/**
	 * Throws a DtmReflectionException with a description of whether or not the source and next targets have differing
	 * command lists.
	 * 
	 * @param source The first source of a target.
	 * @param target The first target to audit.
	 * @param nextSource The next source of a target.
	 * @param nextTarget The next target to audit.
	 * @throws DtmReflectionException always.
	 */
	private void throwTargetMismatch(String source, DtmTarget target, String nextSource, DtmTarget nextTarget) throws DtmReflectionException
	{
		throw new DtmReflectionException(targetMismatch(source, target, nextSource, nextTarget));
	}

	/**
	 * Describes the differences between the command lists of the source and next targets.
	 * 
	 * @param source The first source of the targets.
	 * @param target The first target to audit.
	 * @param nextSource The next source of the targets.
	 * @param nextTarget The next target to audit.
	 * @return the description of the differences.
	 */
	private String targetMismatch(String source, DtmTarget target, String nextSource, DtmTarget nextTarget)
	{
		assert target.getName().equals(nextTarget.getName()): target.getName() + " doesn't match " + nextTarget.getName();
		// These commands contain only the difference between the lists.
		DtmTarget copy = target.copy();
		DtmTarget nextCopy = nextTarget.copy();
		List<DtmCommand> commands = copy.getCommandList();
		List<DtmCommand> nextCommands = nextCopy.getCommandList();
		commands.removeAll(nextTarget.getCommandList());
		nextCommands.removeAll(target.getCommandList());
		Map<String, DtmCommand> commandsMap = commandsListToMap(commands);
		Map<String, DtmCommand> nextCommandsMap = commandsListToMap(nextCommands);
		
		StringBuilder differences = new StringBuilder();
		for (DtmCommand command : commands)
		{
			if (nextCommandsMap.containsKey(command.getName()))
			{
				differences.append(MessageFormat.format(DtmReflectMessageBundle.COMMAND_DIFFERENCE,
						command.getName(),
						target.getName(),
						source,
						nextSource));
				differences.append('\n');
			}
			else
			{
				differences.append(MessageFormat.format(DtmReflectMessageBundle.COMMAND_MISSING,
						command.getName(),
						target.getName(),
						source,
						nextSource));
				differences.append('\n');
			}
		}

		for (DtmCommand command : nextCommands)
		{
			if (!commandsMap.containsKey(command.getName()))
			{
				differences.append(MessageFormat.format(DtmReflectMessageBundle.COMMAND_MISSING,
						command.getName(),
						target.getName(),
						nextSource,
						source));
				differences.append('\n');
			}
		}
		return differences.toString();
	}
	
	/**
	 * Throws a DtmReflectionException describing the differences between two maps of targets.
	 * 
	 * @param source The first source of the targets.
	 * @param targets The first map of targets of <target-name, DtmTarget>.
	 * @param nextSource The next source of the targets.
	 * @param nextTargets The next map of targets of <target-name, DtmTarget>.
	 * @throws DtmReflectionException always.
	 */
	private void targetsMismatch(String source, Map<String, DtmTarget> targets, String nextSource, Map<String, DtmTarget> nextTargets) throws DtmReflectionException
	{
		StringBuilder differences = new StringBuilder();
		for (String targetName : targets.keySet())
		{
			DtmTarget target = targets.get(targetName);
			DtmTarget nextTarget = nextTargets.get(targetName);
			if (nextTarget == null)
			{
				differences.append(MessageFormat.format(DtmReflectMessageBundle.TARGET_MISSING,
						targetName,
						source,
						nextSource));
				differences.append('\n');
			}
			else if (!target.equals(nextTarget))
			{
				differences.append(targetMismatch(source,
						target,
						nextSource,
						nextTarget));
				differences.append('\n');
			}
		}
		for (String targetName : nextTargets.keySet())
		{
			if (!targets.containsKey(targetName))
			{
				differences.append(MessageFormat.format(DtmReflectMessageBundle.TARGET_MISSING,
						targetName,
						nextSource,
						source));
				differences.append('\n');
			}
		}
		throw new DtmReflectionException(differences.toString());
	}
	
	/**
	 * Converts a command list to a map keyed by the name of the commands.
	 * 
	 * @param commands The list of commands to transform.
	 * @return a map of the commands keyed by command name.
	 */
	private Map<String, DtmCommand> commandsListToMap(List<DtmCommand> commands)
	{
		HashMap<String, DtmCommand> map = new HashMap<String, DtmCommand>();
		for (DtmCommand command : commands)
		{
			map.put(command.getName(), command);
		}
		return map;
	}
	
	private final DtmHelpFetcher m_helpFetcher;
	private final ObjectMapper m_objectMapper = new ObjectMapper();
}
