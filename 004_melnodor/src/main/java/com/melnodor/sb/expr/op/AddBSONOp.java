/*
 * Defines the "addbson" operator, which combines a blob with a second argument through
 * BSONUtil.add and yields a blob. The generated expression converts both arguments to their
 * external Java forms, calls BSONUtil.add on them and converts the result back to a blob value.
 * The score accepts only two arguments, where the first has data type BLOB and the second has a
 * type with no captures. Any other argument list is scored Long.MAX_VALUE.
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

public class AddBSONOp extends COp {

	@Override
	protected String getFunctionName() {
		return "addbson";
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		// The returned expression has type BLOB and is built from the given arguments.
		return new CopBasedCExpr(loc, ctxt, CType.BLOB, args){
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				// Both children are turned into external list elements, and conversion failures,
				// the call and the conversion back are all declared as EvalException.
				return CType.BLOB.fromJavaObject(genCtxt, 
						new CG.StaticMethodCall(
								BSONUtil.class, "add", 
								getChild(0).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
								getChild(1).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class)
								), 
						EvalException.class);
			}

			@Override
			public boolean isPurelyFunctional() {
				return true;
			}
		};
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if(args.length != 2) {
			return Long.MAX_VALUE;
		}
		if(args[0].getType().getDataType() != DataType.BLOB) {
			return Long.MAX_VALUE;
		}
		// The check runs on the complete data type of the second argument, so a capture anywhere
		// inside it rejects the match.
		if(SchemaUtil.hasCapture(args[1].getType().createCompleteDataType())) {
			return Long.MAX_VALUE;
		}
		return 0;
	}
}
