// Stand-in for the host platform's administration result set: the rows of one result table.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DtmResultSet {
	private final List<DtmRow> rows;

	public DtmResultSet(List<DtmRow> rows) {
		this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
	}

	public List<DtmRow> getRows() {
		return rows;
	}

	public DtmRow getRow(int index) {
		return rows.get(index);
	}

	@Override
	public String toString() {
		return rows.toString();
	}
}
