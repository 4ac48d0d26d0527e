/*
 * Builds the random_tuple expression: it takes exactly one tuple-typed argument and produces a
 * value of that same tuple type. The generated code creates a tuple from the schema literal and
 * passes it, with the literal 20, to TupleUtil.randomTuple. A StreamBaseException from that call
 * is promoted to EvalException, and the filled tuple is converted into the expression's value.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class CRandomTupleOp extends COp {
    @Override
    protected String getFunctionName() {
        return "random_tuple";
    }

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Score 1 for any single tuple-typed argument, whatever its schema; any other call is
        // rejected.
        if (args.length == 1 && (args[0].getType() instanceof CTupleType )){
            return 1;
        }
        return Long.MAX_VALUE;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt,
			AggregateExpr[] args) throws ExprException {
		// Rechecked here because instantiate can also be reached directly, for example through
		// copyWithDifferentChildren, without scoring first.
		if (args == null  ||  args.length != 1  ||  !(args[0].getType() instanceof CTupleType)){
			throw new ExprException(loc, Msg.format("usage: {0}(<tuple>)", getFunctionName()));
		}
        // The argument supplies only the result type and is kept as a child; calculateImpl never
        // reads its value.
        return new CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
        		CTupleType tupleType = (CTupleType)getType();
                Schema schema = tupleType.getSchema();
        		CG.VarDecl tupleDecl = new CG.VarDecl(Tuple.class, null,
        		        CG.literal(schema).call("createTuple"));
        		genCtxt.add(tupleDecl);
        		CG.Try wrappingTry = new CG.Try();
        		genCtxt.add(wrappingTry);
				wrappingTry.block.add(new CG.StaticMethodCall(
						TupleUtil.class,
						"randomTuple",
						tupleDecl,
						CG.literal(20)));		
        		// Wraps the randomTuple call so that a StreamBaseException it throws surfaces as
        		// EvalException.
        		wrappingTry.promoteException(StreamBaseException.class, EvalException.class);
        		return tupleType.fromExternalExpression(genCtxt, tupleDecl, EvalException.class);
            }
            @Override
            public boolean isPurelyFunctional() {
                return false;
            }
            @Override
            public boolean isStaticallyEvaluatable() {
                return true;
            }
    	};
	}

}
