/*
 * Implements `random_tuple(t)`: it accepts one tuple-typed argument and produces a tuple of the
 * same type with generated contents. The argument fixes only the result type, and its value is
 * never read by the generated code. That code creates an empty tuple from the schema and fills it
 * through `TupleUtil.randomTuple` with the literal 20. A `StreamBaseException` is turned into an
 * `EvalException`, and the tuple is converted to the internal value.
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

public class CRandomTupleOp
    extends COp
{
    protected String getFunctionName()
    {
        return "random_tuple";
    }

    public long score
        (TypedExpr[] args,
         boolean                         canCoerceAll)
    {
        // A valid call scores 1 rather than 0, so a candidate scoring 0 for the same arguments
        // would be chosen over this op.
        if (args.length != 1 || !(args[0].getType() instanceof CTupleType)) return Long.MAX_VALUE;
        return 1;
    }

    public AggregateExpr instantiate
        (Location                        loc,
         final ExprContext                 ctxt,
         AggregateExpr[]                   args)
        throws ExprException
    {
        // Repeats the scoring check for callers that instantiate directly.
        if (args == null || args.length != 1 || !(args[0].getType() instanceof CTupleType)) {
            throw new ExprException(loc, Msg.format("usage: {0}(<tuple>)", getFunctionName()));
        }

        // The argument is kept as a child so `copyWithDifferentChildren` can re-instantiate with a
        // replacement.
        return new CopBasedCExpr
            (loc,
             ctxt,
             args[0].getType(),
             args)
        {
            @Override
            public boolean isPurelyFunctional() { return false; }

            @Override
            public boolean isStaticallyEvaluatable() { return true; }

            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                // The cast holds because the type was taken from the tuple-typed argument checked
                // in `instantiate`.
                CTupleType tupleType = (CTupleType)getType();
                Schema schema = tupleType.getSchema();
                // Declares a fresh tuple created from the schema literal, so each evaluation fills
                // a new object.
                CG.VarDecl tupleDecl = new CG.VarDecl(Tuple.class, null, CG.literal(schema).call("createTuple"));
                genCtxt.add(tupleDecl);


                // The try block is added to the context before its body is filled, so the fill
                // call sits inside it.
                CG.Try wrappingTry = new CG.Try();
                genCtxt.add(wrappingTry);
                wrappingTry.block.add(new CG.StaticMethodCall(TupleUtil.class, "randomTuple", tupleDecl, CG.literal(20)));
                wrappingTry.promoteException(StreamBaseException.class, EvalException.class);

                // Reads the filled tuple back as the expression's value. Conversion failures
                // surface as `EvalException`.
                return tupleType.fromExternalExpression(genCtxt, tupleDecl, EvalException.class);
            }
        };
    }
}
