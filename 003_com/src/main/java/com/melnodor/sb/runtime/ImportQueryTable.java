/*
 * Placeholder query table that stands in an application for a table defined elsewhere, plus the
 * checks that decide whether a real table may fill it. Factories build it with a declared schema
 * and indexes, or empty. setOverrideTable or setOverrideTableHygienic then copy the real table's
 * schemas, indexes and read filter; the hygienic form first expands captured fields through the
 * module's captured-schema bindings. After setOverrideTable records a source table name, addIndex
 * only checks indexes instead of storing them. The check methods map schemas in both directions
 * and compare indexes position by position, and they either throw or add to a TypecheckErrors
 * list.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App.AppAnnotation;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An intermediate table which is imported into the current application and stands for a concrete
 * table somewhere else.
 * 
 * @see #setOverrideTable(PlannableTable)
 */
public class ImportQueryTable extends QueryTableImpl implements AppQueryTable {
    /**
     * Table source this placeholder came from. Tables built by createUnboundImportTable have none
     * until one is assigned. isInput reads it, and getDataLocation needs it to be non-null.
     */
    private TableSourceDefinition source;
    /**
     * Name of the table last copied in by setOverrideTable. While it is empty, addIndex stores
     * indexes as usual. Once it is set, addIndex only checks new indexes against the ones already
     * held.
     */
    private String sourceTableName;

    /**
     * Passes a null object id to the superclass. The declared schema, indexes and delta port may
     * all be null, as createUnboundImportTable passes them, and are filled later by one of the
     * override methods.
     */
    private ImportQueryTable(LocatedString name, App ownerApp, Schema declaredSchema,
                             List<? extends TableIndex> declaredIndexes, TableVisibility visibility,
                             TableSourceDefinition source, TypecheckErrors errors, DeltaStreamPortIr delta) {
        super(ownerApp, //
              name, //
              null, // objectId
              declaredSchema, //
              declaredIndexes, //
              visibility, //
              errors, //
              delta);
        this.source = source;
    }

    /**
     * Used when an input table is imported into a non-hygienic module, this captures the
     * information implied in the table source. It has not yet been used as an override.
     */
    public static ImportQueryTable
        createHygenicInputTable(LocatedString name, App ownerApp, Schema declaredSchema,
                                List<? extends TableIndex> declaredIndexes, TableVisibility visibility,
                                TableSourceDefinition source, TypecheckErrors errors, DeltaStreamPortIr delta) {
        assert source != null;
        return new ImportQueryTable(name, ownerApp, declaredSchema, declaredIndexes, visibility, source,
                                    errors, delta);
    }

    /**
     * Used when a hygenic module imports symbols from another hygenic module.
     * 
     * @throws StreamBaseException
     */
    public static ImportQueryTable
        createHygenicSubmoduleTable(LocatedString name, App ownerApp, AppQueryTable sourceTable,
                                    CapturedSchemas bindings, TableVisibility visibility,
                                    TableSourceDefinition source, TypecheckErrors errors) throws StreamBaseException {
        assert source != null;
        // The source is assigned after construction but before setOverrideTableHygienic, because
        // that method asserts through getTableSource() that the source has SUBMODULE type. With
        // assertions on, a source of any other type fails at that point.
        ImportQueryTable ret = createUnboundImportTable(name, ownerApp, visibility, errors);
        ret.source = source;
        ret.setOverrideTableHygienic(sourceTable, bindings);
        return ret;
    }

    /** Used when a table is being exported from a hygenic module. */
    @SuppressWarnings("unused")
    public static ImportQueryTable createOverriddenTable(LocatedString name, PlannableTable overrideTable,
                                                         App ownerApp, TableVisibility visibility, TableSourceDefinition source,
                                                         TypecheckErrors errors, DeltaStreamPortIr delta) {
        // Seeds the table with the override's visible schema and indexes. setOverrideTable then
        // empties the index list and copies the hidden schema, visible schema, indexes and read
        // filter from the same table.
        ImportQueryTable ret = new ImportQueryTable(name, ownerApp, overrideTable.getSchema(),
                                                    overrideTable.getIndexes(), visibility, source, errors, delta);

        // A failure while copying the override is added to errors rather than thrown, so the
        // caller always gets a table back, even if the copy stopped part way.
        try {
            ret.setOverrideTable(overrideTable);
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        assert source != null;
        return ret;

    }

    /**
     * Used when a module imports a table only by examining the source namespace. It is not a mapping
     * of inputs to outputs in any sort of hygenic way, and has no knowledge of the source objects at
     * module linking time.
     */
    public static ImportQueryTable createUnboundImportTable(LocatedString name, App ownerApp,
                                                            TableVisibility visibility, TypecheckErrors errors) {
        // Every optional part is null: no declared schema, indexes, source or delta port, so
        // isInput is false until a source is set.
        return new ImportQueryTable(name, ownerApp, null, null, visibility, null, errors, null);
    }

    @Override
    public String getDescription() {
        // A null description from describe() becomes an empty string, so callers never receive
        // null here.
        return this.describe() == null ? "" : describe();
    }

    @Override
    public boolean isShared() {
        return getVisibility().isExposed();
    }

    @Override
    public String getDataLocation() {
        // Formats the source type, a space, then the source path. This requires a non-null source,
        // so it is not usable on an unbound table before setTableSource or a factory has supplied
        // one.
        StringBuilder dataLocation = new StringBuilder();
        dataLocation.append(source.getType());
        dataLocation.append(" ");
        dataLocation.append(source.getPath());
        return dataLocation.toString();
    }

    @Override
    public boolean isDataDistributed() {
        return false;
    }

    @Override
    public String getDataDistributionPolicy() {
        return "";
    }

    @Override
    public String getDataMapperType() {
        return "";
    }

    @Override
    public boolean truncateOnStartup() {
        return false;
    }

    @Override
    public boolean truncateOnShutdown() {
        return false;
    }

    @Override
    public void setTruncateOnShutdown(boolean truncate) {
        // With assertions off this call does nothing, so truncateOnShutdown keeps returning false.
        assert false : "not supported on ImportQueryTables";
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        // The placeholder acts as its own delegate, so code that unwraps a relation with
        // getDelegateAppQueryTable, as checkOverridingTable does, gets this object back.
        return this;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return StorageMethod.NONE;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitImportTable(this, visitContext);
    }

    @Override
    public String describeForError() {
        return "import query table";
    }

    public String getOverrideName() {
        return sourceTableName;
    }

    /**
     * If the source is fixed up, use this to let each table use it directly. We have already made
     * copies of the table definition, so this is basically safe to share.
     */
    public void setTableSource(TableSourceDefinition source) {
        // Keeps the given instance rather than a copy, so every table given the same source shares
        // one object. Sources of any type other than SUBMODULE fail the assertion when assertions
        // are on.
        assert source.getType() == TableSourceType.SUBMODULE;
        this.source = source;
    }

    public TableSourceDefinition getTableSource() {
        return source;
    }

    /**
     * Sets the place holder table to override the given table. Copies properties of the table without
     * regard to capture bindings.
     * 
     * @param inputTable non-null input table
     */
    public void setOverrideTable(PlannableTable inputTable) throws StreamBaseException {
        // The hidden schema goes straight into the inherited field, while the visible schema goes
        // through setVisibleSchema.
        hiddenSchema = inputTable.getHiddenSchema();
        setVisibleSchema(inputTable.getSchema());
        // The list is emptied first so that indexes seeded by the constructor are not kept next to
        // the copied ones.
        indexList.clear();
        for (TableIndex ind : inputTable.getIndexes())
            addIndex(ind);
        setReadFilter(inputTable.getReadFilter());

        // Set last on purpose. While sourceTableName is still empty, the addIndex calls above
        // store each index. Once it is set, any later addIndex only verifies the new index against
        // these.
        sourceTableName = inputTable.getName();
    }

    /** Stuffs a table into this using the fixed up bindings. */
    public void setOverrideTableHygienic(AppQueryTable table, CapturedSchemas bindings)
        throws StreamBaseException {
        // Requires a SUBMODULE table source to have been set beforehand.
        // createHygenicSubmoduleTable assigns it before calling this method.
        assert getTableSource().getType() == TableSourceType.SUBMODULE;

        // compute the new schema
        Schema outerVisible =
            SchemaUtil.computeOutputSchema(getLocation(), //
                                           new Schema[] { table.getSchema() }, //
                                           EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), //
                                           bindings, //
                                           "Output table " + table.getName());
        Schema outerHidden =
            SchemaUtil.computeOutputSchema(getLocation(), // 
                                           new Schema[] { table.getHiddenSchema() }, // 
                                           EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), //
                                           bindings, //
                                           "Output table " + table.getName());

        // var map from the output schema to the input schema, this has the side effect of updating
        // the binding map.
        FieldMapUtil.map(getLocation(), //
                         outerVisible, //
                         "Original table " + table.getName(), // 
                         table.getSchema(), //
                         "Output table " + table.getName(), // 
                         EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), //
                         bindings);

        hiddenSchema = outerHidden;
        setVisibleSchema(outerVisible);
        // copy the indexes transform the schemas
        for (TableIndex ind : table.getIndexes()) {
            TableIndex newIndex = transformIndex(table.getName(), //
                                                 bindings, //
                                                 ind, //
                                                 EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),//
                                                 getLocation());
            addIndex(newIndex);
        }
        // copy over the read filter, if any
        setReadFilter(table.getReadFilter());
    }

    /**
     * Returns ind itself when its key schema has no capture field. Otherwise it builds a new
     * IndexImpl with the same number, type and visibility, with the key schema expanded through
     * bindings and the location set to loc. Error text passed down names the table and index
     * number, for example "Output table T index 2" for index 2 of T.
     */
    public static TableIndex transformIndex(String tableName, //
                                            CapturedSchemas bindings, //
                                            TableIndex ind, //
                                            EnumSet<CoercionOptions> options, //
                                            Location loc) throws SemanticValidationException {
        TableIndex newIndex;
        if (SchemaUtil.hasCapture(ind.getKeySchema())) {
            Schema indexVisibleSchema = SchemaUtil.computeOutputSchema(loc, //
                                                                       new Schema[] { ind.getKeySchema() }, //
                                                                       options, //
                                                                       bindings, //
                                                                       "Output table " + tableName + " index "
                                                                               + ind.getNumber());
            newIndex = new IndexImpl(ind.getNumber(), //
                                     indexVisibleSchema, //
                                     ind.getType(), //
                                     ind.isVisible(), //
                                     loc);
        } else {
            newIndex = ind;
        }
        return newIndex;
    }

    @Override
    protected void addMetadataIndex(int indexNumber, Set<? extends TableIndex> existingIndices)
        throws StreamBaseException {
        // Metadata indexes are added only when the owning app carries the HYGIENIC annotation; for
        // any other owner the request is silently dropped.
        if (getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC))
            super.addMetadataIndex(indexNumber, existingIndices);
    }

    @Override
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // Until an override has recorded a source table name, indexes are stored through the
        // superclass as usual.
        if (Util.isEmpty(sourceTableName))
            return super.addIndex(newIndex);

        // After that the index is not stored. It must match an existing index with the same type
        // on the same key fields, or a TypecheckException naming both tables is thrown. On a match
        // the argument, not the found index, is returned.
        TableIndex match = getIndex(newIndex.getType(), newIndex.getKeySchema().fields());
        if (match == null) {
            throw new TypecheckException(getLocation(), Msg.format("Index on input table {0}"
                                                                           + " does not match any index on source table {1}",
                                                                   getName(), sourceTableName));
        }
        return newIndex;
    }

    /**
     * Checks that outerTable can be connected to this table as an input table. Throws if it
     * cannot.
     * 
     * @throws StreamBaseException
     */
    public void checkAsInputTable(Location loc, AppQueryTable outerTable, CapturedSchemas schemas)
        throws StreamBaseException {
        try {
            // The outer table is checked against this table's own name and schema, with the
            // caller's bindings used for every mapping.
            checkTableSchemaCompatibility(loc, outerTable.getName(), //
                                          outerTable.getTableSchema(),//
                                          getName(), //
                                          getTableSchema(), //
                                          schemas);
        } catch (SchemaMismatchException e) {
            // For a materialized window, a schema mismatch is replaced by a clearer message
            // located at the outer table. Any other mismatch is rethrown unchanged.
            if (outerTable.getOriginalItem() instanceof AppMaterializedWindow)
                throw new TypecheckException(
                                             outerTable.getLocation(), //
                                             "Materialized windows may not be connected to hygienic module input tables, because they lack visible primary indexes.");
            else
                throw e;
        }
    }

    /**
     * @throws TypecheckException table schemas to do not match in a way that allow the outer table to
     * fulfill the contract of the inner table
     */
    public static void checkTableSchemaCompatibility(Location loc, //
                                                     String outerName, //
                                                     TableSchema outerSchema, //
                                                     String innerName, //
                                                     TableSchema innerSchema, //
                                                     CapturedSchemas schemas) throws TypecheckException {
        String outerTableName = "outer table " + outerName;
        String innerTableName = "input table " + innerName;
        // First check that the table schemas map onto each other in both directions
        FieldMapUtil.map(loc, //
                         outerSchema.getSchema(), //
                         outerTableName, //
                         innerSchema.getSchema(), //
                         innerTableName, //
                         EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), //
                         schemas);

        FieldMapUtil.map(loc, //
                         innerSchema.getSchema(), //
                         innerTableName, //
                         outerSchema.getSchema(), //
                         outerTableName, //
                         EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), //
                         schemas);

        // The inner primary key is expanded through the bindings before the sameAs test, so a
        // captured key on the inner table is compared in the flattened form the outer table uses.
        TableIndex transformedPrimary = transformIndex(innerName, //
                                                       schemas, //
                                                       innerSchema.getPrimaryKey(), //
                                                       EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), //
                                                       loc);
        if (!transformedPrimary.sameAs(outerSchema.getPrimaryKey())) {
            throw new SchemaMismatchException(loc, //
                                              Msg.format("Primary index of table {0}"
                                                                 + " does not match primary index of input table {1}",
                                                         outerName, innerName), //
                                              transformedPrimary.getKeySchema(), //
                                              outerSchema.getPrimaryKey().getKeySchema());

        }

        List<? extends TableIndex> innerIndexes = innerSchema.getIndexes();
        List<? extends TableIndex> outerIndexes = outerSchema.getIndexes();
        // Example: an inner table with 3 indexes and an outer table with 2 fail here with "(3>2".
        // Inner 2 and outer 3 go on to the positional check.
        if (innerIndexes.size() > outerIndexes.size()) {
            throw new TypecheckException(Msg.format("Indexes of inner table {0}"
                                                            + " cannot be mapped to the indexes of concrete table {1}."
                                                            + " {0} has more indexes ({2}>{3}",
                                                    innerName, outerName, innerIndexes.size(), outerIndexes.size()));
        }

        // now check the indexes; the outer table may have MORE indexes
        Iterator<? extends TableIndex> oItr = outerIndexes.iterator();
        // Indexes are matched by position, inner index i against outer index i. The size check
        // above keeps oItr.next() from running out. Outer indexes past the last inner one are
        // never examined: inner [A,B] and outer [A,B,C] pass, while outer [B,A,C] fails on the
        // first pair.
        for (TableIndex iIndex : innerIndexes) {
            TableIndex transformedInd = transformIndex(innerName, //
                                                       schemas, //
                                                       iIndex, //
                                                       EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), //
                                                       loc);
            if (!transformedInd.sameAs(oItr.next())) {
                throw new TypecheckException(
                                             Msg.format("Input table index {0} cannot be mapped"
                                                                + " to an index in the concrete table {1}. Indexes must be specified"
                                                                + " in the same order in the input table and concrete table",
                                                        innerName, outerName));
            }
        }
    }

    @Override
    public boolean isInput() {
        // False both for unbound tables with no source and for sources of any type other than
        // INPUT.
        return source != null && source.getType() == TableSourceType.INPUT;
    }

    @Override
    public boolean isReplicated() {
        return false;
    }

    @Override
    public void markReplicated() {
        // Always throws, so isReplicated stays false for every placeholder.
        throw new UnsupportedOperationException("Only concrete query tables are replicated.");
    }

    /**
     * Checks whether a new table definition can override this import table placeholder.
     */
    public void checkOverridingTable(Relation overridingRelation, TypecheckErrors errors) {
        // Problems are added to errors instead of being thrown, so one call can report several
        // mismatches. The only early exit is a field mismatch in the non-hygienic branch.
        Schema overrideSchema = overridingRelation.getSchema();
        Schema placeholderSchema = getVisibleSchema();
        // These bindings come from the owner module's parse context. They are used both for the
        // schema mapping and for expanding placeholder indexes further down.
        CapturedSchemas bindings = getOwnerApp().getModuleParseContext().getCapturedSchemaBindings();
        // first check the schemas
        if (getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC)
                && !getOwnerApp().getModuleParseContext().isMainModule()) {
            // In a hygienic module other than the main module, the overriding schema only has to
            // map onto the placeholder, with capture fields allowed. A mapping failure is
            // reported, and the index check still runs afterwards.
            try {
                FieldMapUtil.map(this, // 
                                 overrideSchema, //
                                 "outer schema", //
                                 placeholderSchema, // 
                                 "inner schema", //
                                 EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), //
                                 bindings);
            } catch (TypecheckException e) {
                errors.error(e);
            }
        } else {
            // Otherwise the placeholder must hold no capture field, and the field lists must be
            // identical. On a mismatch one error is reported and the index comparison is skipped.
            assert !SchemaUtil.hasCapture(placeholderSchema);
            if (!placeholderSchema.sameFieldsAs(overrideSchema)) {
                errors.error(new SchemaMismatchException(this, // relation
                                                         Msg.format("Schema of connected table {0}"
                                                                            + " does not match placeholder table {1}",
                                                                    overridingRelation.getName(), this.getName()), // msg
                                                         placeholderSchema, // expected
                                                         overrideSchema));// actual
                return;
            }
        }

        // check to make sure all the indexes match
        AppQueryTable overridingTable = overridingRelation.getDelegateAppQueryTable();
        // No index error is raised when the two index lists are equal, or when hackMatchIndexes
        // accepts the placeholder's list as a prefix of the overriding one.
        if (!this.getIndexes().equals(overridingTable.getIndexes()) && !hackMatchIndexes(this, overridingTable)) {
            // Different counts give a single error listing both sets in bracketed form. Equal
            // counts are compared position by position, with one error for each differing pair.
            if (getIndexCount() != overridingTable.getIndexCount()) {
                String overridingIndexes = stringifyIndexes(overridingTable);
                String importIndexes = stringifyIndexes(this);
                errors.error(this, // location
                             Msg.format("Connected table {0}"
                                                + " has {1} indexes {2}"
                                                + " while placeholder table {3}"
                                                + " has {4} indexes {5}",
                                        overridingRelation.getName(), overridingTable.getIndexCount(), overridingIndexes, //
                                        this.getName(), getIndexCount(), importIndexes)); //
            } else {
                for (int i = 0; i < getIndexCount(); i++) {
                    TableIndex overridingIndex;
                    try {
                        overridingIndex = overridingTable.getIndex(i);
                        TableIndex importIndex = getIndex(i);
                        // The placeholder's index is expanded through the bindings before the
                        // equals test, so captured keys are compared in flattened form. If one
                        // index cannot be expanded, that failure is reported and the loop moves on
                        // to the next position.
                        TableIndex transformedIndex = transformIndex(getName(), //
                                                                     bindings, //
                                                                     importIndex, //
                                                                     EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),//
                                                                     getLocation());
                        if (!overridingIndex.equals(transformedIndex)) {
                            errors.error(this, // location
                                         Msg.format("Connected table {0}"
                                                            + " index number {1} {2} does not match"
                                                            + " placeholder table {3} index number {1} {4}",
                                                    overridingRelation.getName(), i, overridingIndex, //
                                                    this.getName(), importIndex)); //
                        }
                    }
                    catch (SemanticValidationException e) {
                        errors.error(e);
                    }
                }
            }
        }
    }

    /**
     * Works on copies, so the tables' own index lists are not changed. Unless the
     * NO_ROW_MODIFY_COUNT compiler property is set, the last index of each list is dropped first,
     * and the assertion expects the two to be the same. In that case both tables need at least one
     * index, because removing index size()-1 from an empty list throws IndexOutOfBoundsException.
     */
    private static boolean hackMatchIndexes(ImportQueryTable importQueryTable, AppQueryTable overridingTable) {
        List<TableIndex> placeholderIndexes = new ArrayList<TableIndex>(importQueryTable.getIndexes());
        List<TableIndex> overridingIndexes = new ArrayList<TableIndex>(overridingTable.getIndexes());
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            TableIndex pti = placeholderIndexes.remove(placeholderIndexes.size() - 1);
            TableIndex oti = overridingIndexes.remove(overridingIndexes.size() - 1);
            assert pti.sameAs(oti) : "removed metadata indexes didn't match";
        }
        // What remains of the placeholder's list must be a prefix of the overriding list. Example:
        // placeholder [A,B,M] and overriding [A,B,C,M] become [A,B] and [A,B,C]. The sizes 2 and 3
        // pass, A and B are equal, and the result is true.
        if (placeholderIndexes.size() > overridingIndexes.size()) {
            return false;
        }
        int size = Math.min(placeholderIndexes.size(), overridingIndexes.size());
        for (int i = 0; i < size; i++) {
            TableIndex pti = placeholderIndexes.get(i);
            TableIndex oti = overridingIndexes.get(i);
            if (!pti.equals(oti))
                return false;
        }
        return true;

    }

    private static String stringifyIndexes(AppQueryTable table) {
        // Wraps the table's indexes, joined by Util.join with ", " between them, in square
        // brackets. The result is used in the index-count error message.
        return "[" + Util.join(", ", table.getIndexes()) + "]";
    }
}
