/*
 * Holds the settings of a matrix operator: the rows that make up the matrix, the sort field, the
 * window size limits and the rule that triggers an emit. fromJSON builds an instance with Jackson
 * on top of the constructor defaults, and toJSON writes it back. Rows are kept both in a list,
 * which is what gets serialized, and in a map keyed by field name for getRow; addRow and removeRow
 * update both.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.sb.adapter.dataprep.ChronoUnitSubSet;
import com.melnodor.sb.adapter.dataprep.MissingDataProperties;
import com.melnodor.sb.adapter.dataprep.MissingDataRow;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatrixProperties extends MissingDataProperties {
	/**
	 * Each constant's label comes from toString, but the default Jackson mapping used here writes
	 * and reads the constant name, not the label.
	 */
	public enum OutputType {
		ROW_ADDED("Row Added"), ANY_SELECTED_FIELD("Any Selected Field"), ALL_SELECTED_FIELDS("All Selected Fields"), INTERVAL(
				"Interval");
		private final String op;

		private OutputType(String op) {
			this.op = op;
		}

		@Override
		public String toString() {
			return op;
		}

		public static String[] names() {
			return Arrays.stream(OutputType.values()).map(Object::toString).toArray(String[]::new);
		}
	}

	private List<MatrixPropertiesRow> rows;
	private Map<String,MatrixPropertiesRow> rowMap;
	private String sortField;
	private OutputType outputType;
	private int minNumberOfRows;
	private int maxNumberOfRows;
	private ChronoUnitSubSet timeUnit;
	private long interval;
	private boolean clearMatrixOnEmit;

	
	/**
	 * Jackson builds objects through this constructor, so these values stand whenever a JSON
	 * property is absent.
	 */
	public MatrixProperties() {
		super();
		setSortField("");
		setOutputType(OutputType.ROW_ADDED);
		setMinNumberOfRows(1);
		setMaxNumberOfRows(5);
		setTimeUnit(ChronoUnitSubSet.SECONDS);
		setInterval(1);
		setClearMatrixOnEmit(false);
		rows = new ArrayList<MatrixPropertiesRow>();
		rowMap = new HashMap<String,MatrixPropertiesRow>();
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	
	public OutputType getOutputType() {
		return outputType;
	}

	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}

	public int getMinNumberOfRows() {
		return minNumberOfRows;
	}

	public void setMinNumberOfRows(int minNumberOfRows) {
		this.minNumberOfRows = minNumberOfRows;
	}

	public int getMaxNumberOfRows() {
		return maxNumberOfRows;
	}

	public void setMaxNumberOfRows(int maxNumberOfRows) {
		this.maxNumberOfRows = maxNumberOfRows;
	}

	public ChronoUnitSubSet getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(ChronoUnitSubSet timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	/**
	 * True only for INTERVAL. Like shouldEnableInterval, its name lacks a get or is prefix, so
	 * Jackson does not serialize it.
	 */
	public boolean shouldEnableTimeUnit() {
		if (outputType == OutputType.INTERVAL)
			return true;
		return false;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public boolean shouldEnableInterval() {
		if (outputType == OutputType.INTERVAL)
			return true;
		return false;
	}
	
	public boolean getClearMatrixOnEmit() {
		return clearMatrixOnEmit;
	}

	public void setClearMatrixOnEmit(boolean clearMatrixOnEmit) {
		this.clearMatrixOnEmit = clearMatrixOnEmit;
	}

	public List<MatrixPropertiesRow> getRows(){
		return this.rows;
	}
	
	@JsonIgnore
	public MatrixPropertiesRow getRow(String fieldName){
		return rowMap.get(fieldName);
	}
	
	@JsonIgnore
	public void addRow(MatrixPropertiesRow row){
		rowMap.put(row.getFieldName(), row);
		this.rows.add(row);
	}
	
	@JsonIgnore
	public void removeRow(MatrixPropertiesRow row){
		this.rows.remove(row);
		rowMap.remove(row.getFieldName());
		for(MatrixPropertiesRow r: rows) {
			rowMap.put(r.getFieldName(), r);
		}
	}
	
	public void setRows(List<MatrixPropertiesRow> rows){
		this.rows = rows;
	}

	/**
	 * Builds a new set on each call; selected rows that share a field name give one entry.
	 */
	public Set<String> getSelectedRowNames() {
		Set<String> fieldNames = new HashSet<String>();
		for (MatrixPropertiesRow row : rows) {
			if (row.getSelected()) {
				fieldNames.add(row.getFieldName());
			}
		}
		return fieldNames;
	}

	/**
	 * Input that Util.isEmpty accepts becomes "{}", giving an all-default instance; unknown
	 * properties are skipped rather than failing the read.
	 */
	public static MatrixProperties fromJSON(String json) throws JsonMappingException, JsonProcessingException {
		if (Util.isEmpty(json))
			json = "{}";
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(json, new TypeReference<MatrixProperties>() {
		});
	}

	public static String toJSON(MatrixProperties mp) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(mp);
	}
	
    /**
     * Prints the JSON, then the row count read back, which is 1 here because the row went straight
     * into the serialized list.
     */
    public static void main(String[] args) throws JsonProcessingException {
    	MatrixProperties props = new MatrixProperties();
    	props.addMissingData(new MissingDataRow("test"));
    	props.getRows().add(new MatrixPropertiesRow("test"));
    	
    	String json = MatrixProperties.toJSON(props);
    	System.out.println(json);
    	
    	props = MatrixProperties.fromJSON(json);
    	System.out.println(props.getRows().size());
    }
}
