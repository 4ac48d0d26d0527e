/*
 * Holds the field-gather operator's settings, extending the inherited missing-data settings, and
 * converts them to and from JSON with Jackson. The constructor gives every scalar setting a
 * default. The rows list has one entry per field, and a map keyed by field name mirrors it for
 * lookups. addRow, removeRow and setRows keep the list and map in step, and the map itself is
 * never serialised. The shouldEnable* methods report which settings apply to the chosen output
 * type.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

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

public class FieldGatherProperties extends MissingDataProperties
{
    /**
     * These are special timestampField values: useNow and useUTCNow compare against them with
     * exact, case-sensitive equals, so "NOW()" would not match.
     */
    public static final String NOW_TIMESTAMP = "now()";
    public static final String UTC_NOW_TIMESTAMP = "now(UTC)";

    private List<FieldGatherPropertiesRow> rows;
    private Map<String, FieldGatherPropertiesRow> rowMap;
    private String timestampField;
    private OutputType outputType;
    private ChronoUnitSubSet timeUnit;
    private long interval;
    private long holdInterval;
    private long historyWindows;
    private boolean truncateInterval;
    private String outputExpression;
    private int emitHistorySize;
    
    /**
     * toString returns the display label, so names() gives labels such as "Aggregate Interval"
     * rather than AGGREGATE_INTERVAL. Jackson's default enum handling still uses the constant
     * name, not toString.
     */
    public enum OutputType
    {
        AGGREGATE_INTERVAL("Aggregate Interval"),
        INTERVAL("Interval"),
        ALL_SELECTED_FIELDS("All Selected Fields"),
        ANY_SELECTED_FIELD("Any Selected Field"),
        EXPRESSION("Expression");
        
        private final String op;
        
        OutputType(String op)
        {
            this.op = op;
        }
        
        @Override
        public String toString()
        {
            return this.op;
        }
        
    	public static String[] names()
        {
            return Arrays.stream(OutputType.values()).map(OutputType::toString).toArray(String[]::new);
        }
    }

	/**
	 * Jackson builds instances through this no-argument constructor, so any property missing from
	 * the JSON keeps these defaults. The defaults mean a timestamp field of "", aggregate-interval
	 * output, a 1-second interval and hold interval, no history windows, truncation on, and an
	 * emit history of 2.
	 */
	public FieldGatherProperties()
	{
		this.setTimestampField("");
		this.setOutputType(OutputType.AGGREGATE_INTERVAL);
		this.setTimeUnit(ChronoUnitSubSet.SECONDS);
		this.setInterval(1);
		this.setHoldInterval(1);
		this.setHistoryWindows(0);
		this.setTruncateInterval(true);
		this.setEmitHistorySize(2);
		this.setOutputExpression("");
		rows = new ArrayList<>();
		rowMap = new HashMap<>();
	}
	
	public boolean useNow()
	{
	    // Requires timestampField to be non-null, since equals is called on it.
	    return this.timestampField.equals(NOW_TIMESTAMP);
	}
	
	public boolean useUTCNow()
	{
        return this.timestampField.equals(UTC_NOW_TIMESTAMP);
	}
	
    public String getTimestampField()
    {
        return timestampField;
    }

    public void setTimestampField(String timestampField)
    {
        this.timestampField = timestampField;
    }

    public OutputType getOutputType()
    {
        return outputType;
    }

    public void setOutputType(OutputType outputType)
    {
        this.outputType = outputType;
    }

    public ChronoUnitSubSet getTimeUnit()
    {
        return timeUnit;
    }
    
    public void setTimeUnit(ChronoUnitSubSet timeUnit)
    {
        this.timeUnit = timeUnit;
    }
    
    /**
     * The time unit, interval, hold interval, history windows and truncation settings share this
     * test, applying only to the two interval output types. Because these method names do not
     * start with get or is, Jackson does not serialise them.
     */
    public boolean shouldEnableTimeUnit()
    {
        return this.outputType == OutputType.AGGREGATE_INTERVAL || this.outputType == OutputType.INTERVAL;
    }
    
    public long getInterval()
    {
        return interval;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    public boolean shouldEnableInterval()
    {
        return this.outputType == OutputType.AGGREGATE_INTERVAL || this.outputType == OutputType.INTERVAL;
    }

    public long getHoldInterval()
    {
        return holdInterval;
    }

    public void setHoldInterval(long holdInterval)
    {
        this.holdInterval = holdInterval;
    }
    
    public boolean shouldEnableHoldInterval()
    {
        return this.outputType == OutputType.AGGREGATE_INTERVAL || this.outputType == OutputType.INTERVAL;
    }
    
    public long getHistoryWindows()
    {
        return historyWindows;
    }
    
    public void setHistoryWindows(long historyWindows)
    {
        this.historyWindows = historyWindows;
    }
    
    public boolean shouldEnableHistoryWindows()
    {
        return this.outputType == OutputType.AGGREGATE_INTERVAL || this.outputType == OutputType.INTERVAL;
    }
    
    public boolean getTruncateInterval()
    {
        return truncateInterval;
    }

    public void setTruncateInterval(boolean truncateInterval)
    {
        this.truncateInterval = truncateInterval;
    }
    
    public boolean shouldEnableTruncateInterval()
    {
        return this.outputType == OutputType.AGGREGATE_INTERVAL || this.outputType == OutputType.INTERVAL;
    }

    public String getOutputExpression()
    {
        return outputExpression;
    }
    
    public void setOutputExpression(String outputExpression)
    {
        this.outputExpression = outputExpression;
    }
    
    public boolean shouldEnableOutputExpression()
    {
        // The output expression applies only to EXPRESSION, which is the opposite case from the
        // five interval settings.
        return this.outputType == OutputType.EXPRESSION;
    }

    public int getEmitHistorySize()
    {
        return emitHistorySize;
    }

    public void setEmitHistorySize(int emitHistorySize)
    {
        this.emitHistorySize = emitHistorySize;
    }

    /**
     * Returns the live list. Adding to it directly bypasses rowMap, so getRow would not see the
     * new row; use addRow instead.
     */
    public List<FieldGatherPropertiesRow> getRows() {
		return rows;
	}
    
    @JsonIgnore
    public FieldGatherPropertiesRow getRow(String fieldName)
    {
    	// Returns null when no row has that field name.
    	return this.rowMap.get(fieldName);
    }
    
    @JsonIgnore
    public void addRow(FieldGatherPropertiesRow row)
    {
    	// With duplicate field names the list keeps both rows, while the map keeps only the most
    	// recently added one.
    	rowMap.put(row.getFieldName(), row);
    	rows.add(row);
    }
    
    @JsonIgnore
    public void removeRow(FieldGatherPropertiesRow row)
    {
    	// List.remove drops the first element equal to row. FieldGatherPropertiesRow does not
    	// override equals, so equality here means the same instance.
    	rows.remove(row);
    	rowMap.remove(row.getFieldName());
    	
    	// re-add remaining rows in case another row shares the removed field name
    	for (FieldGatherPropertiesRow r : rows)
    		rowMap.put(r.getFieldName(), r);
    }

	/**
	 * Jackson calls this setter when loading the rows property. The list is stored as given, and
	 * the map is rebuilt so that getRow works on the loaded rows; with duplicate names, the last
	 * one in list order wins.
	 */
	public void setRows(List<FieldGatherPropertiesRow> rows) {
		this.rows = rows;
		this.rowMap = new HashMap<>();
		for (FieldGatherPropertiesRow row : rows)
			rowMap.put(row.getFieldName(), row);
	}
	
	/**
	 * Builds a new set holding the names of rows whose selected flag is true. Duplicate names
	 * collapse into one entry, and the set is empty when no row is selected.
	 */
	@JsonIgnore
    public Set<String> getSelectedRowNames()
    {
        Set<String> fieldNames = new HashSet<>();
        for (FieldGatherPropertiesRow row : rows)
        {
            if (row.getSelected())
                fieldNames.add(row.getFieldName());
        }
        return fieldNames;
    }
	
	public static FieldGatherProperties fromJSON(String json) throws JsonMappingException, JsonProcessingException
    {
        // Input that Util.isEmpty treats as empty becomes "{}", so the result is a
        // default-constructed instance.
        if (Util.isEmpty(json))
        {
            json = "{}";
        }
        // Unknown JSON keys are skipped instead of raising an error, so JSON that carries extra
        // properties still loads.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, new TypeReference<FieldGatherProperties>() {});
    }
	
	public static String toJSON(FieldGatherProperties props) throws JsonProcessingException
    {
        // A new ObjectMapper with default settings is used on every call. Properties are written
        // from the public getters that are not marked @JsonIgnore.
        return new ObjectMapper().writeValueAsString(props);
    }
	
	/**
	 * This demo serialises an instance with one missing-data row and one field row, reads it back,
	 * and prints the row count, which is 1. It then re-serialises so the two printed JSON strings
	 * can be compared.
	 */
	public static void main(String[] args) throws JsonProcessingException
    {
	    FieldGatherProperties props = new FieldGatherProperties();
        props.addMissingData(new MissingDataRow("test"));
	    props.addRow(new FieldGatherPropertiesRow("test", true));
	    
	    String json = toJSON(props);
	    System.out.println(json);
	    
	    props = fromJSON(json);
	    
	    System.out.println(props.getRows().size());
	    
	    json = toJSON(props);
	    System.out.println(json);
    }
}
