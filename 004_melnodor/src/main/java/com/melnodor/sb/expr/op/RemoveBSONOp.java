/*
 * Defines the "removebson" expression function: generated code collects arguments two to n (INT or
 * STRING keys) into a new HashSet, then calls BSONUtil.remove with the first argument, a blob, and
 * that set. It yields a blob. score admits a blob followed by any number of INT or STRING
 * arguments, including none.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;
import java.util.HashSet;

public class RemoveBSONOp extends COp {
	protected @Override String getFunctionName() { return "removebson"; } //$NON-NLS-1$

	public @Override AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.BLOB, args) {
			protected @Override CValue calculateImpl(GenerationContext genCtxt) {
				// Declares a fresh HashSet variable in the generated code; it is added to the
				// context before the loop so that the add calls can refer to it.
				CG.VarDecl set = new CG.VarDecl(HashSet.class, null, new CG.New(HashSet.class));
				genCtxt.add(set);
				for (int i = 1; i < getChildCount(); i++) {
					// Keys are computed and added in argument order; duplicate keys collapse in
					// the set, and with only the blob argument the set stays empty.
					genCtxt.add(set.call("add", getChild(i).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class)));
				}
				return CType.BLOB.fromExternalExpression(genCtxt,
						new CG.StaticMethodCall(BSONUtil.class, "remove",
								getChild(0).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
								set));

			}

			// Declared pure, since the output depends only on the blob and the keys.
			public @Override boolean isPurelyFunctional() { return true; }
		};
	}

	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if (args.length < 1) return Long.MAX_VALUE;
		if (args[0].getType().getDataType() != DataType.BLOB) return Long.MAX_VALUE;
		for (int i = 1; i < args.length; i++) {
			// Each key must be INT or STRING; any other type rejects the whole candidate with
			// Long.MAX_VALUE.
			if (!EnumSet.of(DataType.INT, DataType.STRING).contains(args[i].getType().getDataType()))
					return Long.MAX_VALUE;
		}
		return 0;
	}
}
