/*
 * Represents a StreamSQL UPDATE of a table with a SET list and a WHERE clause, and turns them into
 * write-query typecheck info. getTypecheckInfo first asks the query planner for an update plan
 * over the WHERE clause and takes it as a primary-key equality plan. It then builds the update
 * bindings from the SET list in schema order and adds constants with the inherited helper. Finally
 * it packs the plan's key expressions, the targets, the bindings and the WHERE clause into a
 * WriteQueryTypecheckInfo.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

public class SSQLUpdateStatement extends SSQLTableModifyStatement {
    private final List<TargetedSimpleExpr> setList;
    private final CExpr where;
    
    public SSQLUpdateStatement(SSQLTable table, SSQLStream from, ExprContext returningCtxt, List<TargetedSimpleExpr> setList, CExpr where) {
        super( table, from, returningCtxt);
        this.setList = setList;
        this.where = where;
    }

    @Override
    protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        // The plan's key expressions are what the write query receives to locate rows, so the
        // WHERE clause must be plannable as a primary-key equality.
        QueryPlanner.PrimaryEqualityPlan p;
        try {
            p = (QueryPlanner.PrimaryEqualityPlan)QueryPlanner.plan(table.getTable(), this.where, OrderDefinition.NONE, 
                                                       QueryPlanner.Flag.UPDATE, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            assert(p.canUpdate());
        } catch (QueryPlanner.NoQueryPlanException e) {
            throw new TypecheckException(where, "No update plan available for where clause.", e);
        }

        // Bindings are built before constants are added, so addConstantsToExprs sees the
        // schema-ordered list from the set entries.
        NamedSimpleExprBindings update = SSQLUpdateSetList.getUpdateExpressions(table.getTable(), setList);
        update = addConstantsToExprs(table.getTable(), update);
        return new WriteQueryTypecheckInfo(WriteQueryTypecheckInfo.WriteOperation.SSQL_UPDATE, table.getTable(), p.getKeyExprs(), 
                                           target, null, update, null, where);
    }
    
    protected String getOpName() {
        return "update";
    }

}
