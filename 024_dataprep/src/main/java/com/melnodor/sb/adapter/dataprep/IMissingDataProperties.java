/*
 * Declares the contract for a set of missing-data rules, held as MissingDataRow entries that can
 * be looked up by field name, plus a method that applies the rules to an input tuple.
 */
package com.melnodor.sb.adapter.dataprep;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.util.List;

public interface IMissingDataProperties {
	public List<MissingDataRow> getMissingData();

	public void setMissingData(List<MissingDataRow> missingData);

	public void addMissingData(MissingDataRow item);

	public MissingDataRow getMissingData(String fieldName);

	public void removeMissingData(MissingDataRow row);

	public void updateTupleMissingData(Tuple inputTuple, RuntimeEnv runtimeEnv) throws StreamBaseException;
}
