/*
 * Generates code for jsonpath(json, path): both arguments are coerced to strings and passed to
 * TupleJSONUtil.jsonPath at runtime inside a try statement. Any exception thrown by that call or
 * by converting its result is rethrown as an EvalException that wraps the caught exception. score
 * averages the coercion ratings of the two arguments.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Implements {@code jsonpath} functionality.
 * 
 */
public class JsonPath extends COp {

	@Override
	protected String getFunctionName() {
		return "jsonpath";
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {

			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				// The result variable is declared in the outer context so it stays visible after
				// the try statement.
				CVarDecl ret = new CVarDecl(getLocation(), CType.STRING, genCtxt);

				CValue jsonStr = Coercer.coerce(getChild(0), CType.STRING).calculate(genCtxt);
				
				CValue pathStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);

				// Both arguments are evaluated into genCtxt ahead of the try statement, so only
				// the jsonPath call and the conversion of its result run inside the try.
				CG.Expr jsonStrExpr = StrGen.toCG(jsonStr);
				CG.Expr pathStrExpr = StrGen.toCG(pathStr);

				CG.Try tryBlock = new CG.Try();
				CG.VarDecl jsonRes = new CG.VarDecl(String.class, null,
						new CG.StaticMethodCall(TupleJSONUtil.class, "jsonPath", jsonStrExpr, pathStrExpr));

				tryBlock.block.add(jsonRes);
				// The assignment is placed inside the try block, so a failing conversion is also
				// caught below.
				ret.assignFrom(tryBlock.block, CType.STRING.fromExternalExpression(genCtxt, jsonRes, EvalException.class));
				
				CG.Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, null);
				// Every Exception, not only EvalException, is turned into an EvalException
				// carrying the original as its cause.
				catchBlock.add(new CG.Throw(EvalException.class, catchBlock.getException()));
				
				// The try statement is added only after its body and catch clause are complete.
				genCtxt.add(tryBlock);
				return ret;
			}

			@Override
			public boolean isPurelyFunctional() {
				return true;
			}

		};
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Fewer than two arguments makes the function inapplicable; arguments beyond the second
		// are not examined.
		if (args.length < 2) {
			return Long.MAX_VALUE;
		}
		// Integer division truncates: ratings 1 and 2 give 1, and ratings 0 and 4 give 2.
		return (Coercer.rateCoercion(args[1].getType(), CType.STRING) + Coercer.rateCoercion(args[0].getType(), CType.STRING)) / 2;
	}

}
