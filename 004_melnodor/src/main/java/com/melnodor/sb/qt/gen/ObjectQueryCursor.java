/*
 * Generates the code that runs a query over a table by building a chain of runtime cursors and
 * iterating it. finishSetup first builds and registers the chain: a base cursor, then optional
 * predicate, read filter, sort, limit, delete and aggregate wrappers around it, plus the
 * synchronized and materializable wrappers. It next emits a loop that reads one row ahead, runs
 * the match block per row and runs the no-match block if no row was seen. Last, it emits
 * unregistration into the finally block. setAggregateCursor swaps the row type and variable to the
 * aggregate result schema.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.runtime.DeleteCursor;
import com.melnodor.sb.qt.runtime.DeleteNotificationCursor;
import com.melnodor.sb.qt.runtime.LimitCursor;
import com.melnodor.sb.qt.runtime.MaterializableCursor;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedCursor;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.exceptions.EvalException;

public final class ObjectQueryCursor extends QueryCursor
{
    private final TableCursorGen baseCursorGen;
    private final CExpr predicate;

    /**
     * Not final, because setAggregateCursor replaces both the type and the variable. That only
     * takes effect if it runs before finishSetup, which emits rowVar.
     */
    private CG.Type resultType;
    private CG.VarDecl rowVar;

    public ObjectQueryCursor(TableConsumerGen tc, CursorContext ctxt, TableCursorGen baseCursor,
        CExpr predicate)
    {
        super(tc, ctxt);
        this.baseCursorGen = baseCursor;
        this.predicate = predicate;
        this.resultType = tc.getRowType();
        this.rowVar = resultType.VarDecl("value");
    }

    @Override
    public final void finishSetup(CursorContext ctxt)
    {
        CG.Expr cursorDecl = genCursorChain(ctxt);
        genCursorLoop(cursorDecl, ctxt);
        // The cursor variable starts as null in the declaration block, so the not-null guard in
        // genCloseCursor skips unregistering when the cursor was never assigned.
        genCloseCursor(finallyBlock(), cursorDecl);
        super.finishSetup(ctxt);
    }

    @Override
	public String toString()
	{
		return "ObjectQueryCursor [baseCursorGen=" + baseCursorGen+ ", predicate=" + predicate
				+ ", resultType=" + resultType + ", rowVar=" + rowVar+ "]->" + super.toString();
	}

	private void genCloseCursor(CG.StmtContainer block, CG.Expr cursorDecl)
    {
        CG.If cursorNotNull = new CG.If();
        CG.Block notNullBlock = cursorNotNull.addCondition(cursorDecl.isNotNull());
        // The isDeleteCursor flag is passed so that unregistration matches the kind used by
        // callRegisterCursor in genCursorChain.
        notNullBlock.add(tc.callUnregisterCursor(isDeleteCursor(), cursorDecl));
        block.add(cursorNotNull);
    }

    private void maybeReadFilter(CursorContext ctxt, GenerationContext genCtxt, CG.VarDecl cursorDecl)
    {
        PlannableTable pt = tc.getPlannableTable();
        String readFilter = pt.getReadFilter();
        if(readFilter == null || isDeleteCursor())
            // No read filter, or a delete cursor, which is never filtered
            return;
        // The read filter is parsed while generating code, so a bad filter fails generation
        // instead of a query run.
        CExpr rfExpr = parseReadFilter(pt, readFilter);
        PredicateCursorGen pcg = new PredicateCursorGen(tc, ctxt, rfExpr);
        pcg.wrapCursor(ctxt, genCtxt, cursorDecl);
    }

    private static CExpr parseReadFilter(PlannableTable pt, String readFilter)
    {
        try
        {
            // The filter may refer to the window's fields, to the variable firstTime (the window's
            // first-time field) and to __time.
            ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            // Prep the expression context for the materialized window
            AppMaterializedWindow win = (AppMaterializedWindow) pt.getDelegateAppQueryTable().getOriginalItem();
            QueryMetaData.addFieldReferences(win, ctxt, 4);
            ctxt.addVariable("firstTime", 
                win.getFirstTimeField().selectThis());
            ctxt.addFieldReferences("__time", AppMaterializedWindow.NOW_TUPLE_ITEM);
            return ctxt.parse(readFilter, "internal error while parsing materialized window time filter");
        } catch(ExprException e)
        {
            throw new RuntimeException("Failed to parse read filter at generation time", e);
        }
    }

    private static void addRefreshRow(CG.StmtContainer block, CG.Expr cursorDecl, CursorContext ctxt, CG.Expr row)
    {
        // Emits a refresh only for DTM tables, and only for a non-null row, so the null that marks
        // the end of the cursor is never refreshed.
        if (ctxt.isDTMTable())
        {
            CG.If ifNotNull = new CG.If();
            ifNotNull.addCondition(CG.Op.NOT(row.isNull()))
                .add(ctxt.getRefreshRowStmt(cursorDecl, row));
            block.add(ifNotNull);
        }
    }

    /**
     * Reads one row ahead. For rows A and B: rowVar=A; first pass nextRow=B, match A, rowVar=B;
     * second pass nextRow=null, close the cursor, match B, rowVar=null; then exit. The cursor is
     * therefore closed as soon as exhaustion is seen, before the last row is matched. noResults
     * stays true only when the first next() returns null.
     */
    private void genCursorLoop(CG.Expr cursorDecl, CursorContext curCtxt)
    {
        // Resets the row number before the first row is read, so numbering starts fresh each time
        // this block runs.
        getRowNumber().reset(block, curCtxt);
        block.add(rowVar.assign(cursorDecl.call("next").cast(resultType)));
        addRefreshRow(block, cursorDecl, ctxt, rowVar);

        CG.VarDecl noResults = new CG.VarDecl(boolean.class, "noResults", CG.literal(true));
        block.add(noResults);

        // while(rowVar != null)
        CG.While w = new CG.While(rowVar.ref().isNotNull());
        block.add(w);
        CG.VarDecl nextRow = rowVar.getType().VarDecl("nextRow").addTo(w);
        // Populate nextRow
        w.add(nextRow.assign(cursorDecl.call("next").cast(resultType)));
        CG.If ifDone = new CG.If().addTo(w);
        genCloseCursor(ifDone.addCondition(nextRow.isNull()), cursorDecl);

        // process rowVar (the previous row)
        w.add(matchBlock());

        // Any processed row clears noResults, so the no-match block after the loop is skipped.
        w.add(noResults.assign(CG.literal(false)));
        if (isDeleteCursor())
        {
            // For delete cursors, the previous row is returned to the pool after its match block
            // has run and before rowVar is overwritten.
            tc.returnRowToPool(w, rowVar);
        }
        addRefreshRow(w, cursorDecl, ctxt, nextRow);
        w.add(rowVar.assign(nextRow));
        // Added to block rather than to w, so the check runs once after the loop ends.
        CG.If ifNoMatch = new CG.If().addTo(block);

        ifNoMatch.addCondition(noResults.ref()).add(noMatchBlock());
        AppGenUtil.debugMessage(noMatchBlock(), "No matches");
    }

    /**
     * Builds the cursor chain. Each wrapCursor step wraps whatever the cursor variable currently
     * holds, so the order of these steps is the order in which rows pass through the layers. It
     * returns the cursor variable, which has been registered by the time the method returns.
     */
    private CG.VarDecl genCursorChain(CursorContext ctxt)
    {
        CG.VarDecl cursor = new CG.VarDecl(RuntimeCursor.class, "cursor", CG.Null);
        // Declared first and initialised to null in the declaration block so the finally-block
        // close code can see it and test it for null.
        declBlock().insertFirst(cursor);
        block.add(cursor.assign(baseCursorGen.newInstance(block)));
        block.add(rowVar);
        // Binds the table's containing module in a context pushed on block, which predicate,
        // filter and limit code is generated into.
        GenerationContext genCtxt = ctxt.getEnvironment().push(block);
        genCtxt.setModule(tc.getRuntimeTable().call("getContainingModule"));
        
        // Arguments and metadata are defined before any expression is generated, so predicate,
        // read filter and limit code can refer to them.
        maybeDefineArgs(genCtxt);
        defineMetaData(genCtxt, 4, rowValue());
        baseCursorGen.callSetupMethod(genCtxt, cursor);
        ChainingCursorGen.wrapCursor(SynchronizedCursor.class, genCtxt, cursor);
        if(predicate != null)
        {
            PredicateCursorGen pcg = new PredicateCursorGen(tc, ctxt, predicate);
            pcg.wrapCursor(ctxt, genCtxt, cursor);
        }

        maybeReadFilter(ctxt, genCtxt, cursor);

        if(sortOrder != null)
        {
            SortCursorGen scg = new SortCursorGen(tc, ctxt, sortOrder);
            scg.wrapCursor(ctxt, genCtxt, cursor);
        }

        if(limit != null)
        {
            GenerationContext limitCtxt = genCtxt;
            // The limit is evaluated in the generated code, and a null value throws EvalException
            // there at run time.
            CValue limitv = limit.calculate(limitCtxt);
            CG.If ifNull = new CG.If();
            limitCtxt.add(ifNull);
            ifNull.addCondition(limitv.nullExpr()).
                    add(new CG.Throw(EvalException.class,
                        CG.literal("Null value for limit expression")));
            // Only INT limits are expected; CType.INT.value extracts the int passed to
            // LimitCursor.
            assert limit.getType().equals(CType.INT);
            ChainingCursorGen.wrapCursor(LimitCursor.class, block,
                cursor, CType.INT.value(limitv));
        }

        if(isDeleteCursor())
        {
            // A delete query never aggregates, so the delete and aggregate wrappers never both
            // apply.
            assert aggExprs == null;
            ChainingCursorGen.wrapCursor(DeleteCursor.class, genCtxt, cursor);
        }

        if(aggExprs != null)
        {
            AggregateCursorGen acg = new AggregateCursorGen(tc, ctxt, aggExprs, groupBy, resultSchema, args, argsTupleItem);
            acg.wrapCursor(ctxt, genCtxt, cursor);
        }

        ChainingCursorGen.wrapCursor(MaterializableCursor.class, block, cursor);

        if(isDeleteCursor())
        {
            ChainingCursorGen.wrapCursor(DeleteNotificationCursor.class, 
                genCtxt, cursor, tc.getRuntimeTable());
        }

        // Registration is the last step, so the registered cursor is the fully wrapped one, which
        // is also the one genCloseCursor unregisters.
        block.add(tc.callRegisterCursor(isDeleteCursor(), cursor));

        return cursor;
    }

    /**
     * Binds each field of the argument tuple to the argument value at the same position. The
     * values array must have at least as many entries as the tuple schema has fields.
     */
    private void maybeDefineArgs(GenerationContext genCtxt)
    {
        if(args != null)
        {
            CValue[] vals = args.getCValues();
            int i = 0;
            for(Schema.Field f : argsTupleItem.getSchema())
            {
                genCtxt.defineField(argsTupleItem.getTupleHandle(), f.getName(), vals[i]);
                i++;
            }
        }
    }

    @Override
    public CG.Expr rowValue()
    {
        return rowVar.ref();
    }

    @Override
    public void setAggregateCursor(AggregateExpr[] aggExprs, CExpr[] groupBy,
        Schema resultSchema)
    {
        super.setAggregateCursor(aggExprs, groupBy, resultSchema);
        // After aggregation, rows are instances of the result schema's data class, so the row
        // variable is recreated with that type.
        this.resultType = DataClassCache.createSharedDataClass(resultSchema).getType();
        this.rowVar = resultType.VarDecl("value");
    }

    @Override
    public void refactorStatement(RefactorContext context, CG.Type type, CG.Expr ins, boolean isStatic)
    {}
}
