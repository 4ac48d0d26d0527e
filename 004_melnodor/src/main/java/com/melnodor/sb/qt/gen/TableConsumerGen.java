/*
 * Generates code that works on a runtime table expression: cursor creation, key lookups, inserts,
 * deletes, clearing, row pooling and log flushing, each emitted as a method call on that
 * expression. It can be built from a QueryTableGen or directly from a plannable table. Either way
 * the constructor fixes the relation, the application table, the row data class and two field
 * mappers. The mappers translate between the table's hidden schema and its visible schema.
 * defineFieldValues uses the hidden-to-visible mapper to bind a row's values as named fields of a
 * tuple item in a GenerationContext.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

/**
 * Generates code that consumes tuples through a runtime table expression.
 */
public class TableConsumerGen {
    /**
     * Every generated call in this class is made on this expression; the class receives it and
     * never creates it.
     */
    private final CG.Expr rt;
    private final Relation relation;
    private final PlannableTable appTable;
    private final DataClassGen rowDataClass;
    private final FieldMapStrategy mapperToVisibleFields;
    private final FieldMapStrategy mapperFromVisibleFields;
    private final QueryTableGen qt;

    public TableConsumerGen(QueryTableGen qt) {
        rt = qt.getRuntimeTable();
        this.qt = qt;
        this.relation = qt.getRelation();
        // The application table is the relation's delegate, so it can be a different object from
        // the relation itself; all schema and index lookups go through it.
        this.appTable = relation.getDelegateAppQueryTable();
        rowDataClass = qt.getRowDataClass();
        // The mappers are built last because they read appTable through getPlannableTable;
        // building them before appTable is assigned would see null.
        mapperToVisibleFields = createMapperToVisibleFields();
        mapperFromVisibleFields = createMapperFromVisibleFields();
    }
    
    /**
     * Creates a consumer directly over a plannable table, without a query table.
     * @param runtimeTable
     * @param pt the plannable table
     */
    public TableConsumerGen(CG.Expr runtimeTable, PlannableTable pt) {
        rt = runtimeTable;
        // Consumers built this way have no query table, so getQueryTableGen returns null for them.
        qt = null;
        relation = pt;
        appTable = pt;
        // Here the row class is built from the hidden schema through the shared data class cache,
        // rather than taken from a query table.
        rowDataClass = DataClassCache.createSharedDataClass(appTable.getHiddenSchema());
        mapperToVisibleFields = createMapperToVisibleFields();
        mapperFromVisibleFields = createMapperFromVisibleFields();
    }

    public QueryTableGen getQueryTableGen() {
        return qt;
    }
    
    /**
     * Always map from hidden to visible fields.
     */
    private FieldMapStrategy createMapperToVisibleFields() {
        Schema visible = appTable.getSchema();
        Schema hidden = appTable.getHiddenSchema();

        try {
            // A TypecheckException is rethrown unchecked, so a schema mismatch surfaces when this
            // generator is constructed, and the constructors need not declare it.
            return FieldMapUtil.map(getPlannableTable(), hidden, "hidden schema", visible, "visible schema", EnumSet
                    .of(SchemaUtil.CoercionOptions.SUBSET, SchemaUtil.CoercionOptions.SUPERSET), null);
        } catch (TypecheckException e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Always map from output (visible) fields to hidden fields.
     */
    private FieldMapStrategy createMapperFromVisibleFields() {
        Schema visible = appTable.getSchema();
        Schema hidden = appTable.getHiddenSchema();

        try {
            // This is the reverse of the hidden-to-visible mapping, with the same coercion options
            // and the same unchecked rethrow.
            return FieldMapUtil.map(getPlannableTable(), visible, "visible schema", hidden, "hidden schema", EnumSet
                    .of(SchemaUtil.CoercionOptions.SUBSET, SchemaUtil.CoercionOptions.SUPERSET), null);
        } catch (TypecheckException e2) {
            throw new RuntimeException(e2);
        }
    }

    public Relation getRelation() {
        return relation;
    }

    /**
     * Note: {@link PlannableTable#getSchema()} returns the visible schema and
     * {@link PlannableTable#getHiddenSchema()} returns the hidden schema.
     * 
     * @return the actual application table. The plannable table might not
     *         match the table given in the ctor.
     */
    public PlannableTable getPlannableTable() {
        return appTable;
    }

    /**
     * @return the primary key schema
     */
    public Schema getKeySchema() {
        // The primary key is taken from index 0, which matches MemoryIndexGen treating index
        // number 0 as primary.
        return getPlannableTable().getIndexes().get(0).getKeySchema();
    }

    public PrimaryKeyUpdater getPrimaryKeyUpdater(CursorContext ctxt, RowPopulator keyPop, CExpr predicate) {
        return new PrimaryKeyUpdater(this, ctxt, keyPop, predicate);
    }

    /**
     * Creates a populator from the table field and metadata expressions.
     * 
     * @return null if exprs is null
     */
    public RowPopulator createRowPopulator(NamedSimpleExprBindings exprs) {
        // A null binding set gives a null populator, so callers can pass optional bindings
        // straight through.
        if (exprs == null)
            return null;

        // The bindings are split by tuple handle: one array holds the table field expressions and
        // the other holds the expressions for metadata tuple item 1.
        TupleHandle metadataTupleHandle = getPlannableTable().getMetaDataTupleItem(1)
                .getTupleHandle();
        TupleHandle tableTupleHandle = getPlannableTable().getTupleHandle();

        return new RowPopulator(this, exprs.getExprs(tableTupleHandle), exprs.getExprs(metadataTupleHandle));
    }

    /**
     * Constructs a clear statement.
     */
    public final CG.Stmt clear(QueryTypecheckInfo.QueryScope queryScope) {
        // lock cursor registered while all rows are deleted
        CG.Block declBlock = new CG.Block("Decl block");
        // The lock is declared and set to null outside the try, so the finally block can refer to
        // it.
        CG.VarDecl lock = new CG.VarDecl(RuntimeCursor.class, null, CG.Null);
        declBlock.add(lock);

        CG.Try tryStmt = new CG.Try();
        declBlock.add(tryStmt);

        // The steps run in this order: create the lock cursor, register it as a modify cursor,
        // then delete all rows in the given query scope.
        tryStmt.block.add(lock.assign(new CG.StaticMethodCall(SynchronizedMaterializationManager.class, "createLockCursor")));
        tryStmt.block.add(rt.call("registerModifyCursor", lock));
        tryStmt.block.add(rt.call("deleteAll", new CG.EnumRef(queryScope)));

        // The lock is unregistered in finally, so it does not stay registered if deleteAll throws.
        tryStmt.getFinallyBlock().add(rt.call("unregisterModifyCursor", lock));
        return declBlock;
    }

    public final CG.Stmt flushLogs() {
        return rt.call("flushLogs");
    }

    public CG.Type getRowType() {
        return rowDataClass.getType();
    }

    public DataClassGen getRowDataClass() {
        return rowDataClass;
    }
    
    public void defineNullFields(GenerationContext genCtxt, int metaDataOperation) {
        genCtxt.defineNullFields(getPlannableTable());
        // Both tuples get null fields: the table tuple and the metadata tuple item for the given
        // operation.
        genCtxt.defineNullFields(getPlannableTable().getMetaDataTupleItem(metaDataOperation));
    }

    public void defineMetaData(GenerationContext genCtxt, int metaDataOperations, CG.Expr row, List<QueryMetaData.Entry> metaDataEntries) {
        // The row's field values are passed through, together with this consumer, so metadata is
        // defined in terms of this table.
        QueryMetaData.defineMetaData(genCtxt, 
                metaDataOperations, 
                rowDataClass.getValues(row), 
                this, 
                metaDataEntries);
    }

    public void defineFieldValues(TupleItem ti, CG.Expr rowInstance, GenerationContext genCtxt) {
        defineFieldValues(ti, rowDataClass.getValues(rowInstance), genCtxt);
    }

    public void defineFieldValues(TupleItem ti, CValue[] fieldValues, GenerationContext genCtxt) {
        // need to map between hidden and visible schemas
        CValue[] values = mapperToVisibleFields.generateCValuesFromInput(fieldValues, genCtxt);

        Schema s = ti.getSchema();
        TupleHandle tupleHandle = ti.getTupleHandle();
        
        // The mapped values must line up one-to-one with the tuple item's fields. For example, a
        // 3-field schema with 4 mapped values throws with "values: 4 fieldCount: 3".
        if (values != null && values.length != s.getFieldCount()) {
            throw new RuntimeException(Msg.format("defineFieldValues: values: {0} fieldCount: {1}", 
                    (values == null) ? "null" : values.length, 
                    s.getFieldCount()));
        }

        // Values are bound by position: value i is defined under the name of field i of the tuple
        // item's schema.
        for (int i = 0; i < values.length; i++) {
            String name = s.getField(i).getName();
            CValue value = values[i];
            genCtxt.defineField(tupleHandle, name, value);
        }
    }

    public CG.Expr newRowFromPool() {
        // The pooled row comes back from createRow untyped, so it is cast to the row data class;
        // returnRowToPool hands rows back through recycleRow.
        return rt.call("createRow").cast(rowDataClass.getType());
    }

    public void returnRowToPool(CG.StmtContainer block, CG.Expr row) {
        block.add(rt.call("recycleRow", row));
    }

    CG.Expr callGetPrimary(CG.Expr pkey, QueryTypecheckInfo.QueryScope queryScope) {
        // The lookup takes the primary key expression and the query scope as an enum constant.
        return rt.call("getPrimary", pkey, new CG.EnumRef(queryScope));
    }

    /**
     * The generated insert call receives both the old row and the new row.
     */
    CG.Stmt callInsert(CG.Expr oldRow, CG.Expr newRow) {
        return rt.call("insert", oldRow, newRow);
    }

    CG.Stmt callDelete(CG.Expr key, QueryTypecheckInfo.QueryScope queryScope) {
        return rt.call("delete", key, new CG.EnumRef(queryScope));
    }

    public CG.Stmt callUnregisterCursor(boolean isModifyCursor, CG.Expr cursor) {
        // The flag chooses between the modify and read variants, and it must match the flag that
        // was passed to callRegisterCursor for the same cursor.
        if (isModifyCursor) {
            return rt.call("unregisterModifyCursor", cursor);
        } else {
            return rt.call("unregisterReadCursor", cursor);
        }
    }

    public CG.Stmt callRegisterCursor(boolean isModifyCursor, CG.Expr cursor) {
        if (isModifyCursor) {
            return rt.call("registerModifyCursor", cursor);
        } else {
            return rt.call("registerReadCursor", cursor);
        }
    }

    public CG.Expr getSize() {
        return rt.call("size", CG.literal(false));
    }

    public FieldMapStrategy getMapperToVisibleFields() {
        return mapperToVisibleFields;
    }

    public FieldMapStrategy getMapperFromVisibleFields() {
        return mapperFromVisibleFields;
    }

    public CG.Expr getTableModifyCount() {
        return rt.call("getTableModifyCount");
    }

    public CG.Expr getRuntimeTable() {
        return rt;
    }

    public CG.Expr createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) {
        // The cursor factories take the index number as a literal. Range and all-rows cursors also
        // take a direction, and every factory takes a query scope.
        return rt.call("createEqualityCursor", CG.literal(indexNum), new CG.EnumRef(queryScope));
    }

    public CG.Expr createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) {
        return rt.call("createInCursor", CG.literal(indexNum), new CG.EnumRef(queryScope));
    }
    
    public CG.Expr createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return rt.call("createRangeCursor", CG.literal(indexNum), new CG.EnumRef(dir), new CG.EnumRef(queryScope));
    }

    public CG.Expr createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return rt.call("createAllRowsCursor", CG.literal(indexNum), new CG.EnumRef(dir), new CG.EnumRef(queryScope));
    }

    @Override
    public String toString() {
        return "TableConsumerGen [rt=" + rt + ", relation=" + relation + ", appTable=" + appTable + ", rowDataClass="
                + rowDataClass + ", mapperToVisibleFields=" + mapperToVisibleFields + ", mapperFromVisibleFields="
                + mapperFromVisibleFields + ", qt=" + qt + "]";
    }
}
