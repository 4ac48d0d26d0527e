/*
 * Typecheck information for a query operator that truncates its table. It keeps the output
 * expressions and rewrites them when tuple handles change. It renders the operator as TRUNCATE on
 * the table, then an indented USING line for input 0's stream, then what printReturning adds, and
 * hands code generation to TruncateQueryGen.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.TruncateQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;

import java.util.Arrays;
import java.util.Map;

public class TruncateQueryTypecheckInfo extends QueryTypecheckInfo {

    private CExprList outputExprs;

    public TruncateQueryTypecheckInfo(Schema[] outputSchema, AppQueryTable qt,
            CExprList outputExprs) {
        super(outputSchema, qt);
        this.outputExprs = outputExprs;
    }

    /**
     * Rewrites references from one tuple handle to another in the output expressions.
     */
    @Override
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap)
            throws ExprException {
        // The base class rewrites its state first; the rewritten list is then stored back, so
        // getOutputExprs returns expressions that use the new handle.
        super.rewriteThis(from, to, fieldNameMap);
        outputExprs = outputExprs.rewrite(from, to, fieldNameMap);
    }

    @Override
    public CExprList getOutputExprs() {
        return outputExprs;
    }

    @Override
    public void printStreamSQLImpl(SQLRep rep, Operator op)
            throws NoSQLRepException {
        // Has the base class warn if old, new or current qualifiers are used.
        warnIfVerbotenQualifiers(rep, Arrays.asList(new String[] {"old", "new", "current"}));
        rep.print("TRUNCATE ").printTableName(qt).println();
        rep.increaseIndent();
        // For table t and stream s this prints TRUNCATE t, then an indented USING s.
        rep.print("USING ").printStreamName(op.getInput(0).getStream()).println();
        printReturning(rep, op);
        rep.decreaseIndent();
    }

    @Override
    public QueryPlan getPlan() {
        // Returns null, so callers must handle a missing plan.
        return null;
    }

    @Override
    public OpGenerator createGenerator() {
        return new TruncateQueryGen(this);
    }

    @Override
    public String getExplanation() {
        return "table truncation";
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }
}
