/*
 * Represents a DELETE on a table with optional where, order and limit clauses. getTypecheckInfo
 * packs these, together with the table and any returning target, into an SSQLQueryTypecheckInfo
 * labelled "delete".
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.SSQLQueryTypecheckInfo;

import java.util.List;

public class SSQLDeleteStatement extends SSQLTableModifyStatement {
    private final CExpr where;
    private final CExpr limit;
    private final OrderDefinition order;

    public SSQLDeleteStatement(SSQLTable table, SSQLStream stream,
            ExprContext returningCtxt, CExpr where,
            OrderDefinition order, CExpr limit)
                    throws SSQLException {
        super(table, stream, returningCtxt);
        this.where = where;
        this.order = order;
        this.limit = limit;
    }

    @Override
    protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        // With no returning target, the output list is null.
        CExprList output = target == null ? null
                : new CExprList(target);
        final SSQLQueryTypecheckInfo ret = new SSQLQueryTypecheckInfo(null, "delete",
                table, output, where, order);
        // The limit is applied separately after construction and may be null.
        ret.setLimit(limit);
        return ret;
    }

    protected String getOpName() {
        return "delete";
    }
}
