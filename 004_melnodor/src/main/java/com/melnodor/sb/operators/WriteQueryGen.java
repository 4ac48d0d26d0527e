/*
 * Generates a keyed write query. Setup collects the insert, update and fallback bindings and a key
 * row populator from the typecheck info, and appends the update metadata binding to the insert and
 * update bindings. genQuery then gets a primary key updater for the key and predicate, marks it as
 * a write cursor, fills in the insert, update and fallback cases, finishes its setup and adds it
 * to the context. Each filled case calls the outputs with the output expressions, and
 * setupGenQuery must run before genQuery.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.RowPopulator;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;

public class WriteQueryGen extends QueryGenerator {
    private final WriteQueryTypecheckInfo ti;
        
    private NamedSimpleExprBindings insertValues;
    private NamedSimpleExprBindings updateValues;
    private NamedSimpleExprBindings fallbackValues;
    private RowPopulator keyPop;
    
    private CExprList outputExpressions;

    public WriteQueryGen(WriteQueryTypecheckInfo ti) {
        this.ti = ti;
    }

    @Override
    protected void setupGenQuery(QueryCursor cursor) {
        outputExpressions = ti.getOutputExprs();
        insertValues = ti.getInsertValues();
        updateValues = ti.getUpdateValues();
        fallbackValues = ti.getFallbackValues();
        keyPop = tc.createRowPopulator(ti.getKeyExprs());
        
        // The same metadata binding object is added to both lists; a null list is skipped.
        NamedSimpleExprBinding metaData = QueryMetaData.getMetaDataForUpdate(tc, 1);
        if (insertValues != null)
            insertValues.add(metaData);
        if (updateValues != null)
            updateValues.add(metaData);
    }

    private void generateUpdateOrInsert(
        PrimaryKeyUpdater updater, GenerationContext env, PrimaryKeyUpdater.Case c, NamedSimpleExprBindings values)
    {
        // FOUND and UNCONDITIONAL fall through: they define the row and old-row fields and then
        // generate the update just as NOT_FOUND does, while NOT_FOUND defines no fields. Any other
        // case generates nothing.
        switch (c) {
            case UNCONDITIONAL:
            case FOUND:
                /* Set the row/oldrow values */
                updater.defineFields(env, 1);
                updater.defineFields(env, tc.getPlannableTable().getOldTupleItem());
            case NOT_FOUND:
                GenerationContext block = updater.genUpdate(env, c, tc.createRowPopulator(values));
                callOutputs(block, outputExpressions);
                break;
            default:
                break;
        }
    }
    
    private void populateUpdater(PrimaryKeyUpdater updater) {
        GenerationContext env = getInputEnv();
        // Insert is handled before update, with the same input environment for both.
        generateUpdateOrInsert(updater, env, ti.getOperation().getInsertCase(), insertValues);
        generateUpdateOrInsert(updater, env, ti.getOperation().getUpdateCase(), updateValues);

        // The cursor is unregistered for the fallback case even when no fallback block is
        // generated below.
        updater.genUnregisterCursor(ti.getOperation().getFallbackCase());
        
        // A fallback block is built only when there is at least one fallback expression.
        if (fallbackValues != null && fallbackValues.exprCount() > 0) {
            GenerationContext fallbackCtxt = env.push(updater.getBlockForCase(ti.getOperation().getFallbackCase()));
            // Metadata with the value 2 is defined from the updater's row value before the
            // fallback fields are set.
            updater.defineMetaData(fallbackCtxt, 2, updater.rowValue());
            setupFallback(fallbackCtxt, fallbackValues);
            callOutputs(fallbackCtxt, outputExpressions);
        }
    }
    
    @Override
    public final void genQuery(GenerationContext genCtxt, CExpr limit) {
        // Write queries take no limit; the message shows this generator's state.
        assert limit == null : this;
        PrimaryKeyUpdater updater = tc.getPrimaryKeyUpdater(
            getCursorContext(),
            keyPop,
            ti.getPredicate());
        // The updater is marked as a write cursor before its cases are populated, and finishSetup
        // runs only after all of them.
        updater.setWriteCursor();
        populateUpdater(updater);
        updater.finishSetup(getCursorContext());
        genCtxt.add(updater);
    }
    
    private void setupFallback(GenerationContext ctxt, NamedSimpleExprBindings fallback) {
        for (TargetedSimpleExpr expr: fallback.getExprs()) {
            LocatedString name = expr.getName();
            
            PlannableTable appTable = tc.getPlannableTable();
            // Each fallback name must be a field of the table's hidden schema.
            assert appTable.getHiddenSchema().hasField(name.getString());
            
            CValue v = expr.calculate(ctxt);
            // The value is computed once and defined on both the current and the old tuple, so
            // both hold the same fallback value.
            ctxt.defineField(appTable.getTupleHandle(), name, v);
            ctxt.defineField(appTable.getOldTupleItem().getTupleHandle(),
                             name, v);
        }
    }

    @Override
    public String toString() {
        return "WriteQueryGen [ti=" + ti + ", insertValues=" + insertValues + ", updateValues=" + updateValues
           + ", fallbackValues=" + fallbackValues + ", keyPop=" + keyPop + ", outputExpressions=" + outputExpressions
           + "]->" + super.toString();
    }
}
