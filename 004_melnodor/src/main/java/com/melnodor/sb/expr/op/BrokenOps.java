/*
 * Supplies one expression function that makes generated code throw a RuntimeException carrying a
 * caller-given message, so the handling of run-time failures can be exercised.
 * ThrowRuntimeException matches a call with one argument that can become a string. Its instance
 * emits the coerced message into a throw statement. INSTANCES offers this single op to whatever
 * registers functions.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * Functions that fail on purpose, for testing how failures of generated code are handled; they
 * exist only when assertions of the benchmark properties are enabled.
 */
public class BrokenOps {

    /** __throw_runtime_exception(message): throws a RuntimeException, as a bug in generated code would. */
    private static class ThrowRuntimeException extends COp {
        @Override
        protected String getFunctionName() {
            return "__throw_runtime_exception";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Exactly one argument is accepted, ranked by how costly its coercion to string is;
            // any other argument count gets Long.MAX_VALUE, which rejects the call.
            return args.length == 1 ? Coercer.rateCoercion(args[0].getType(), CType.STRING) : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new CopBasedCExpr(loc, ctxt, CType.INT, args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue message = Coercer.coerce(getChild(0), CType.STRING).calculate(genCtxt);
                    genCtxt.add(new CG.Throw(RuntimeException.class, StrGen.toCG(message)));
                    // The throw statement is added first; this int variable only gives the
                    // expression a value of its declared type.
                    return new CVarDecl(getLocation(), CType.INT, genCtxt);
                }

                @Override
                public boolean isPurelyFunctional() {
                    // Reported as not purely functional, since evaluating it has an effect.
                    return false;
                }
            };
        }
    }

    public static final List<COp> INSTANCES = Arrays.<COp>asList(new ThrowRuntimeException());

    private BrokenOps() {
    }
}
