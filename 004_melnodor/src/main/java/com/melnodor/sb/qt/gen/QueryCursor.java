package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.runtime.OrderDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * For each iteration of a table an instance of this class is created.  It holds
 * the code to be executed for each row.  The generated code has the following shape:
 * <pre>
 * declBlock {
 *    try {
 *       block;
 *       afterBlock;
 *    } finally {
 *       finallyBlock;
 *    }
 * }
 * </pre>
 * The matchBlock and noMatchBlock hold the code for rows that do and do not match.
 */
public abstract class QueryCursor extends CG.Stmt implements CG.StmtContainer, CG.Refactorable {

    /**
     * TableConsumerGen for the table we're iterating over.
     */
    protected final TableConsumerGen tc;

    /**
     * The enclosing statement.
     */
    private final CG.Try tryStmt;

    /**
     * Block containing declarations for the cursor.  All variables that are declared here belong to the cursor.
     */
    protected final CG.Block declBlock;

    /**
     * The body of the cursor block.  declBlock will contain this but also other stuff.
     */
    protected final CG.Block block;

    /**
     * Block holding the code executed for a row that matches.
     */
    private final CG.Block matchBlock;

    /**
     * Block holding the code executed for a row that does not match.
     */
    private final CG.Block noMatchBlock;

    /**
     * Code placed at the end of the cursor body, after the match test.
     */
    private final CG.Block afterBlock;

    /**
     * The limit expression set through setLimit, or null for no limit.
     */
    protected CExpr limit;

    /**
     * If the order of the rows are important.
     */
    protected OrderDefinition sortOrder;

    private boolean deleteCursor = false;

    private boolean writeCursor = false;

    private boolean afterBlockInstalled = false;

    /**
     * True if finishSetup has been called
     */
    private boolean setupFinished = false;

    protected final CursorContext ctxt;

    private final CounterGen rowNumber;

    /**
     * if the cursor has aggregates.
     */
    protected AggregateExpr[] aggExprs;

    /**
     * If the cursor has group by clause expressions.
     */
    protected CExpr[] groupBy;

    /**
     * Arguments and variables for the user functions.
     */
    protected CMethodArguments args;

    /**
     * The tuple item for the arguments, or null for no tuple item.
     */
    protected TupleItem argsTupleItem;

    /**
     * The aggregates and group-by schema (only used when we have an aggregate cursor).
     */
    protected Schema resultSchema;

    /**
     * The try statement goes into declBlock first, and block is the try's own body, so code added
     * to block runs inside the try and the finally code runs after it.
     */
    protected QueryCursor(TableConsumerGen tc, CursorContext ctxt) {
        super();
        this.tc = tc;
        this.ctxt = ctxt;
        this.declBlock = new CG.Block("QueryCursor Decl block");
        this.tryStmt = new CG.Try();
        this.declBlock.add(tryStmt);
        this.block = this.tryStmt.block;
        this.matchBlock   = new CG.Block("QueryCursor match block");
        this.noMatchBlock = new CG.Block("QueryCursor no match block");
        this.afterBlock = new CG.Block("QueryCursor after block");
        // Must follow the assignment of ctxt, because setupRowNumber reads the metadata and the
        // containing class from it.
        this.rowNumber = setupRowNumber();
    }

    /**
     * Uses the rowNumber counter of the metadata if there is one, otherwise creates a new one.
     * @return either the QueryMetaData rowNumber or a new one.
     */
    private CounterGen setupRowNumber() {
        CounterGen counter = null;
        // Stops at the first rowNumber entry that has a counter, so later duplicates are ignored.
        // A rowNumber entry with a null counter is passed over and the search goes on.
        for (Iterator<QueryMetaData.Entry> entries = ctxt.getMetaData().iterator(); counter == null && entries.hasNext(); ) {
            QueryMetaData.Entry entry = entries.next();
            if(QueryMetaData.ROW_NUMBER_FIELD.equals(entry.entry.getName())) {
                counter = entry.counter;
            }
        }
        if(counter == null) {
            // No usable metadata counter, so the cursor gets its own counter declared on the
            // containing class.
            counter = QueryMetaData.newRowNumber(this.ctxt.getContainingClass());
        }
        return counter;
    }

    /**
     * Marks the setup as finished; meant to be called after all the setters are called.
     * @param ctxt
     */
    public void finishSetup(CursorContext ctxt) {
        // createBlockStatement asserts this flag, so every setter call must come before this one.
        // The parameter is not read.
        setupFinished = true;
    }

    @Override
    public String toString() {
        return "QueryCursor [tc=" + tc + ", tryStmt=" + tryStmt + ", declBlock=" + declBlock + ", block=" + block
                + ", matchBlock=" + matchBlock + ", noMatchBlock=" + noMatchBlock + ", afterBlock=" + afterBlock
                + ", limit=" + limit + ", sortOrder=" + sortOrder + ", deleteCursor=" + deleteCursor
                + ", writeCursor=" + writeCursor + ", afterBlockInstalled=" + afterBlockInstalled + ", setupFinished="
                + setupFinished + ", ctxt=" + ctxt + ", rowNumber=" + rowNumber + ", aggExprs="
                + Arrays.toString(aggExprs) + ", groupBy=" + Arrays.toString(groupBy) + ", args=" + args
                + ", argsTupleItem=" + argsTupleItem + ", resultSchema=" + resultSchema + "]->" + super.toString();
    }

    /**
     * afterBlock is appended to block only when code is generated, so it follows everything added
     * to block up to then. The flag keeps a second createBlockStatement call from appending it
     * twice.
     */
    private void ensureAfterBlockInstalled() {
        if(afterBlockInstalled) {
            return;
        }
        block.add(afterBlock);
        afterBlockInstalled = true;
    }

    /**
     * Assumption is that all query cursor will return a block statements
     */
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // Checked only when assertions are enabled.
        assert setupFinished;
        ensureAfterBlockInstalled();
        return declBlock.createBlockStatement(opCtxt);
    }

    /**
     * @return the block containing the declarations and the try statement of the cursor.
     */
    public final CG.Block declBlock() {
        return declBlock;
    }

    /**
     * @return the block placed at the end of the cursor body.
     */
    public final CG.Block afterBlock() {
        return this.afterBlock;
    }

    /**
     * @return the block that will be executed on each row that matches.
     */
    public final CG.Block matchBlock() {
        return this.matchBlock;
    }

    /**
     * @return the block that will be executed on each row that does not match.
     */
    public final CG.Block noMatchBlock() {
        return this.noMatchBlock;
    }

    public final CG.Try tryStmt() {
        return this.tryStmt;
    }

    public final CG.Block finallyBlock() {
        return tryStmt.getFinallyBlock();
    }

    public void defineFields(GenerationContext genCtxt, int metaDataOperations) {
        // Field values are defined before the metadata, and both are read from the same rowValue()
        // expression.
        tc.defineFieldValues(tc.getPlannableTable(), rowValue(), genCtxt);
        defineMetaData(genCtxt, metaDataOperations, rowValue());
    }

    public void defineMetaData(GenerationContext genCtxt, int operations, CG.Expr dataClassInstance) {
        tc.defineMetaData(genCtxt, operations, dataClassInstance, ctxt.getMetaData());
    }

    public void defineFields(GenerationContext genCtxt, TupleItem ti) {
        // The tuple item must have the same schema as the table being iterated.
        assert ti.getSchema().equals(tc.getPlannableTable().getSchema());
        tc.defineFieldValues(ti, rowValue(), genCtxt);
    }

    /**
     * If this cursor has a limit, this is the limit.
     * @param limit
     */
    public final void setLimit(CExpr limit) {
        this.limit = limit;
    }

    /**
     * @return true if this is a delete cursor.
     */
    public boolean isDeleteCursor() {
        return deleteCursor;
    }

    /**
     * Sets this cursor to a delete cursor, which is also a write cursor.
     */
    public void setDeleteCursor() {
        // A delete cursor is always a write cursor as well.
        setWriteCursor();
        deleteCursor = true;
    }

    public boolean isWriteCursor() {
        return writeCursor;
    }

    public void setWriteCursor() {
        writeCursor = true;
    }

    public CounterGen getRowNumber() {
        return rowNumber;
    }

    public void addSorting(OrderDefinition order) {
        // Sorting may be added only once. A second call trips this assert when assertions are
        // enabled.
        assert sortOrder == null;
        sortOrder = order;
    }

    public abstract CG.Expr rowValue();

    public void setArgs(CMethodArguments methodArgs, TupleItem argsTupleItem) {
        this.args = methodArgs;
        this.argsTupleItem = argsTupleItem;
    }

    public void setAggregateCursor(AggregateExpr[] aggExprs, CExpr[] groupBy, Schema resultSchema) {
        // Rejected only when setDeleteCursor came first. setDeleteCursor itself does not look at
        // aggregates.
        if(isDeleteCursor()) {
            throw new UnsupportedOperationException("Cannot delete while aggregating");
        }
        this.aggExprs = aggExprs;
        this.groupBy = groupBy;
        this.resultSchema = resultSchema;
        // The field types of resultSchema must equal the aggregate types in order. For example,
        // two aggregates of long and double need a schema whose fields are long then double.
        assert Arrays.equals(CUtil.toCTypes(resultSchema),  CUtil.toCTypes(Arrays.asList(aggExprs)));
    }

    @Override
    public void refactor(RefactorContext ctxt) {
        // Refactoring inside declBlock sees this cursor as its parent. The pop must pair with the
        // push.
        ctxt.pushParent(this);
        declBlock.refactor(ctxt);
        ctxt.popParent(this);
    }

    @Override
    public void refactorStatement(RefactorContext context, CG.Type type, CG.Expr ins, boolean isStatic) {
        declBlock.refactorStatement(context, type, ins, isStatic);
    }

    @Override
    public Collection<CG.Stmt> getStatements() {
        return declBlock.getStatements();
    }

    @Override
    public void accept(CG.StatementContainerVisitor v) {
        // NB: We should handle the try's finalizer also.
        for(CG.Stmt st : declBlock.getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    @Override
    public void add(CG.Stmt stmt) {
        // Statements have to be added through matchBlock, noMatchBlock, afterBlock, declBlock or
        // finallyBlock instead.
        throw new UnsupportedOperationException("not supported yet for Querycursor");
    }

    @Override
    public void insertFirst(CG.Stmt stmt) {
        throw new UnsupportedOperationException("not supported yet for Querycursor");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("not supported yet for Querycursor");
    }

}
