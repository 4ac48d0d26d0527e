package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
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
 * Placeholder table whose schema and indexes come from a source definition or an override table.
 * It has no storage, is never replicated or distributed, and never truncates.
 */
public class ImportQueryTable extends QueryTableImpl implements AppQueryTable {

    /**
     * Null for tables made by createUnboundImportTable until setTableSource assigns it; isInput
     * allows for that, but getDataLocation and setOverrideTableHygienic need it set.
     */
    private TableSourceDefinition source;
    
    /** 
     * If {@link #setOverrideTable} has been called, the table name
     * being overridden, otherwise this is {@code null}.
     */
    private String sourceTableName;

    private ImportQueryTable(LocatedString name, App ownerApp, Schema declaredSchema,
            List<? extends TableIndex> declaredIndexes, TableVisibility visibility,
            TableSourceDefinition source, TypecheckErrors errors,
            DeltaStreamPortIr delta) {
        super(ownerApp, name, null, declaredSchema, declaredIndexes, visibility, errors, delta);
        this.source = source;
    }

    /**
     * Create a new input table with the given declared schema and indexes.
     * The {@code TypecheckErrors} will accumulate any errors.
     */
    public static ImportQueryTable createHygenicInputTable(LocatedString name, App ownerApp,
            Schema declaredSchema, List<? extends TableIndex> declaredIndexes, 
            TableVisibility visibility, TableSourceDefinition source, 
            TypecheckErrors errors, DeltaStreamPortIr delta) {
        assert source != null;
        return new ImportQueryTable(name, ownerApp, declaredSchema, declaredIndexes, visibility,
                                    source, errors, delta);
    }

    /** 
     * Create a declaration for a table that belongs in a capturing submodule.
     * Throws an exception if the captures of the outer table do not link with
     * those of this table.
     */
    public static ImportQueryTable createHygenicSubmoduleTable(LocatedString name, App ownerApp,
            AppQueryTable sourceTable, CapturedSchemas bindings, TableVisibility visibility, 
            TableSourceDefinition source, TypecheckErrors errors) throws StreamBaseException {
        assert source != null;
        // The source must be assigned before setOverrideTableHygienic, which asserts that the
        // source type is SUBMODULE.
        ImportQueryTable ret = createUnboundImportTable(name, ownerApp, visibility, errors);
        ret.source = source;
        ret.setOverrideTableHygienic(sourceTable, bindings);
        return ret;
    }

    /**
     * Create a table overriding another, with schemas and indexes copied from the
     * specified template table, but without applying instrumentation
     * or rewriting captures.
     */
    public static ImportQueryTable createOverriddenTable(LocatedString name, PlannableTable overrideTable, App ownerApp,
            TableVisibility visibility, TableSourceDefinition source, TypecheckErrors errors,
            DeltaStreamPortIr delta) {
        // The constructor copies the override's schema and indexes, and setOverrideTable then
        // copies them again along with the hidden schema and read filter.
        ImportQueryTable ret = new ImportQueryTable(name, ownerApp, overrideTable.getSchema(),
                                                    overrideTable.getIndexes(), visibility,
                                                    source, errors, delta);
        try {
            ret.setOverrideTable(overrideTable);
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        assert source != null;
        return ret;
    }

    /** Create an unbound import table without a source or schema defined yet. */
    public static ImportQueryTable createUnboundImportTable(LocatedString name, App ownerApp,
            TableVisibility visibility, TypecheckErrors errors) {
        return new ImportQueryTable(name, ownerApp, null, null, visibility, null, errors, null);
    }

    @Override
    public String getDescription() {
        // describe() may return null; callers get an empty string instead.
        return this.describe() == null ? "" : this.describe();
    }

    /**
     * An input table is considered shared if and only if its visibility is exposed.
     */
    public boolean isShared() {
        return getVisibility().isExposed();
    }

    public String getDataLocation() {
        StringBuilder dataLocation = new StringBuilder();
        // Produces the source type and path separated by one space.
        dataLocation.append(source.getType()).append(" ").append(source.getPath());
        return dataLocation.toString();
    }

    public boolean isDataDistributed() {
        return false;
    }

    public String getDataDistributionPolicy() {
        return "";
    }

    public String getDataMapperType() {
        return "";
    }

    public boolean truncateOnStartup() {
        return false;
    }

    public boolean truncateOnShutdown() {
        return false;
    }

    public void setTruncateOnShutdown(boolean truncate) {
        // Has no effect; it only fails when assertions are enabled.
        assert false : "not supported on ImportQueryTables";
    }
    
    public AppQueryTable getDelegateAppQueryTable() {
        return this;
    }
    
    public StorageMethod getStorageMethod() {
        return StorageMethod.NONE;
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitImportTable(this, visitContext);
    }
    
    public String describeForError() {
        return "import query table";
    }
    
    public String getOverrideName() {
        return this.sourceTableName;
    }
    
    /** Setter needed for setting the source if it wasn't known at construction time. */
    public void setTableSource(TableSourceDefinition source) {
        // Only SUBMODULE sources may be assigned after construction, and this is checked by
        // assertion only.
        assert source.getType() == TableSourceType.SUBMODULE;
        this.source = source;
    }

    public TableSourceDefinition getTableSource() {
        return this.source;
    }
    
    /**
     * Set this import table to copy the same schema/index definitions as {@code inputTable}.
     * <p>
     * This does not do any instrumentation on captures or apply/check any captured schemas.
     */
    public void setOverrideTable(PlannableTable inputTable) throws StreamBaseException {
        this.hiddenSchema = inputTable.getHiddenSchema();
        setVisibleSchema(inputTable.getSchema());
        // Clearing first makes the override's indexes replace any already present, rather than
        // adding to them.
        this.indexList.clear();
        for (TableIndex ind : inputTable.getIndexes()) 
            addIndex(ind);
        setReadFilter(inputTable.getReadFilter());
        // Assigned last on purpose. While sourceTableName is still empty, addIndex stores each
        // copied index instead of checking it against existing ones.
        this.sourceTableName = inputTable.getName();
    }

    /**
     * Set this import table's schemas, indexes and read filter from {@code table},
     * converting captured fields with the given bindings.
     */
    public void setOverrideTableHygienic(AppQueryTable table, CapturedSchemas bindings) 
            throws StreamBaseException {
        // Needs a source that is already set and of type SUBMODULE.
        assert getTableSource().getType() == TableSourceType.SUBMODULE;
        Schema outerVisible = SchemaUtil.computeOutputSchema(getLocation(), 
                new Schema[] { table.getSchema() }, EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), bindings, 
                "Output table " + table.getName());
        // Both schemas are converted raw-to-flat with the bindings. The mapping below converts
        // back flat-to-raw to check that the result still fits the original table.
        Schema outerHidden = SchemaUtil.computeOutputSchema(getLocation(),
                new Schema[] { table.getHiddenSchema() }, EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), bindings, 
                "Output table " + table.getName());
        // Throw an exception if the outer table schema is incompatible with the
        //  instrumented version of the inner table schema
        FieldMapUtil.map(getLocation(), outerVisible, "Original table " + table.getName(),
                table.getSchema(), "Output table " + table.getName(),
                EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), bindings);
        // Assign visible and hidden schemas
        this.hiddenSchema = outerHidden;
        // Nothing is assigned until the conversions and the check succeed. A failure while
        // transforming indexes leaves the new schemas with only the earlier indexes added.
        setVisibleSchema(outerVisible);
        // Add in indices transformed from the source table, in the same order.
        for (TableIndex ind : table.getIndexes()) {
            TableIndex newIndex = transformIndex( table.getName(), bindings, ind,
                    EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), getLocation());
            addIndex(newIndex);
        }
        setReadFilter(table.getReadFilter());
    }   
    
    /**
     * Return an index whose key schema has its captures converted with the given options.
     * Indexes without captures are returned unchanged.
     */
    public static TableIndex transformIndex( String tableName, CapturedSchemas bindings,
            TableIndex ind, EnumSet<SchemaUtil.CoercionOptions> options, Location loc) throws TypecheckException {
        // Only key schemas that contain captures are rebuilt. Otherwise the same instance is
        // returned, so comparisons against the original still hold.
        if (SchemaUtil.hasCapture(ind.getKeySchema())) {
            Schema indexVisibleSchema;
            try {
                indexVisibleSchema = SchemaUtil.computeOutputSchema(
                    loc, new Schema[] { ind.getKeySchema() },
                    options, bindings, "Output table " + tableName + " index " + ind.getNumber());
            } catch (TypecheckException e) {
                throw e;
            } catch (SemanticValidationException e) {
                throw new TypecheckException(loc, e);
            }
            // use original index number - it may not be 0 if it is
            // a meta data index
            return new IndexImpl(ind.getNumber(), indexVisibleSchema, ind.getType(), ind.isVisible(), loc);
        }
        return ind;
    }
    
    // skip adding meta-data indices in non-hygienic: 
    @Override
    protected void addMetadataIndex(int indexNumber, Set<? extends TableIndex> existingIndices) throws StreamBaseException {
        // Non-hygienic owner apps get no metadata index from this table.
        if (getOwnerApp().hasAnnotation(App.AppAnnotation.HYGIENIC)) {
            super.addMetadataIndex(indexNumber, existingIndices);
        }
    }
    
    @Override 
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // Don't perform error checking if there is no override table.
        if (Util.isEmpty(sourceTableName)) {
            // The match check below is skipped while no override table name is set.
            return super.addIndex(newIndex);
        }
        // Once an override name is set, the index is not stored. It must match an existing index
        // with the same type and key fields, and the argument itself is returned.
        if (getIndex(newIndex.getType(), newIndex.getKeySchema().fields()) == null)
            throw new TypecheckException(getLocation(), 
                    Msg.format("Index on input table {0} does not match any index on source table {1}", 
                            getName(), sourceTableName));
        return newIndex;
    }

    /**
     * Check that the given outer table schema matches the schema already
     * declared on this input table.  Throws an exception if there is
     * a mismatch.
     */
    public void checkAsInputTable(Location loc, AppQueryTable outerTable, CapturedSchemas schemas) 
            throws StreamBaseException {
        try {
            checkTableSchemaCompatibility(loc, outerTable.getName(), outerTable.getTableSchema(),
                        getName(), getTableSchema(), schemas);
        } catch (SchemaMismatchException e) {
            // Only a SchemaMismatchException is rewritten, and only for materialized-window outer
            // tables. Every other failure is rethrown as is.
            if (outerTable.getOriginalItem() instanceof AppMaterializedWindow) {
                throw new TypecheckException(outerTable.getLocation(), 
                        "Materialized windows may not be connected to hygienic module input tables, "
                        + "because they lack visible primary indexes.");
            }
            throw e;
        }
    }

    /**
     * Throw an exception if the outer and inner tables do not have compatible schemas,
     * primary keys, or indexes. Each index of the inner table must match the index
     * in the same position of the outer table.
     */
    public static void checkTableSchemaCompatibility(Location loc, String outerName, TableSchema outerSchema, 
            String innerName, TableSchema innerSchema, CapturedSchemas schemas) throws TypecheckException {
        String outerTableName = "outer table " + outerName;
        String innerTableName = "input table " + innerName;
        // Schemas are mapped in both directions, outer to inner flat-to-raw and inner to outer
        // raw-to-flat, and both must succeed.
        FieldMapUtil.map(loc, outerSchema.getSchema(), outerTableName,
                innerSchema.getSchema(), innerTableName,
                EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), schemas);
        FieldMapUtil.map(loc, innerSchema.getSchema(), innerTableName,
                outerSchema.getSchema(), outerTableName,
                EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), schemas);
        // The inner primary key is converted to the outer flat form before the sameAs comparison.
        TableIndex transformedPrimary = transformIndex(innerName, schemas, innerSchema.getPrimaryKey(), 
                EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), loc);
        if (!transformedPrimary.sameAs(outerSchema.getPrimaryKey()))
            throw new SchemaMismatchException(loc,
                    Msg.format("Primary index of table {0} does not match primary index of input table {1}",
                            outerName, innerName), 
                    transformedPrimary.getKeySchema(), outerSchema.getPrimaryKey().getKeySchema());
        List<? extends TableIndex> innerIndexes = innerSchema.getIndexes();
        // Make sure there are enough indices in concrete table
        // to account for each declared index in input table.
        List<? extends TableIndex> outerIndexes = outerSchema.getIndexes();
        // The outer table may have more indexes, and its extra trailing ones are ignored. This
        // size check guarantees oItr.next() never runs out below.
        if (innerIndexes.size() > outerIndexes.size())
            throw new TypecheckException(Msg.format("Indexes of inner table {0} cannot be mapped to the indexes " +  
                    "of concrete table {1}. {0} has more indexes ({2}>{3}", 
                    innerName, outerName, innerIndexes.size(), outerIndexes.size()));
        // check each index specified in inner table, working down through outer table indices
        Iterator<? extends TableIndex> oItr = outerIndexes.iterator();
        // The match is by position, not by search. For example, with inner [A, B] and outer [A, B,
        // C], A is compared with A, B with B, and C is never checked.
        for (TableIndex iIndex : innerIndexes)  {
            TableIndex transformedInd = transformIndex(innerName, schemas, iIndex, 
                    EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), loc);
            if (!transformedInd.sameAs(oItr.next()))
                throw new TypecheckException(Msg.format("Input table index {0} cannot be mapped to an index in the " +  
                        "concrete table {1}. Indexes must be specified in the same order in the input table " + 
                        "and concrete table", 
                        innerName, outerName));
        }
        
    }
    
    public boolean isInput() {
        // False for unbound tables whose source is still null.
        return source != null && source.getType() == TableSourceType.INPUT;
    }
    
    public boolean isReplicated() {
        return false;
    }

    public void markReplicated() {
        // Always throws; import tables report isReplicated() as false.
        throw new UnsupportedOperationException("Only concrete query tables are replicated.");
    }

    /** 
     * Verify the overriding relation satisfies this placeholder table's schema
     * and index requirements. Mismatches are reported to {@code errors}.
     */
    public void checkOverridingTable(Relation overridingRelation, TypecheckErrors errors) {
        Schema overrideSchema = overridingRelation.getSchema();
        Schema placeholderSchema = getVisibleSchema();
        CapturedSchemas bindings = getOwnerApp().getModuleParseContext().getCapturedSchemaBindings();
        // Only hygienic, non-main modules allow captures. There the outer schema must map onto the
        // placeholder, and a failure is recorded without stopping the index checks.
        if (getOwnerApp().hasAnnotation(App.AppAnnotation.HYGIENIC) && !getOwnerApp().getModuleParseContext().isMainModule()) {
            try {
                FieldMapUtil.map(this, overrideSchema, "outer schema", 
                        placeholderSchema, "inner schema",
                        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW),
                        bindings);
            } catch (TypecheckException e) {
                errors.error(e);
            }
        } else {
            // Outside hygienic submodules the placeholder must have no captures; this is checked
            // by assertion only.
            assert !SchemaUtil.hasCapture(placeholderSchema);
            // In non-hygienic mode, require the schemas to precisely match.
            if (!placeholderSchema.sameFieldsAs(overrideSchema)) {
                errors.error(new SchemaMismatchException(this, 
                        Msg.format("Schema of connected table {0} does not match placeholder table {1}",
                                overridingRelation.getName(), getName()), placeholderSchema, overrideSchema));
                // Returns early so that index mismatches are not reported on top of a schema
                // mismatch.
                return;
            }
        }
        AppQueryTable overridingTable = overridingRelation.getDelegateAppQueryTable();
        // Plain list equality is tried first, then a comparison that ignores the metadata index,
        // and only then a detailed report.
        if (!getIndexes().equals(overridingTable.getIndexes())) {
            // Retry the comparison with the metadata index excluded
            if (!hackMatchIndexes(this, overridingTable)) {
                // A count mismatch gets one error listing both sides instead of one error per
                // position.
                if (getIndexCount() != overridingTable.getIndexCount()) {
                    String overridingIndexes = stringifyIndexes(overridingTable);
                    String importIndexes = stringifyIndexes(this);
                    errors.error(this, Msg.format(
                            "Connected table {0} has {1} indexes {2} while placeholder table {3} has {4} indexes {5}",
                            overridingRelation.getName(), overridingTable.getIndexCount(), overridingIndexes,
                            getName(), getIndexCount(), importIndexes));
                } else {
                    for (int i = 0; i < getIndexCount(); i++) {
                        try {
                            TableIndex overridingIndex = overridingTable.getIndex(i);
                            TableIndex importIndex = getIndex(i);
                            TableIndex transformedIndex; 
                            transformedIndex = transformIndex(getName(), bindings, importIndex,
                                    EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), getLocation());
                            // The placeholder index is transformed before comparing, but the
                            // message shows it as declared.
                            if (!overridingIndex.equals(transformedIndex)) {
                                errors.error(this, Msg.format(
                                        "Connected table {0} index number {1} {2} does not match placeholder table {3} index number {1} {4}", 
                                        overridingRelation.getName(), i, overridingIndex, getName(), importIndex));
                            }
                        } catch (SemanticValidationException e) {
                            // A failed transform at one position does not stop the checks for
                            // later positions.
                            errors.error(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compare indexes position by position, excluding the metadata index from checking.
     */
    private static boolean hackMatchIndexes(ImportQueryTable importQueryTable, AppQueryTable overridingTable) {
        // Copies are taken so that removing entries below leaves the tables' own lists unchanged.
        List<TableIndex> placeholderIndexes = new ArrayList<TableIndex>(importQueryTable.getIndexes());
        List<TableIndex> overridingIndexes = new ArrayList<TableIndex>(overridingTable.getIndexes());        
        // With row modify counts enabled, both lists are expected to end with a metadata index,
        // and both must be non-empty here. The last entry of each is dropped before comparing.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT)  {
            // remove meta data indices - they must be last
            TableIndex pti = placeholderIndexes.remove(placeholderIndexes.size() - 1);
            TableIndex oti = overridingIndexes.remove(overridingIndexes.size() - 1);
            
            assert pti.sameAs(oti) : "removed metadata indexes didn't match";
        }
        // Only the common prefix is compared. For example, placeholder [A, M] and overriding [A,
        // B, M] become [A] and [A, B], which counts as a match.
        if (placeholderIndexes.size() > overridingIndexes.size()) {
            return false;
        }
        int size = Math.min(placeholderIndexes.size(), overridingIndexes.size());
        for (int i = 0; i < size; i++) {
            TableIndex pti = placeholderIndexes.get(i); 
            TableIndex oti = overridingIndexes.get(i);
            if (!pti.equals(oti)) {
                return false;
            }
        }
        return true;
        
    }

    /** Translate indices into a human readable string for error message */
    private static String stringifyIndexes(AppQueryTable table) {
        // Uses each index's toString, for example "[i0, i1]".
        return "[" + Util.join(", ", table.getIndexes()) + "]";
    }
}
