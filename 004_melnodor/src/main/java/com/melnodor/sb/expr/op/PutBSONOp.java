/*
 * Defines the "putbson" expression function, which compiles to a call to BSONUtil.put on a blob, a
 * string and a third value and yields a blob. score accepts exactly three arguments: a blob, then
 * a string, then any type that holds no capture type. It returns 0 for a match and Long.MAX_VALUE
 * to reject.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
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

public class PutBSONOp extends COp {
	protected @Override String getFunctionName() { return "putbson"; } //$NON-NLS-1$

	public @Override AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.BLOB, args) {
			protected @Override CValue calculateImpl(GenerationContext genCtxt) {
				// Each child is computed in order, 0 to 2, and turned into its external form; the
				// runtime result of put is then wrapped back as a BLOB value.
				return CType.BLOB.fromExternalExpression(genCtxt,
						new CG.StaticMethodCall(BSONUtil.class, "put",
								getChild(0).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
								getChild(1).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
								getChild(2).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class)));
			}

			// Declared pure, since the output depends only on the three inputs.
			public @Override boolean isPurelyFunctional() { return true; }
		};
	}

	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if (args.length != 3) return Long.MAX_VALUE;
		if (args[0].getType().getDataType() != DataType.BLOB) return Long.MAX_VALUE;
		if (args[1].getType().getDataType() != DataType.STRING) return Long.MAX_VALUE;
		// A third argument of any type is accepted unless its full type holds a capture type
		// anywhere.
		if (SchemaUtil.hasCapture(args[2].getType().createCompleteDataType())) return Long.MAX_VALUE;
		return 0;
	}
}
