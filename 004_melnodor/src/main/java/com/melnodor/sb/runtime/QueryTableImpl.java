/*
 * Models a query table at compile time. It holds a visible schema, a hidden schema with extra
 * bookkeeping fields, an ordered index list in which each position is the index's number, and an
 * optional delta stream. The constructor builds both schemas, adds the given indexes and a
 * row-modification-count metadata index, and reports failures to the supplied TypecheckErrors
 * rather than throwing, so later steps still run. New indexes pass key checks, duplicate checks
 * and renumbering. getTableSchema caches a view of the visible indexes, and setVisibleSchema
 * discards that cache.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class QueryTableImpl extends RelationImpl implements AppQueryTable {
    public QueryTableImpl(App ownerApp, LocatedString name, String description, Schema baseSchema,
                          List<? extends TableIndex> indexes, TableVisibility visibility,
                          TypecheckErrors errors, DeltaStreamPortIr delta) {
        super(ownerApp, name, description, visibility);
        tupleHandle = new TupleHandle("QueryTable_" + name);

        // A new-style delta stream is created only when delta is given and its stream value is
        // present. Otherwise checkDeltaStream looks for one by name during postProcess.
        if (delta != null && !delta.stream().isEmpty())
            deltaStreamFromOutputPort = true;
        else
            deltaStreamFromOutputPort = false;

        // With no base schema, the table is left with no schemas and no indexes, and
        // getTableSchema later returns null.
        if (baseSchema == null)
            return;
        try {
            // The hidden schema must be set first, because setVisibleSchema asserts that the
            // visible fields are a subset of it.
            setHiddenSchemaFromBase(baseSchema, indexes);
            setVisibleSchema(baseSchema);
        } catch (TypecheckException e) {
            errors.error(e);
        } catch (ApplicationValidationException e) {
            errors.error(new TypecheckException(getLocation(), e));
        }

        // Records which of the given indexes are metadata indexes, so addMetadataIndex can tell
        // whether a row-modification-count index was supplied.
        Set<TableIndex> existingMetaIndices = new HashSet<>();
        for (TableIndex ind: indexes) {
            try {
                addIndex(ind);
                if (ind.isMetaDataIndex()) existingMetaIndices.add(ind);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }

        try {
            // indexes.size() is only the suggested number. addIndex renumbers by the current list
            // length, which is smaller if any given index failed to add.
            addMetadataIndex(indexes.size(), existingMetaIndices);
        } catch (StreamBaseException e) {
            errors.error(e);
        }

        if (deltaStreamFromOutputPort)
            try {
                // This runs after every index is added, and it names the stream with the value
                // taken from the delta description.
                createDeltaStream(true, delta.stream().get());
            } catch (StreamBaseException e) {
                errors.error("Error creating new style delta port", e);
            }
    }

    private void setHiddenSchemaFromBase(Schema baseSchema, List<? extends TableIndex> indexes)
            throws ApplicationValidationException {

        // The hidden fields are the row modification count (unless NO_ROW_MODIFY_COUNT is set)
        // plus whatever each index adds. With none, the hidden schema is the base schema object
        // itself.
        List<Schema.Field> hiddenFields = new ArrayList<>();
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            hiddenFields.add(QueryMetaData.ROW_MODIFY_COUNT_TYPE.toField("_SB_rowModificationCount"));
        }
        for (TableIndex ind: indexes)
            ind.addHiddenFields(hiddenFields);

        if (hiddenFields.size() == 0) {
            hiddenSchema = baseSchema;
        } else {
            hiddenSchema = SchemaUtil.addFields(baseSchema, hiddenFields.toArray(new Schema.Field[hiddenFields.size()]));
        }
    }

    protected void addMetadataIndex(int indexNumber,
                                    Set<? extends TableIndex> existingMetaIndices)
            throws StreamBaseException {
        // found becomes true when existingMetaIndices contains a row-modification-count metadata
        // index numbered like one of its members. Only then is adding a new metadata index
        // skipped.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            boolean found = false;
            for (TableIndex existingIdx: existingMetaIndices) {
                TableIndex index =
                        new IndexImpl.MetaDataIndex(existingIdx.getNumber(),
                                Arrays.asList(MetaDataEntry.ROW_MODIFY_COUNT),
                                getLocation());
                found |= existingMetaIndices.contains(index);
            }
            if (!found) {
                IndexImpl index = new IndexImpl.MetaDataIndex(indexNumber,
                        Arrays.asList(MetaDataEntry.ROW_MODIFY_COUNT),
                        getLocation());
                addIndex(index);
            }
        }
    }

    @Override
    public Schema[] getDataSchemas() { return new Schema[] {getSchema()}; }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#addIndex(java.lang.String, com.melnodor.sb.expr.ExprContext, com.melnodor.sb.util.LocatedString)
     */
    @Override
    public TableIndex addIndex(String method,
		       ExprContext exprContext,
		       LocatedString... fields)
    throws StreamBaseException {
        // The method name is mapped to an IndexType, with BTREE passed as the default value.
        return addIndex(Util.extractEnum(IndexType.class, method, IndexType.BTREE), 
                        exprContext, fields);
    }
    
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
    
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#setVisibleSchema(com.melnodor.sb.Schema)
     */
    @Override
    public void setVisibleSchema(Schema visibleSchema) throws TypecheckException {
        // An empty visible schema is rejected before any state changes.
        if (visibleSchema.getFieldCount() == 0) {
            throw new TypecheckException(
                getLocation(),
                MessageFormat.format(
                    "Query table {0} may not have an empty schema",
                    getName()));
        }
        assert getHiddenSchema().fields().containsAll(visibleSchema.fields())
               : "visibleSchema must be a subset of the actual schema";

        this.visibleSchema = visibleSchema;
        // The first call creates a tuple item with a new handle. Later calls keep the existing
        // handle with the new schema, so code that holds the handle still refers to this table's
        // old tuple.
        if (oldTupleItem == null)
            oldTupleItem =
                    TupleItemFactory.create(visibleSchema,
                            "TableOldTuple_" + getName());
        else
            oldTupleItem =
                    TupleItemFactory.create(oldTupleItem.getTupleHandle(),
                            visibleSchema);
        // Clearing the cache makes getTableSchema rebuild from the new visible schema.
        tableSchema = null;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getDeltaStream()
     */
    @Override
    public Stream getDeltaStream() { return deltaStream; }

    @Override
    public List<Item> postProcess() throws TypecheckException {
        // Superclass processing runs first. Any delta stream failure then surfaces as a
        // TypecheckException from postProcess.
        List<Item> result = super.postProcess();
        checkDeltaStream();
        return result;
    }

    public Stream checkDeltaStream() throws TypecheckException {
        if (deltaStream != null)
            return deltaStream;

        // A new-style delta stream is created in the constructor, so the name lookup below serves
        // only tables that have no delta stream yet.
        assert (!deltaStreamFromOutputPort) : "new style stream should have been created already";
        String deltaStreamName = App.createDeltaStreamName(getName());
        Stream dStream = getOwnerApp().getStream(deltaStreamName);
        // When no stream has the derived name, one is created only if FORCE_TABLE_DELTA_STREAM is
        // on, the table is not an input, it has a schema and the owner app is not an interface.
        // Otherwise the method returns null and caches nothing.
        if (dStream == null) { 
            boolean force = (CompilerProperties.getInstance().APPGEN.FORCE_TABLE_DELTA_STREAM
                    && !(isInput()) && getSchema() != null && getSchema().equals(getSchema()));
            if (force && !getOwnerApp().isInterface()) {
                try {
                    dStream = createDeltaStream();
                } catch (StreamBaseException e) {
                    throw new TypecheckException(getLocation(), "Unable to create delta stream", e);
                }
            } else
                return null;
        }
            
        if (!dStream.isInputStream()) {
            throw new TypecheckException(
                      dStream.getLocation(),
                      Msg.format("delta stream {0} for table {1} is not an input stream",
                          dStream.getName(), getName()));
        }
        Schema deltaStreamSchema71 = App.create71DeltaStreamSchema(getName(), getSchema());
        Schema deltaStreamSchema = App.createDeltaStreamSchema(getName(), getSchema());
        // The stream passes if its fields match either the current delta layout or the 7.1 layout.
        // The mismatch error reports the current layout as the expected schema.
        if (!dStream.getSchema().sameFieldsAs(deltaStreamSchema)
            && !dStream.getSchema().sameFieldsAs(deltaStreamSchema71)) {
            throw new SchemaMismatchException(
                      dStream.getLocation(),
                      Msg.format("delta stream {0} for table {1} has invalid schema",
                          dStream.getName(), getName()),
                      deltaStreamSchema, dStream.getSchema());
        }
        // Only a stream that passes both checks is cached, so later calls return it without
        // checking again.
        deltaStream = dStream;
        return deltaStream;
    }

    final Stream createDeltaStream() throws StreamBaseException {
        return createDeltaStream(false, App.createDeltaStreamName(getName()));
    }

    final Stream createDeltaStream(boolean newStyle,
                                   String deltaStreamName) throws StreamBaseException {
        // Once a delta stream exists it is returned unchanged, and the newStyle and name arguments
        // are ignored.
        if (deltaStream == null) {
            deltaStream = getOwnerApp().addStream(
                                LocatedString.wrap(deltaStreamName, getLocation()),
                                App.createDeltaStreamSchema(getName(), getSchema()),
                                null);
            // New-style streams are not marked as explicit input streams, while streams created by
            // name are.
            deltaStream.setExplicitInputStream(!(newStyle));
            deltaStream.setLocation(getLocation());
        }
        return deltaStream;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getTupleHandle()
     */
    @Override
    public TupleHandle getTupleHandle() { return tupleHandle; }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getOldTupleItem()
     */
    @Override
    public TupleItem getOldTupleItem() { return oldTupleItem; }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getKeySchema()
     */
    @Override
    public Schema getKeySchema() {
        // The primary index is position 0 of indexList. With an empty list, get(0) throws
        // IndexOutOfBoundsException, and the same holds for getKeyType.
        return getPrimaryIndex().getKeySchema();
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getKeyType()
     */
    @Override
    public IndexType getKeyType() {
        return getPrimaryIndex().getType();
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getSchema()
     */
    @Override
    public Schema getSchema() { return visibleSchema; }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getIndexCount()
     */
    @Override
    public int getIndexCount() { return indexList.size(); }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getIndex(int)
     */
    @Override
    public TableIndex getIndex(int i) {
        return indexList.get(i);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getIndexes()
     */
    @Override
    public List<TableIndex> getIndexes() {
        // This is a read-only view, so indexes change only through addIndex and updateIndexList.
        return Collections.unmodifiableList(indexList);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getPrimaryIndex()
     */
    @Override
    public TableIndex getPrimaryIndex() { return indexList.get(0); }

    private void validateKeySchema(Schema keySchema) throws TypecheckException {
        for (Schema.Field field: keySchema.getFields())
            if (field.getDataType() == DataType.BLOB)
                throw new TypecheckException(this, "A key cannot be of BLOB type");
    }

    @Override
    public void updateIndexList(TableIndex ind) throws StreamBaseException {
        // The caller must pass an index already numbered as the next position. It is appended only
        // if no index of the same type has the same key fields in the same order. A duplicate is
        // skipped without an error, unlike in addIndex.
        assert(ind.getNumber() == getIndexCount());
        validateKeySchema(ind.getKeySchema());
        if (getIndex(ind.getType(), Arrays.asList(ind.getKeySchema().getFields())) == null)
            indexList.add(ind.withNumber(indexList.size()));
    }
    
    public TableIndex addIndex(IndexType method,
                              boolean visible,
                              ExprContext ctxt, 
                              LocatedString... fields)
                              throws StreamBaseException {
        // The key fields are resolved against the visible schema, and the index is numbered by the
        // current list length.
        return addIndex(
                TableSchema.makeIndex(getSchema(),
                                      Arrays.asList(fields),
                                      method,
                                      indexList.size(), // number the index
                                      visible,
                                      ctxt));
    }
    
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // BLOB key fields are rejected before numbering. With a primary and one secondary index
        // present, the new index gets number 2, and then the duplicate check runs before it is
        // appended.
        validateKeySchema(newIndex.getKeySchema());
        TableIndex newIndexWithNumber = newIndex.withNumber(indexList.size());
        validateNewIndex(newIndexWithNumber);
        indexList.add(newIndexWithNumber);
        return newIndexWithNumber;
    }
    
    @Override
    public TableIndex addIndex(IndexType method,
                               ExprContext ctxt, 
                               LocatedString... fields)
    throws StreamBaseException {
        return addIndex(method, true, ctxt, fields);
    }

    @Override
    public TableIndex getIndex(IndexType method, List<Schema.Field> fields) {
        // A linear scan returns the first index with the same type, the same field count and equal
        // fields in order. For example, BTREE on (a,b) matches neither BTREE on (b,a) nor HASH on
        // (a,b). It returns null when there is no match.
        boolean isPresent = false;
        TableIndex ret = null;
        for(int i = 0 ; i < indexList.size() && !isPresent ; i++) {
            TableIndex index = indexList.get(i);
            if(method == index.getType() &&
               index.getKeySchema().getFieldCount() == fields.size()) {
                Schema currSchema = index.getKeySchema();
                int fieldCount = currSchema.getFieldCount();
                boolean allFieldsSame = true;
                for(int j = 0 ; j < fieldCount && allFieldsSame ; j++) {
                    allFieldsSame = fields.get(j).equals(currSchema.getField(j));
                }
                isPresent = allFieldsSame;
                if(allFieldsSame) {
                    ret = index;
                    break;
                }
            }
        }
        return ret;
    }
    
    private void validateNewIndex(TableIndex newIndex)
    throws StreamBaseException {
        TableIndex dupOf =
            getIndex(newIndex.getType(), Arrays.asList(newIndex.getKeySchema().getFields()));
        if (dupOf != null) {
            // Number 0 is the primary index, so a duplicate of it gets its own message.
            if (dupOf.getNumber() == 0) {
                throw new TypecheckException(newIndex,
                        MessageFormat.format(
                                "{0} is a duplicate of the primary index",
                                newIndex.toString()));
            } else {
                throw new TypecheckException(newIndex, Msg.format(
                        "Duplicate index: {0} at table {1} detected, StreamBase does not support duplicate indices",
                        newIndex.toString(),
                        getName()));
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AppQueryTable#getTableSchema()
     */
    @Override
    public TableSchema getTableSchema() {
        // The cached value is reused until setVisibleSchema clears it.
        if (tableSchema != null)
            return tableSchema;
        if (getSchema() == null)
            return null;
        List<TableIndex> visibleIndexes = new ArrayList<TableIndex>();
        int i = 0;
        for (TableIndex ind: getIndexes()) {
            // Position 0 is always kept, even if it is not visible. Other hidden indexes are
            // skipped and the rest are renumbered without gaps: for primary, hidden and visible
            // indexes, the third becomes number 1.
            if (!ind.isVisible() && i != 0) continue;
            visibleIndexes.add(ind.withNumber(i));
            ++i;
        }
        tableSchema = new TableSchema(getName(),
                                      Loc.wrap(getSchema(), Location.NOWHERE),
                                      visibleIndexes);
        return tableSchema;
    }

    @Override
    public Schema getHiddenSchema() { return hiddenSchema; }

    @Override
    public Schema getVisibleSchema() { return visibleSchema; }
    
    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        // Table metadata entries are filtered by the given operations value.
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA,
                                           operations);
    }

    @Override
    public void setReadFilter(String pred) { this.readFilter = pred; }
    
    @Override
    public String getReadFilter() { return readFilter; }

    private boolean readOnly;
    private Schema visibleSchema;
    protected String readFilter;
    /**
     * Stays null until it is found by checkDeltaStream or created by createDeltaStream, and it is
     * not replaced after that.
     */
    protected Stream deltaStream;
    protected final boolean deltaStreamFromOutputPort;
    protected Schema hiddenSchema;
    /**
     * Each index's position is its number, and position 0 is the primary index.
     */
    protected final List<TableIndex> indexList = new ArrayList<TableIndex>();
    protected final TupleHandle tupleHandle;
    private TupleItem oldTupleItem;
    private TableSchema tableSchema;
}
