/*
 * Read-side view of a query's type-check result: output schema and expressions, aggregate targets
 * and group-by, whether it deletes, and its no-match fallback bindings.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;

import java.util.List;

public interface ReadQueryTypecheckInfoInterface {
	public Schema getOutputSchema();

	public boolean isAggregate();
	public CExprList getOutputExprs();
	public List<TargetedExpr> getAggTargets();
	public CExprList getGroupByExprs();
    public boolean doDelete();
    public NamedSimpleExprBindings getFallbackValues();
}
