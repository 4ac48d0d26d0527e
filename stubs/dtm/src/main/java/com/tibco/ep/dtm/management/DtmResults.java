// Stand-in for the host platform's administration results: the table one source (node) returned,
// with its column headers.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

public final class DtmResults {
	private final String source;
	private final List<String> headers;
	private final DtmResultSet resultSet;

	public DtmResults(String source, List<String> headers, List<DtmRow> rows) {
		this.source = source;
		this.headers = new ArrayList<>(headers);
		this.resultSet = new DtmResultSet(rows);
	}

	public String source() {
		return source;
	}

	/** Index of the column with this header, or -1. */
	public int getHeaderColumn(String header) {
		return headers.indexOf(header);
	}

	public DtmResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public String toString() {
		return source + " " + headers + " " + resultSet;
	}
}
