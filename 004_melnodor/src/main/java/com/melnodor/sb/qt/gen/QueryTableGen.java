/*
 * Generates the code that declares, creates, registers and shuts down one runtime table inside the
 * containing module class. The constructor fixes the module class and a shared row data class, and
 * generate() then emits the table class declaration, a private field holding the runtime table,
 * its creation and registration in the metadata init block, an optional delta stream listener, and
 * shutdown code. Subclasses supply the table class declaration and the expression that builds the
 * runtime table. Members that use tableField, such as getRuntimeTable, need generate() to have run
 * first.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

public abstract class QueryTableGen {
    public static final String  DELTA_STREAM_PREFIX = "_SB_delta_";

    /**
     * The id of the primaryIndex within the containing table.
     */
    public final static int PRIMARY_INDEX_ID = 0;

    private final ItemGenerationContext itemGenCtxt;
    private final Relation relation;
    /**
     * Stays null until registerAndInitializeTable assigns it during generate(), so getTableField
     * and getRuntimeTable are only meaningful after that.
     */
    private CG.FieldDecl tableField;
    private final DataClassGen rowDataClass;
    private final CG.ClassDecl containingClass;
    private Class<? extends RuntimeTable> declaredTableClass;

    /**
     * If set, the table is emptied on shutdown.
     */
    private boolean truncateOnShutdown = false;

    public QueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation, Class<? extends RuntimeTable> declaredTableClass) {
        this.itemGenCtxt = itemGenCtxt;
        this.relation = relation;
        this.declaredTableClass = declaredTableClass;
        this.containingClass = itemGenCtxt.getContainingModule();
        // The row class is built from the hidden schema rather than the visible one, so rows carry
        // every hidden field too.
        this.rowDataClass = DataClassCache.createSharedDataClass(getHiddenSchema());
    }

    public CG.ClassDecl getContainingClass() {
        return containingClass;
    }

    protected CG.FieldDecl getTableField() {
        return tableField;
    }

    protected ItemGenerationContext getGenerationContext() {
        return itemGenCtxt;
    }

    public void setTruncateOnShutdown() {
        this.truncateOnShutdown = true;
    }

    /**
     * The order matters: the field must exist before the delta listener and the shutdown code
     * refer to tableField.
     */
    public void generate() {

        addTableClassDeclaration();

        //1. addTableClass
        //2. registerTableClass

        //declare runtime field
        //assign runtime field
        registerAndInitializeTable(itemGenCtxt.getInitBlock(InitLevels.Blocks.METADATA));

        maybeCreateDeltaStreamListener();

        // Read only here, so setTruncateOnShutdown has an effect only when called before
        // generate().
        if(this.truncateOnShutdown) {
            // empty the table on shutdown, logging any failure
            CG.Try containerTryCatch = new CG.Try();
            containerTryCatch.insertFirst(tableField.call("deleteAll", CG.literal(QueryTypecheckInfo.QueryScope.LOCAL_NODE)));
            containerTryCatch.logException(EvalException.class);
            // insertFirst puts the deleteAll try ahead of the shutdown call added below, so rows
            // are deleted before the table shuts down, and an EvalException from deleteAll is
            // logged instead of stopping the rest of the shutdown block.
            itemGenCtxt.getShutdownBlock().insertFirst(containerTryCatch);
        }

        // If tableField is null, we don't have a table to shutdown
        CG.If shutdown = new CG.If().addTo(itemGenCtxt.getShutdownBlock());
        shutdown.addCondition(tableField.isNotNull()).add(tableField.call("shutdown"));

    }

    protected abstract void addTableClassDeclaration();

    private void maybeCreateDeltaStreamListener() {
        Stream delta = getAppTable().getDeltaStream();
        if (delta != null) {
            DeltaStreamListenerGen lg = new DeltaStreamListenerGen(this, delta);
            lg.generate();
        }
    }

    /**
     * Declares the private table field, assigns it the subclass's creation expression, and then
     * registers it under the table name, all in the given init block.
     */
    protected void registerAndInitializeTable(CG.StmtContainer initBlock) {
        //self.table = new Table();
        tableField = new CG.FieldDecl(declaredTableClass, getGloballyUniqueName("Table"), Modifier.PRIVATE);
        containingClass.add(tableField);

        CG.Expr createNewTable = createNewTableExpr();
        initBlock.add(tableField.assign(createNewTable));

        //registerTable("table", self.table)
        CG.MethodCall registerTable = new CG.MethodCall(null, "registerTable", CG.literal(getName()), tableField.ref());
        initBlock.add(registerTable);
    }

    protected abstract CG.Expr createNewTableExpr();

    public CG.Expr getCaptureManager(CG.Expr tableRef) {
        return tableRef.call("getContainingModule").call("getCaptureManager");
    }

    protected String getGloballyUniqueName(String suffix) {
        // Unlike createName, this includes the containing class's last name component. For the
        // suffix "Table", the name is "QT_" plus that component, the mangled table name, "_Table",
        // then passed through makeJavaSafe.
        return Util.makeJavaSafe("QT_" + containingClass.type.getLastComponent() + AppGenUtil.mangle(getName()) + "_" + suffix);
    }

    /**
     * Creates a name for the table with the given suffix.
     * @param suffix
     * @return
     */
    public String createName(String suffix) {
        return "QT_" + AppGenUtil.mangle(getName()) + '_' + suffix;
    }
    /**
     * Static, so the counter is shared by every instance: calling createUniqueName("x") twice
     * gives createName("x0"), then createName("x1").
     */
    private static int uniqueNameCounter = 0;
    public String createUniqueName(String suffix) {
        return createName(suffix + uniqueNameCounter++);
    }

    public final AppQueryTable getAppTable() {
        return relation.getDelegateAppQueryTable();
    }

    public final Relation getRelation() {
        return relation;
    }

    protected final String getName() {
        return getAppTable().getName();
    }

    protected final Schema getHiddenSchema() {
        return getAppTable().getHiddenSchema();
    }

    protected final Schema getVisibleSchema() {
        return getAppTable().getSchema();
    }

    public DataClassGen getRowDataClass() {
        return rowDataClass;
    }

    /**
     * Qualifies the field with this of the containing class.
     */
    public final CG.Expr getRuntimeTable() {
        return tableField.ref(new CG.This(getContainingClass().type));
    }

    public final GenerationContext newGenerationContext(CG.StmtContainer block, CG.ClassDecl enclosingClass) {
        GenerationContext ret = new GenerationContext(block, enclosingClass);

        //define all constant values in this generation context to make sure we always have access to any constants
        for (ConstantItem ci : itemGenCtxt.getAppgen().getApp().getConstants()) {
            ret.defineField(ci.getTupleHandle(), ci.getLocatedName(), ci.getExpr().calculate(ret));
        }

        return ret;
    }

    @Override
    public String toString() {
        return "QueryTableGen [itemGenCtxt=" + itemGenCtxt + ", relation=" + relation + ", tableField=" + tableField
                + ", rowDataClass=" + rowDataClass + ", containingClass=" + containingClass + ", declaredTableClass="
                + declaredTableClass + "]";
    }
}
