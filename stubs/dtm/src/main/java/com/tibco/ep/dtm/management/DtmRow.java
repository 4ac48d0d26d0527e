// Stand-in for the host platform's administration result row.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

public final class DtmRow {
	private final List<String> columns;

	public DtmRow(List<String> columns) {
		this.columns = new ArrayList<>(columns);
	}

	public String getColumn(int index) {
		return columns.get(index);
	}

	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String toString() {
		return String.join("\t", columns);
	}
}
