/*
 * Generates a truncate query: setup fetches the output expressions, then generation adds a
 * statement clearing the query scope, defines metadata and calls the outputs with those
 * expressions.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;

public class TruncateQueryGen extends QueryGenerator {
    private final TruncateQueryTypecheckInfo ti;
    private CExprList output;

    public TruncateQueryGen(TruncateQueryTypecheckInfo ti) {
        this.ti = ti;
    }
    
    @Override
    protected void setupGenQuery(QueryCursor cursor) {
        output = ti.getOutputExprs();
    }
    
    @Override
    protected void genQuery(GenerationContext genCtxt, CExpr limit) {
        // No limit applies, and setupGenQuery must have run first so that output is set.
        assert limit == null;
        genCtxt.add(tc.clear(ti.getQueryScope()));
        QueryMetaData.defineMetaData(genCtxt, 2, null, tc, metaData);
        callOutputs(genCtxt, output);
    }
}
