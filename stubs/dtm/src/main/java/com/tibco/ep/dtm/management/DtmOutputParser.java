// Stand-in for the host platform's parser of the administration executable's output. Each line
// may start with "[source] " (when the command has a source prefix). Lines with tab-separated
// columns form that source's result table, its first such line being the header; other lines are
// status messages. Error output lines are reported as errors.
package com.tibco.ep.dtm.management;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DtmOutputParser {
	private final IDtmProgress progress;
	private final boolean sourcePrefix;
	private final Map<String, List<String>> headers = new LinkedHashMap<>();
	private final Map<String, List<DtmRow>> rows = new LinkedHashMap<>();

	public DtmOutputParser(IDtmProgress progress, boolean sourcePrefix) {
		this.progress = progress;
		this.sourcePrefix = sourcePrefix;
	}

	public void readOutput(InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = split(line);
				String source = parts[0];
				String text = parts[1];
				if (text.indexOf('\t') >= 0) {
					List<String> columns = Arrays.asList(text.split("\t", -1));
					if (!headers.containsKey(source)) {
						headers.put(source, columns);
						rows.put(source, new ArrayList<>());
					} else {
						rows.get(source).add(new DtmRow(columns));
					}
				} else if (!text.isEmpty()) {
					progress.status(source, text);
				}
			}
		}
	}

	/** Reports each error output line as an error; a failure to read is reported the same way. */
	public void readErrorOutput(InputStream in) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = split(line);
				progress.error(parts[0], parts[1]);
			}
		} catch (IOException e) {
			progress.error("", "cannot read the error output: " + e.getMessage());
		}
	}

	/** All rows read so far, from every source. */
	public List<DtmRow> getRows() {
		List<DtmRow> all = new ArrayList<>();
		for (List<DtmRow> r : rows.values()) {
			all.addAll(r);
		}
		return all;
	}

	/** Hands each source's table to the progress listener. */
	public void deliverResults() {
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			progress.results(new DtmResults(e.getKey(), e.getValue(), rows.get(e.getKey())));
		}
		headers.clear();
		rows.clear();
	}

	private String[] split(String line) {
		if (sourcePrefix && line.startsWith("[")) {
			int end = line.indexOf("] ");
			if (end > 0) {
				return new String[] { line.substring(1, end), line.substring(end + 2) };
			}
		}
		return new String[] { "", line };
	}
}
