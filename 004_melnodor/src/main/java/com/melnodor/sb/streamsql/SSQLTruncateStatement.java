/*
 * Supplies the typecheck info for a truncate table-modify statement and names the operation
 * "truncate".
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;

import java.util.List;

public class SSQLTruncateStatement extends SSQLTableModifyStatement {
	public SSQLTruncateStatement(SSQLTable table, SSQLStream s, ExprContext ctxt) {
		super(table, s, ctxt);
	}
	
	
	@Override
	protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
		// The plain statement form passes null, which gives no input schemas and no expression
		// list. The expression form passes the target list's schema as the single input schema,
		// with the targets as expressions.
		if (target == null) {
			return new TruncateQueryTypecheckInfo(new Schema[0], table.getTable(), null);
		} else {
			return new TruncateQueryTypecheckInfo(
					new Schema[] {ExprUtil.schemaFor(target, false)}, 
					table.getTable(),
					new CExprList(target));
		}
	}

	protected String getOpName() {
		return "truncate";
	}
}
