/*
 * Writes each incoming tuple to an HBase table through an HBasePutManager, then emits the same
 * field values on output port 0 with the input schema reused as the output schema. typecheck
 * validates the configuration in one of two modes. If the field map is empty, it auto-maps: each
 * non-row-id field under the data field must be a tuple (one column family) or the single allowed
 * list of family/column/value tuples. Otherwise each field-map row names a "family:column" and a
 * schema field. Both modes build per-family schemas for the optional serializer's typecheck, and
 * the list mode is recorded in usingColumnFamilyListData and columnFamilyListField. init must run
 * before processTuple, because it caches the runtime output schema that processTuple fills.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * HBase Put operator
 */
public class HBasePutOperator extends HBaseCommonCRUDOperator implements Parameterizable {
    /**
     * Field names required inside list elements in the list layout; createDemoListSchema builds
     * its element tuple from the same constants.
     */
    public static final String PUT_FAMILY_FIELD_NAME = "family";
    public static final String PUT_COLUMN_FIELD_NAME = "column";
    public static final String PUT_COLUMNS_FIELD_NAME = "columns";
    public static final String PUT_VALUE_FIELD_NAME = "value";

    private String displayName = "TIBCO StreamBase Adapter for Apache HBase";
    private String shortDisplayName = "HBase Put";
    private Schema outputSchema;

    /**
     * Empty means row id and data sit at the top level of the inbound tuple; otherwise the row id
     * and field-map entries are resolved as "dataFieldName.name".
     */
    protected String dataFieldName = "";
    protected String rowIdFieldName = "rowId";
    /**
     * Each row is {"family:column", schema field name}, and the schema field is resolved relative
     * to dataFieldName. A null or zero-length map selects auto-mapping in typecheck.
     */
    protected String[][] fieldMap;
    /**
     * Recomputed by every typecheck: true only when auto-mapping finds the list field, which is
     * then held in columnFamilyListField.
     */
    protected boolean usingColumnFamilyListData = false;
    protected Field columnFamilyListField = null;
    /**
     * When empty, typecheckSerializerClass skips its check, and typecheck's call to
     * createSerializer fails on Class.forName(""), leaving the serializer null.
     */
    private String serializerClass = "";

    public HBasePutOperator() {
        setDisplayName(this.displayName);
        setShortDisplayName(this.shortDisplayName);
        setDisplayDescription("The HBase Put operator allows a StreamBase application to insert data into a connected HBase database table.");
    }

    /**
     * Picks a bundled image per icon kind; any other kind gets null.
     */
    public URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("Put_48x48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("Put_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("Put_16x16.png");
            default:
                return null;
        }
    }

    /**
     * processTuple casts this.manager to HBasePutManager, so the two must stay in step.
     */
    public HBaseCommonManager createManager() {
        return new HBasePutManager();
    }

    /**
     * Demo layout where the row id sits beside one tuple field per column family, and each inner
     * field is a column. The suffix is added only for a non-empty name, e.g. "HBase" gives
     * "HBasePutFamilyColumnSchema", while "" gives "".
     */
    public Schema createDemoTupleFamilySchema(String mainName) {
        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "PutFamilyColumnSchema"), new Field[]{
            new Field(this.rowIdFieldName, CompleteDataType.forString()),
            new Field("Family1", CompleteDataType.forTuple(new Schema(
                    "", new Field[]{
                        new Field("Field1", CompleteDataType.forString()),
                        new Field("Field2", CompleteDataType.forString())}))),
            new Field("Family2", CompleteDataType.forTuple(new Schema(
                    "", new Field[]{
                        new Field("Field1", CompleteDataType.forString()),
                        new Field("Field2", CompleteDataType.forString())})))
        });
    }

    /**
     * Demo layout for list mode: row id plus a "columns" list whose elements carry family, column
     * and a blob value.
     */
    public Schema createDemoListSchema(String mainName) {
        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "PutListSchema"), new Field[]{
            new Field(this.rowIdFieldName, CompleteDataType.forString()),
            new Field(PUT_COLUMNS_FIELD_NAME, CompleteDataType.forList(
                    CompleteDataType.forTuple(new Schema(
                            "", new Field[]{
                                new Field(PUT_FAMILY_FIELD_NAME, CompleteDataType.forString()),
                                new Field(PUT_COLUMN_FIELD_NAME, CompleteDataType.forString()),
                                new Field(PUT_VALUE_FIELD_NAME, CompleteDataType.forBlob())
                            }))))
        });
    }

    public Schema[] getProposedInputSchemas(String mainSchemaName) {
        // Defaulting to "HBase" makes both proposed schemas get suffixed, non-empty names.
        if (Util.isEmpty(mainSchemaName)) {
            mainSchemaName = "HBase";
        }

        return new Schema[]{
            createDemoTupleFamilySchema(mainSchemaName),
            createDemoListSchema(mainSchemaName)
        };
    }

    public void typecheck() throws TypecheckException {
        Schema schema = this.getInputSchema(0);

        // Determine the output schema
        this.setOutputSchema(0, schema);

        // run the base typecheck
        super.typecheck();

        // Check the serializer class
        typecheckSerializerClass();
        // Stays null when no serializer class is set; an invalid class has already been rejected
        // by typecheckSerializerClass.
        IHBaseSerializer serializer = null;
        try {
            serializer = createSerializer();
        } catch (StreamBaseException ex) {
            // ignore since we just typecheck it
        }

        try {
            // A set data field must exist and be a TUPLE, or a LIST whose element type is TUPLE; a
            // list of anything else fails the same way.
            if (!Util.isEmpty(this.dataFieldName)) {
                PropertyTypecheckException ex = new PropertyTypecheckException(this, "dataFieldName", "If specified the Data Field Name '" + this.dataFieldName + "' field must exist in the inbound schema and must be of type Tuple or List(Tuple).");
                if (!schema.hasField(this.dataFieldName)) {
                    throw ex;
                } else if (schema.getField(this.dataFieldName).getDataType() != DataType.TUPLE && schema.getField(this.dataFieldName).getDataType() != DataType.LIST) {
                    throw ex;
                } else if (schema.getField(this.dataFieldName).getDataType() == DataType.LIST && (schema.getField(this.dataFieldName).getElementType() == null || schema.getField(this.dataFieldName).getElementType().getDataType() != DataType.TUPLE)) {
                    throw ex;
                }
            }
        } catch (TupleException ex) {
            // this should never happen
        }

        // Check the row id 
        if (!schema.hasField(getRowIdFieldCombined())) {
            throw new PropertyTypecheckException(this, "rowIdFieldName", "The Row Id Field Name of '" + getRowIdFieldCombined() + "' must exist in the inbound schema.");
        }

        // Cleared first so a re-typecheck after switching from list data to tuple families or a
        // field map does not keep stale list state.
        this.usingColumnFamilyListData = false;
        this.columnFamilyListField = null;

        if (this.fieldMap == null || this.fieldMap.length <= 0) {
            // use dynamic structure
            try {
                if (!Util.isEmpty(this.dataFieldName) && schema != null) {
                    try {
                        // Narrows the schema to the data field's tuple, or the list's element
                        // tuple, so the loop below inspects fields inside it. The row id test in
                        // the loop then uses the bare rowIdFieldName.
                        schema = schema.getField(this.dataFieldName).getDataType() == DataType.LIST ? schema.getField(this.dataFieldName).getElementType().getSchema() : schema.getField(this.dataFieldName).getSchema();
                    } catch (TupleException ex) {
                        throw new PropertyTypecheckException(this, "dataFieldName", "Error working with Data Field Name property: " + ex.getMessage(), ex);
                    }
                }
                boolean listFound = false;
                TypecheckException invalidSchemaException = new TypecheckException("The incoming schema used for " + "PUT" + " data can only contain tuples or a single list<tuple<family(string), column(string), value(any)>> and a rowId field at the top level");
                Map<String, Schema> familySchemas = new HashMap<String, Schema>();
                // Every non-row-id field must be a tuple, or a list of tuples with a string
                // family, a string column and a value of any type. Tuple fields are collected as
                // families by name.
                for (int x = 0; x < schema.getFieldCount(); x++) {
                    if (!schema.getField(x).getName().equals(this.rowIdFieldName)) {
                        if ((schema.getField(x).getDataType() != DataType.TUPLE && schema.getField(x).getDataType() != DataType.LIST) ||
                                (schema.getField(x).getDataType() == DataType.LIST && schema.getField(x).getElementType().getDataType() != DataType.TUPLE) ||
                                (schema.getField(x).getDataType() == DataType.LIST && (!(schema.getField(x).getElementType().getSchema().hasField(PUT_FAMILY_FIELD_NAME) && schema.getField(x).getElementType().getSchema().getField(PUT_FAMILY_FIELD_NAME).getDataType() == DataType.STRING))) ||
                                (schema.getField(x).getDataType() == DataType.LIST && (!(schema.getField(x).getElementType().getSchema().hasField(PUT_COLUMN_FIELD_NAME) && schema.getField(x).getElementType().getSchema().getField(PUT_COLUMN_FIELD_NAME).getDataType() == DataType.STRING))) ||
                                (schema.getField(x).getDataType() == DataType.LIST && (!schema.getField(x).getElementType().getSchema().hasField(PUT_VALUE_FIELD_NAME)))) {
                            throw invalidSchemaException;
                        }
                        if (schema.getField(x).getDataType() == DataType.LIST) {
                            // A second qualifying list is rejected, since only one list of
                            // family/column/value entries is allowed.
                            if (listFound) {
                                throw invalidSchemaException;
                            }
                            listFound = true;
                            this.columnFamilyListField = schema.getField(x);
                            this.usingColumnFamilyListData = true;
                        } else {
                            familySchemas.put(schema.getField(x).getName(), schema.getField(x).getSchema());
                        }
                    }
                }
                if (serializer != null) {
                    // When a list was found, it alone is checked, wrapped in a one-field schema
                    // under an empty family name, even if tuple families were also collected.
                    if (this.usingColumnFamilyListData) {
                        serializer.typecheckSerialize("", CompleteDataType.forTuple(new Schema("", new Field[]{this.columnFamilyListField})).getSchema());
                    } else {
                        for (Entry<String, Schema> familySchema : familySchemas.entrySet()) {
                            // Only families the serializer claims via canSerializeFamily are
                            // type-checked against it.
                            if (serializer.canSerializeFamily(familySchema.getKey())) {
                                serializer.typecheckSerialize(familySchema.getKey(), familySchema.getValue());
                            }
                        }
                    }
                }
            } catch (TupleException ex) {
                throw new PropertyTypecheckException(this, "dataFieldName", "Error working with Data Field Name property: " + ex.getMessage(), ex);
            }
        } else {
            // using field mapping
            Map<String, List<Field>> familyFields = new HashMap<String, List<Field>>();
            for (int x = 0; x < this.fieldMap.length; x++) {
                String hbaseField = this.fieldMap[x][0];
                // Each target needs a ':' separator, e.g. "cf:name" splits into family "cf" and
                // column "name".
                if (Util.isEmpty(hbaseField) || !hbaseField.contains(":")) {
                    throw new PropertyTypecheckException(this, "fieldMap", "The HBase Family:Column names must have a value and must contain a ':' separator value between the family and column names");
                }
                List<String> familyColumn = Util.split(":", hbaseField);
                String tupleField = this.fieldMap[x][1];
                if (Util.isEmpty(tupleField.trim())) {
                    throw new PropertyTypecheckException(this, "fieldMap", "Empty values are not allowed in the Field Map");
                }

                // With dataFieldName "d", a map value " price " is looked up as "d.price"; without
                // it, as "price".
                String tupleFieldCombined = Util.isEmpty(this.dataFieldName) ? tupleField.trim() : this.dataFieldName + "." + tupleField.trim();
                if (!schema.hasField(tupleFieldCombined)) {
                    throw new PropertyTypecheckException(this, "fieldMap", "If value '" + tupleFieldCombined + "' in the Field Map does not exist in the inbound schema.");
                }
                try {
                    // Groups mapped fields by family, and each column takes the complete data type
                    // of its mapped schema field, so the serializer sees one schema per family.
                    List<Field> familyColumnFields = familyFields.get(familyColumn.get(0));
                    if (familyColumnFields == null) {
                        familyColumnFields = new ArrayList<Field>();
                        familyFields.put(familyColumn.get(0), familyColumnFields);
                    }
                    Field field = schema.getField(tupleFieldCombined);
                    familyColumnFields.add(new Field(familyColumn.get(1), field.getCompleteDataType()));
                } catch (TupleException ex) {
                    throw new TypecheckException("Error type checking custom serializer: " + ex.getMessage(), ex);
                }
            }
            if (serializer != null) {
                for (Entry<String, List<Field>> familyFieldList : familyFields.entrySet()) {
                    if (serializer.canSerializeFamily(familyFieldList.getKey())) {
                        serializer.typecheckSerialize(familyFieldList.getKey(), new Schema("", familyFieldList.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Only a named class is checked; any failure, including a class not implementing
     * IHBaseSerializer, is reported against the serializerClass property.
     */
    protected void typecheckSerializerClass() throws TypecheckException {
        if (!Util.isEmpty(this.serializerClass)) {
            try {
                this.createSerializer();
            } catch (Exception e) {
                throw new PropertyTypecheckException(this, "serializerClass", "The Serializer Class [" + this.serializerClass + "] must be a valid java class that implements the " + IHBaseSerializer.class.getSimpleName() + " interface.");
            }
        }
    }

    public IHBaseSerializer createSerializer() throws StreamBaseException {
        try {
            // Instantiates through the no-arg constructor. A failed lookup, failed construction or
            // failed cast is wrapped in StreamBaseException.
            return (IHBaseSerializer) Class.forName(this.serializerClass).newInstance();
        } catch (Exception e) {
            throw new StreamBaseException("Error creating serializer: " + e.getMessage(), e);
        }
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        ((HBasePutManager) this.manager).put(tuple);

        // map the old values over to the new schema
        Tuple out = this.outputSchema.createTuple();
        // Index-by-index copy relies on the output schema matching the input schema, as set in
        // typecheck.
        for (int i = 0; i < out.getSchema().getFieldCount(); i++) {
            out.setField(i, tuple.getField(i));
        }

        // emit the output tuple
        this.sendOutput(0, out);
    }

    public void init() throws StreamBaseException {
        super.init();
        // Cached once here, so processTuple does not look up the runtime output schema per tuple.
        this.outputSchema = this.getRuntimeOutputSchema(0);
    }

    public boolean isUsingColumnFamilyListData() {
        return this.usingColumnFamilyListData;
    }

    public Field getColumnFamilyListField() {
        return this.columnFamilyListField;
    }

    /**
     * Can be used to toggle the enable/disable state of family/column delimiter
     * editor. Returns true if the field map doesn't have any values which means
     * auto-mapping will be used and thus family/column delimiter editor should
     * be enabled.
     *
     * @return true if the field map is empty, false otherwise.
     */
    public boolean shouldEnableFamilyColumnFieldDelimiter() {
        // Uses the same condition as typecheck's auto-mapping branch, so the editor is enabled
        // exactly when auto-mapping applies.
        return (this.fieldMap == null || this.fieldMap.length <= 0);
    }

    public String getDataFieldName() {
        return dataFieldName;
    }

    public void setDataFieldName(String dataFieldName) {
        this.dataFieldName = dataFieldName == null ? null : dataFieldName.trim();
    }

    public String getRowIdFieldCombined() {
        // Same combination rule that typecheck uses to find the row id field.
        return Util.isEmpty(this.dataFieldName) ? this.rowIdFieldName : this.dataFieldName + "." + this.rowIdFieldName;
    }

    public String getRowIdFieldName() {
        return rowIdFieldName;
    }

    public void setRowIdFieldName(String rowIdFieldName) {
        this.rowIdFieldName = rowIdFieldName == null ? null : rowIdFieldName.trim();
    }

    public String[][] getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(String[][] fieldMap) {
        this.fieldMap = fieldMap;
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public void setSerializerClass(String serializerClass) {
        this.serializerClass = serializerClass;
    }
}
