/*
 * Keeps missing-data rules both as an ordered list and as a map keyed by field name, which set,
 * add and remove keep in step. updateTupleMissingData walks the list in order, and for each rule
 * whose check evaluates to true it writes the replacement value, or null, into that rule's field.
 */
package com.melnodor.sb.adapter.dataprep;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissingDataProperties implements IMissingDataProperties {
	/**
	 * When several rows share a field name, the map holds the last one in list order.
	 */
	private Map<String, MissingDataRow> missingDataMap = new HashMap<>();
	private List<MissingDataRow> missingData = new ArrayList<>();

	@Override
	public List<MissingDataRow> getMissingData() {
		return missingData;
	}

	@Override
	public void setMissingData(List<MissingDataRow> data) {
		this.missingData = data;

		// The given list is kept as is rather than copied, and it must be non-null; the map is
		// rebuilt so rows from the previous list are no longer found.
		this.missingDataMap = new HashMap<>();
		for (MissingDataRow item : data) {
			missingDataMap.put(item.getFieldName(), item);
		}
	}

	@JsonIgnore
	@Override
	public void addMissingData(MissingDataRow item) {
		missingDataMap.put(item.getFieldName(), item);
		missingData.add(item);
	}

	@JsonIgnore
	@Override
	public MissingDataRow getMissingData(String fieldName) {
		return missingDataMap.get(fieldName);
	}

	@JsonIgnore
	@Override
	public void removeMissingData(MissingDataRow row) {
		missingData.remove(row);
		// Re-adding the remaining rows restores the map entry when another row shares the removed
		// row's field name.
		missingDataMap.remove(row.getFieldName());
		for (MissingDataRow r : missingData) {
			missingDataMap.put(r.getFieldName(), r);
		}
	}

	@Override
	public void updateTupleMissingData(Tuple inputTuple, RuntimeEnv runtimeEnv) throws StreamBaseException {
		if (getMissingData().size() > 0) {
			// Values are read once before any rule runs, so every rule's expressions see the
			// original values even after an earlier rule has replaced a field.
			Object[] tupleObjs = inputTuple.toMapView().values().toArray(new Object[0]);
			for (MissingDataRow row : getMissingData()) {
				if (!Util.isEmpty(row.getMissingDataValueExpression())
						&& row.getMissingDataValueExpressionHolder() != null) {
					Object checkRes = row.calculateMissingDataValueExpression(tupleObjs, runtimeEnv);
					// Only a Boolean true triggers the rule; any other result leaves the field
					// unchanged.
					if (checkRes != null && checkRes instanceof Boolean && (Boolean) checkRes) {
						if (!Util.isEmpty(row.getMissingDataReplacementExpression())
								&& row.getMissingDataReplacementExpressionHolder() != null) {
							Object res = row.calculateMissingDataReplacementExpression(tupleObjs, runtimeEnv);
							if (res != null) {
								inputTuple.setField(row.getFieldName(), res);
							} else {
								inputTuple.setNull(row.getFieldName());
							}
						} else {
							inputTuple.setNull(row.getFieldName());
						}
					}
				}
			}
		}
	}
}
