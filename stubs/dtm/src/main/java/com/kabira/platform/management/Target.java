// Stand-in for the host platform's administration target: a class whose @Command methods the
// node's administration runs. A command reports a table (columns, rows) and its completion or
// failure; registered targets are kept by their @ManagementTarget name.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Target {
	private static final Map<String, Class<? extends Target>> TARGETS = new ConcurrentHashMap<>();

	private List<String> columnNames = new ArrayList<>();
	private List<ColumnType> columnTypes = new ArrayList<>();
	private final List<List<String>> rows = new ArrayList<>();
	private String failure;
	private boolean complete;

	protected Target() {
	}

	public static void register(Class<? extends Target> target) {
		ManagementTarget annotation = target.getAnnotation(ManagementTarget.class);
		if (annotation == null) {
			throw new IllegalArgumentException(target.getName() + " has no @ManagementTarget");
		}
		TARGETS.put(annotation.name(), target);
	}

	public static void unregister(String name) {
		TARGETS.remove(name);
	}

	protected void setColumns(List<String> names, List<ColumnType> types) {
		if (names.size() != types.size()) {
			throw new IllegalArgumentException(names.size() + " column names but " + types.size() + " types");
		}
		columnNames = new ArrayList<>(names);
		columnTypes = new ArrayList<>(types);
	}

	protected void addRow(String... row) {
		if (row.length != columnNames.size()) {
			throw new IllegalArgumentException("row has " + row.length + " values for " + columnNames.size() + " columns");
		}
		rows.add(java.util.Arrays.asList(row.clone()));
	}

	protected void commandComplete() {
		complete = true;
	}

	protected void commandFailed(String message) {
		failure = message;
		complete = true;
	}

	/** The last command's result: its table, or its failure. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(complete ? "" : " (running)");
		if (failure != null) {
			return sb.append(" failed: ").append(failure).toString();
		}
		sb.append('\n').append(String.join("\t", columnNames)).append('\n');
		for (List<String> row : rows) {
			sb.append(String.join("\t", row)).append('\n');
		}
		return sb.toString();
	}
}
