/*
 * Defines the "shuffle" list function, which takes a list and an optional LONG second argument.
 * The expression's type is the list argument's own type. Its generated code yields null for a null
 * list and otherwise assigns a permuted copy built by CAnyListOp.genPermutedList.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class CShuffleListOp extends CFunctionOp {
	
	public static class CShuffleListExpr extends AbstractAggregateExprs.InstanceNamedCFunction {

		protected CShuffleListExpr(Location loc, CType type, AggregateExpr[] children) {
			super("shuffle", loc, type, children);
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			CListType lType = (CListType) getType();
			CValue list = getChild(0).calculate(genCtxt);
			CVarDecl res = new CVarDecl(getLocation(), lType, genCtxt);
			// Code emitted into nonNullCtxt runs only on the branch that genHandleNullCase leaves
			// for a non-null list, with res covering the null case.
			GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, list.nullExpr(), res);
			res.assignFrom(nonNullCtxt,
					CAnyListOp.genPermutedList(nonNullCtxt, list, (getChildCount() == 2) ? getChild(1) : null));
			return res;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new CShuffleListExpr(getLocation(), getType(), children.toArray(new AggregateExpr[0]));
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}

	}


	public CShuffleListOp() {
		super("shuffle");
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
			throws ExprException {
		return new CShuffleListExpr(loc, args[0].getType(), args);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Exact type checks: a list alone scores 0, a list plus a LONG scores 0, and any other
		// shape, including an INT second argument, is rejected.
		if (args.length == 1) {
			return args[0].getType().isList() ? 0 : Long.MAX_VALUE;
		} else if (args.length == 2) {
			return (args[0].getType().isList() && args[1].getType().equals(CType.LONG)) ? 0 : Long.MAX_VALUE;
		} else {
			return Long.MAX_VALUE;
		}
	}

}
