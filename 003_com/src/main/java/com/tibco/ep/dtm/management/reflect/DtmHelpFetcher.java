package com.tibco.ep.dtm.management.reflect;

import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmResultSet;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the help for targets and targets list. The help data is returned in JSON format. These may be invoked from
 * different inquiry targets as there may be more than one.
 */
class DtmHelpFetcher
{
	/**
	 * Creates an instance that executes the help command against the specified destination.
	 * 
	 * @param destination The DTM destination to execute the help command against.
	 */
	DtmHelpFetcher(DtmDestination destination)
	{
		m_destination = destination;
	}
	
	/**
	 * Fetches the help for a description of a specific target from the destination. These are returned from all
	 * targets that support this command.
	 * 
	 * @param name The name of the target to fetch the help information for.
	 * @return the map of results with the source as keys and JSON formatted strings as values.
	 * @throws DtmReflectionException if there are any errors executing the command.
	 */
	Map<String, String> fetchTargetHelp(String name) throws DtmReflectionException
	{
		com.tibco.ep.dtm.management.DtmCommand command = new com.tibco.ep.dtm.management.DtmCommand("help", name,
				m_destination);
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("format", "json");
		Progress progress = new Progress("help " + name + " from " + m_destination.getName());
		command.execute(parameters, progress);
		int rc = command.waitForCompletion();
		if (rc != 0)
		{
			throw new DtmReflectionException(MessageFormat.format(DtmReflectMessageBundle.HELP_FETCH_FAILED,
					m_destination.getName(), progress.m_errors));
		}
		processResults(progress);
		return m_helpData;
	}

	/**
	 * Fetches the help for the description of the list of targets from the destination. These are returned from all
	 * targets that support this command.
	 * 
	 * @return the map of results with the source as keys and JSON formatted strings as values.
	 * @throws DtmReflectionException if there are any errors executing the command.
	 */
	Map<String, String> fetchTargetsHelp() throws DtmReflectionException
	{
		com.tibco.ep.dtm.management.DtmCommand command = new com.tibco.ep.dtm.management.DtmCommand("help", "targets",
				m_destination);
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("format", "json");
		Progress progress = new Progress("help targets from " + m_destination.getName());
		command.execute(parameters, progress);
		int rc = command.waitForCompletion();
		if (rc != 0)
		{
			throw new DtmReflectionException(MessageFormat.format(DtmReflectMessageBundle.HELP_FETCH_FAILED,
					m_destination.getName(), progress.m_errors));
		}
		processResults(progress);
		return m_helpData;
	}

	/**
	 * Processes the progress results and stores the help data into the <code>m_helpData</code> field keyed by the
	 * source that returned the results. This ensures that more than one inquiry target response is uniquely identified.
	 * 
	 * @param progress collects and holds the output results.
	 */
	private void processResults(Progress progress)
	{
		assert !progress.m_results.isEmpty(): "no results for " + progress.m_name;
		// Each results is from a different inquiry target.
		for (DtmResults results : progress.m_results)
		{
			StringBuilder jsonData = new StringBuilder();
			// The JSON document is taken from the first column of every row.
			DtmResultSet resultSet = results.getResultSet();
			for (DtmRow row : resultSet.getRows())
			{
				jsonData.append(row.getColumn(1));
				jsonData.append('\n');
			}
			assert !m_helpData.containsKey(results.source()): "help data returned twice from: " + results.source();
			m_helpData.put(results.source(), jsonData.toString());
		}
	}

	private static class Progress implements IDtmProgress
	{
		Progress(String name)
		{
			m_name = name;
		}

		@Override
		public void start()
		{
			// Do nothing.
		}

		@Override
		public void results(DtmResults results)
		{
			m_results.add(results);
		}
		
		@Override
		public void status(String source, String message)
		{
			m_logger.info(source + ": " + message);
		}

		@Override
		public void error(String source, String message)
		{
			m_errors += source;
			m_errors += ": ";
			m_errors += message;
			if (!message.endsWith("\n"))
			{
				m_errors += "\n";
			}
		}

		@Override
		public void cancel()
		{
			// Do nothing.
		}

		@Override
		public void complete()
		{
			// Do nothing.
		}

		final String m_name;
		final ArrayList<DtmResults> m_results = new ArrayList<>();
		String m_errors = "";
	}
	
	private final DtmDestination m_destination;
	private static final Logger m_logger = LoggerFactory.getLogger(DtmHelpFetcher.class);
	private final HashMap<String, String> m_helpData = new HashMap<>();
}
