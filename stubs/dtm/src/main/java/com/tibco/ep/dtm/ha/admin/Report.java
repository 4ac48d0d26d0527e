// Stand-in for the host platform's re-balance report of an availability zone: lines of text.
package com.tibco.ep.dtm.ha.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Report {
	private final String title;
	private final List<String> lines = new ArrayList<>();

	public Report(String title) {
		this.title = title;
	}

	public void add(String line) {
		lines.add(line);
	}

	public List<String> getLines() {
		return Collections.unmodifiableList(lines);
	}

	@Override
	public String toString() {
		return title + (lines.isEmpty() ? "" : "\n" + String.join("\n", lines));
	}
}
