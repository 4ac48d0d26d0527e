/*
 * Builds the output schema for HBase read operators and checks their read settings at typecheck
 * time. typecheck first instantiates any configured filter factory and serializer classes by
 * reflection, then requires every top-level field of the user schema to be a tuple. It then builds
 * the results schema with createBasicHBaseReadResultsSchema, wraps it with createOutputSchema for
 * output port 0, and hands off to the superclass before checking maxVersions and the time range
 * field names against input port 0. init caches the runtime output schema, and the should-enable
 * methods report whether a dependent property applies under the current settings.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for HBase operators that return cell data.
 */
public abstract class HBaseReadCommonOperator extends HBaseCommonCRUDOperator {
    /**
     * Field names used in the results schema built by createBasicHBaseReadResultsSchema.
     */
    public static final String RESULT_ROW_SCHEMA_FIELD_TABLE_NAME    = "tableName";
    public static final String RESULT_ROW_SCHEMA_FIELD_ROW_ID        = "rowId";
    public static final String RESULT_ROW_SCHEMA_FIELD_VERSIONS      = "versions";
    public static final String RESULT_ROW_SCHEMA_FIELD_FAMILY        = "family";
    public static final String RESULT_ROW_SCHEMA_FIELD_COLUMN        = "column";
    public static final String RESULT_ROW_SCHEMA_FIELD_COLUMNS       = "columns";
    public static final String RESULT_ROW_SCHEMA_FIELD_DATA          = "data";
    public static final String RESULT_ROW_SCHEMA_FIELD_VALUE         = "value";
    public static final String RESULT_ROW_SCHEMA_FIELD_TIMESTAMP     = "timestamp";

    /**
     * RANGE makes the min and max range properties apply, and COLUMNS makes columnFilters apply,
     * as the should-enable methods below show; toString returns the label stored with each
     * constant.
     */
    public static enum ColumnFilterType {
        RANGE("Range"),
        COLUMNS("Columns");

        private final String rep;
        ColumnFilterType(String s) {
            rep = s;
        }

        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * Each top-level field must be a tuple (one per family) whose subfields are the columns;
     * typecheck rejects any other top-level type.
     */
    protected Schema         hbaseSchema;//This holds the users supplied schema of column names and types
    /**
     * Set from the runtime schema of output port 0 in init, so it is null until init has run.
     */
    protected Schema         outputSchema;
    /**
     * A value of 1 selects the single-version layout, and anything above 1 selects the layout with
     * version lists; typecheck rejects values of 0 or less.
     */
    protected int            maxVersions = 1;
    protected boolean        enablePassThroughFields = false;
    protected String         passThroughFieldName    = "passThroughFields";
    protected ColumnFilterType columnFilterType = ColumnFilterType.COLUMNS;
    /**
     * The range setters trim their input and keep null as null.
     */
    protected String         columnFilterMinRange = "";
    protected boolean        columnFilterMinRangeInclusive = true;
    protected String         columnFilterMaxRange = "";
    protected boolean        columnFilterMaxRangeInclusive = false;
    /**
     * Rows of (family, column) pairs, matching the two table columns declared in the BeanInfo.
     */
    protected String[][]     columnFilters;
    /**
     * An empty name means the bound is not used; otherwise typecheck requires a TIMESTAMP field
     * with this name in the input schema.
     */
    private String           timeRangeMinFieldName = "";
    private String           timeRangeMaxFieldName = "";
    private DataType         rowIdType = DataType.STRING;
    /**
     * Only affects the layouts built without a user schema, where it switches the value fields
     * from blob to string.
     */
    private boolean          convertValueToString = false;
    /**
     * Fully qualified class names loaded by reflection; typecheck only tries to load them when
     * they are non-empty.
     */
    private String           filterFactoryClass = "";
    private String           serializerClass = "";
    
    /**
     * Determines if a user supplied schema was selected
     */
    public boolean useUserDefinedSchema() {
        // An empty but non-null schema counts as no user schema; shouldEnableConvertValueToString
        // returns the opposite of this test.
        return this.hbaseSchema != null && this.hbaseSchema.fields().size() > 0;
    }

    /**
     * Creates the schema used as the basis of all the output schemas.
     */
    public Schema createBasicHBaseReadResultsSchema() {
        Map<String, Schema> serializerSchemas;
        try {
            // The serializer is created on every call, even when serializerClass is empty; any
            // failure to create it just leaves serializerSchemas null, so no extra fields are
            // added.
            serializerSchemas = createSerializer().getSchemas(getMaxVersions());
        } catch (StreamBaseException e1) {
            serializerSchemas = null;
        }
        // Keyed by field name, so a later put with the same name replaces an earlier field (a
        // serializer schema named "rowId" would replace the row id field), and the final field
        // order follows HashMap iteration, not the order of the puts.
        Map<String, Schema.Field> fields = new HashMap<String, Schema.Field>();
        //Add common fields
        fields.put(RESULT_ROW_SCHEMA_FIELD_ROW_ID, new Schema.Field(RESULT_ROW_SCHEMA_FIELD_ROW_ID, CompleteDataType.forSimpleType(rowIdType)));
        fields.put(RESULT_ROW_SCHEMA_FIELD_TABLE_NAME, new Schema.Field(RESULT_ROW_SCHEMA_FIELD_TABLE_NAME, CompleteDataType.forString()));
        // Single-version layout: each cell maps straight to one value, with no timestamps.
        if (getMaxVersions() <= 1) {
            if (useUserDefinedSchema()) {
                //This list is a list of family named fields of tuples that contain the columns fields and their values
                //Name, Age, etc
                for (int x = 0; x < hbaseSchema.getFields().length; x++) {
                    Schema.Field field = hbaseSchema.getFields()[x];
                    fields.put(field.getName(), new Schema.Field(field.getName(), field.getCompleteDataType()));
                }
            } else {
                // Without a user schema, every cell becomes one (family, column, value) tuple in a
                // single "columns" list.
                List<Schema.Field> columnFields = new ArrayList<Schema.Field>();
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_FAMILY, CompleteDataType.forString()));
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_COLUMN, CompleteDataType.forString()));
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_VALUE, convertValueToString ? CompleteDataType.forString() : CompleteDataType.forBlob()));
                //This list is a list of tuples containing the columns fields and their values
                //Family, Column, Value
                fields.put(RESULT_ROW_SCHEMA_FIELD_COLUMNS, new Schema.Field(RESULT_ROW_SCHEMA_FIELD_COLUMNS, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", columnFields)))));
            }
        } else {
            if (useUserDefinedSchema()) {
                //This list is a list of family named fields of tuples that contain the columns fields and their values
                //Name, Age, etc
                for (int x = 0; x < hbaseSchema.getFields().length; x++) {
                    Schema.Field field = hbaseSchema.getFields()[x];
                    // getSchema is used as the family's tuple schema; typecheck checks that every
                    // top-level field is a tuple before it calls this method.
                    Schema fieldSchema = field.getSchema();
                    List<Schema.Field> subFieldList = new ArrayList<Schema.Field>();
                    //for each field under the users top level we create a list tuple of timestamps and value
                    for (int y = 0; y < fieldSchema.getFieldCount(); y++) {
                        // For example, family "info" with column "age" of type int becomes info:
                        // tuple(age: list(tuple(timestamp: timestamp, value: int))).
                        CompleteDataType cd = CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", new Schema.Field[] {new Schema.Field(RESULT_ROW_SCHEMA_FIELD_TIMESTAMP, CompleteDataType.forTimestamp()), new Schema.Field(RESULT_ROW_SCHEMA_FIELD_VALUE, fieldSchema.getField(y).getCompleteDataType())})));
                        subFieldList.add(new Schema.Field(fieldSchema.getField(y).getName(), cd));
                    }
                    fields.put(field.getName(), new Schema.Field(field.getName(), CompleteDataType.forTuple(new Schema("", subFieldList))));
                }
            } else {
                List<Schema.Field> columnFields = new ArrayList<Schema.Field>();
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_FAMILY, CompleteDataType.forString()));
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_COLUMN, CompleteDataType.forString()));
                // Here each version tuple lists value before timestamp, the reverse of the
                // user-schema multi-version layout above.
                columnFields.add(new Schema.Field(RESULT_ROW_SCHEMA_FIELD_VERSIONS, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", new Schema.Field[] {new Schema.Field(RESULT_ROW_SCHEMA_FIELD_VALUE, convertValueToString ? CompleteDataType.forString() : CompleteDataType.forBlob()), new Schema.Field(RESULT_ROW_SCHEMA_FIELD_TIMESTAMP, CompleteDataType.forTimestamp())})))));
                //This list is a list of tuples containing the columns fields and their versions
                //Family, Column, Versions
                fields.put(RESULT_ROW_SCHEMA_FIELD_COLUMNS, new Schema.Field(RESULT_ROW_SCHEMA_FIELD_COLUMNS, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", columnFields)))));
            }
        }
        // Each serializer schema is added as a tuple-typed field under its map key.
        if (serializerSchemas != null) {
            for (Map.Entry<String, Schema> entry : serializerSchemas.entrySet()) {
                fields.put(entry.getKey(), new Schema.Field(entry.getKey(), CompleteDataType.forTuple(entry.getValue())));
            }
        }
        return new Schema("", fields.values().toArray(new Schema.Field[0]));
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // The class checks run first, so a bad class name is reported before the schema check.
        typecheckFilterFactoryClass();
        typecheckSerializerClass();
        if (useUserDefinedSchema()) {
            for (int x = 0; x < hbaseSchema.getFieldCount(); x++) {
                if (hbaseSchema.getField(x).getDataType() != DataType.TUPLE) {
                    throw new Operator.PropertyTypecheckException(this, "hbaseSchema", "If specified the HBase Schema must only have tuples as the top level fields representing the HBase table families, sub fields representing the columns under families can be any type.");
                }
            }
        }
        // The output schema must be set before super.typecheck runs, and this build happens before
        // the maxVersions check, so a value of 0 or less still produces the single-version layout
        // before the error is thrown.
        Schema resultsSchema = createBasicHBaseReadResultsSchema();
        setOutputSchema(0, createOutputSchema(resultsSchema));
        super.typecheck();
        if (maxVersions <= 0) {
            throw new Operator.PropertyTypecheckException(this, "maxVersions", "The Max Versions must have a value greater than 0");
        }
        try {
            Schema inputSchema = getInputSchema(0);
            if (! Util.isEmpty(timeRangeMinFieldName)) {
                // Fails when the field is missing and also when it exists but is not a TIMESTAMP.
                if (! inputSchema.hasField(timeRangeMinFieldName) || inputSchema.getField(timeRangeMinFieldName).getDataType() != DataType.TIMESTAMP) {
                    throw new Operator.PropertyTypecheckException(this, "timeRangeMinFieldName", "If specified the Time Range Min Field Name must exist in the inbound schema and must be of type Timestamp.");
                }
            }
            if (! Util.isEmpty(timeRangeMaxFieldName)) {
                if (! inputSchema.hasField(timeRangeMaxFieldName) || inputSchema.getField(timeRangeMaxFieldName).getDataType() != DataType.TIMESTAMP) {
                    throw new Operator.PropertyTypecheckException(this, "timeRangeMaxFieldName", "If specified the Time Range Max Field Name must exist in the inbound schema and must be of type Timestamp.");
                }
            }
        } catch (TupleException e) {
        }
    }

    /**
     * Checks the class only by trying to create an instance; any exception, including a failed
     * cast, becomes a property error on filterFactoryClass.
     */
    protected void typecheckFilterFactoryClass() throws TypecheckException {
       if (! Util.isEmpty(filterFactoryClass)) {
            try {
                createFilterFactory();
            } catch (Exception e) {
                throw new Operator.PropertyTypecheckException(this, "filterFactoryClass", "The Filter Factory Class ["+filterFactoryClass+"] must be a valid java class that implements the IHBaseFilterFactor interface.");
            }
        }
    }

    public IHBaseFilterFactory createFilterFactory() throws StreamBaseException {
        try {
            // Needs a class that can be loaded by name and has an accessible no-argument
            // constructor; loading and cast failures are wrapped in a StreamBaseException that
            // carries the cause.
            return (IHBaseFilterFactory)Class.forName(filterFactoryClass).newInstance();
        } catch (Exception e) {
            throw new StreamBaseException("Error creating filter factory: " + e.getMessage(), e);
        }
     }
    
    /**
     * Works the same way as typecheckFilterFactoryClass, but for serializerClass.
     */
    protected void typecheckSerializerClass() throws TypecheckException {
        if (! Util.isEmpty(serializerClass)) {
             try {
                 createSerializer();
             } catch (Exception e) {
                 throw new Operator.PropertyTypecheckException(this, "serializerClass", "The Serializer Class ["+serializerClass+"] must be a valid java class that implements the IHBaseSerializer interface.");
             }
         }
     }

     public IHBaseSerializer createSerializer() throws StreamBaseException {
         try {
             // Loading, instantiation and cast failures are all wrapped in a StreamBaseException
             // that keeps the original cause.
             return (IHBaseSerializer)Class.forName(serializerClass).newInstance();
         } catch (Exception e) {
             throw new StreamBaseException("Error creating serializer: " + e.getMessage(), e);
         }
     }


     /**
      * Creates the outputschema based on settings
      */
     protected Schema createOutputSchema(Schema resultsSchema) {
        // The output keeps every results field in order, then adds one tuple field whose schema is
        // the whole input schema of port 0 when pass-through is enabled.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.addAll(Arrays.asList(resultsSchema.getFields()));
        if (enablePassThroughFields) {
            fields.add(new Schema.Field(this.passThroughFieldName, CompleteDataType.forTuple(getInputSchema(0))));
        }
        return new Schema("", fields);
     }
    
    @Override
    public void init() throws StreamBaseException {
       super.init();
       // Caches the schema resolved at runtime for subclasses to use when they build output
       // tuples.
       outputSchema = getRuntimeOutputSchema(0);
    }
    
    public Schema getHbaseSchema() {
        return hbaseSchema;
    }

    public void setHbaseSchema(Schema hbaseSchema) {
        this.hbaseSchema = hbaseSchema;
    }

    public int getMaxVersions() {
        return maxVersions;
    }

    public void setMaxVersions(int maxVersions) {
        this.maxVersions = maxVersions;
    }

    public boolean getEnablePassThroughFields() {
        return enablePassThroughFields;
    }
    
    public void setEnablePassThroughFields(boolean enablePassThroughFields) {
        this.enablePassThroughFields = enablePassThroughFields;
    }

    public String getPassThroughFieldName() {
        return passThroughFieldName;
    }

    public void setPassThroughFieldName(String passThroughFieldName) {
        this.passThroughFieldName = passThroughFieldName;
    }

    public boolean shouldEnablePassThroughFieldName() {
        return this.enablePassThroughFields;
    }

    public ColumnFilterType getColumnFilterType() {
        return this.columnFilterType;
    }

    public void setColumnFilterType(ColumnFilterType type) {
        this.columnFilterType = type;
    }

    public String getColumnFilterMinRange() {
        return columnFilterMinRange;
    }

    public void setColumnFilterMinRange(String columnFilterMinRange) {
        // Trimming makes a value of blanks equal to the empty string; null is passed through
        // unchanged.
        this.columnFilterMinRange = columnFilterMinRange == null ? null : columnFilterMinRange.trim();
    }
    
    /**
     * The four range-related should-enable methods all return true only when the filter type is
     * RANGE.
     */
    public boolean shouldEnableColumnFilterMinRange() {
        return columnFilterType == ColumnFilterType.RANGE;
    }

    public boolean getColumnFilterMinRangeInclusive() {
        return columnFilterMinRangeInclusive;
    }

    public void setColumnFilterMinRangeInclusive(boolean columnFilterMinRangeInclusive) {
        this.columnFilterMinRangeInclusive = columnFilterMinRangeInclusive;
    }
    
    public boolean shouldEnableColumnFilterMinRangeInclusive() {
        return columnFilterType == ColumnFilterType.RANGE;
    }

    public String getColumnFilterMaxRange() {
        return columnFilterMaxRange;
    }

    public void setColumnFilterMaxRange(String columnFilterMaxRange) {
        this.columnFilterMaxRange = columnFilterMaxRange == null ? null : columnFilterMaxRange.trim();
    }

    public boolean shouldEnableColumnFilterMaxRange() {
        return columnFilterType == ColumnFilterType.RANGE;
    }

    public boolean getColumnFilterMaxRangeInclusive() {
        return columnFilterMaxRangeInclusive;
    }

    public void setColumnFilterMaxRangeInclusive(boolean columnFilterMaxRangeInclusive) {
        this.columnFilterMaxRangeInclusive = columnFilterMaxRangeInclusive;
    }
    
    public boolean shouldEnableColumnFilterMaxRangeInclusive() {
        return columnFilterType == ColumnFilterType.RANGE;
    }

    public String[][] getColumnFilters() {
        return columnFilters;
    }
    
    public void setColumnFilters(String[][] columnFilters) {
        this.columnFilters = columnFilters;
    }

    /**
     * True only under COLUMNS, so only one of the two column filter modes applies at a time.
     */
    public boolean shouldEnableColumnFilters() {
        return columnFilterType == ColumnFilterType.COLUMNS;
    }

    public String getTimeRangeMinFieldName() {
        return timeRangeMinFieldName;
    }

    public void setTimeRangeMinFieldName(String timeRangeMinFieldName) {
        this.timeRangeMinFieldName = timeRangeMinFieldName;
    }

    public String getTimeRangeMaxFieldName() {
        return timeRangeMaxFieldName;
    }

    public void setTimeRangeMaxFieldName(String timeRangeMaxFieldName) {
        this.timeRangeMaxFieldName = timeRangeMaxFieldName;
    }

    public DataType getRowIdType() {
        return rowIdType;
    }

    public void setRowIdType(DataType rowIdType) {
        this.rowIdType = rowIdType;
    }

    public boolean getConvertValueToString() {
        return convertValueToString;
    }

    public void setConvertValueToString(boolean convertValueToString) {
        this.convertValueToString = convertValueToString;
    }

    public boolean shouldEnableConvertValueToString() {
        // The inverse of useUserDefinedSchema, since convertValueToString only affects the layouts
        // without a user schema.
        return hbaseSchema == null || hbaseSchema.getFieldCount() == 0;
    }

    public String getFilterFactoryClass() {
        return filterFactoryClass;
    }

    public void setFilterFactoryClass(String filterFactoryClass) {
        this.filterFactoryClass = filterFactoryClass;
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public void setSerializerClass(String serializerClass) {
        this.serializerClass = serializerClass;
    }
}
