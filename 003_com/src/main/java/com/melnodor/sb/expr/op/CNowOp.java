/*
 * Builds the expression for the zero-argument `now` function, picking how the current timestamp is
 * read from the now-implementation setting in the typecheck environment. `instantiate` returns a
 * static method-call expression for the system and thread variants. For the time-service variant
 * it returns an expression whose generated code asks the module for the time service's target
 * time. `generateNow` emits the matching code fragment directly from a given implementation,
 * without an expression context. `score` accepts only an empty argument list.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class CNowOp
    extends COp
{
    protected String getFunctionName()
    {
        return "now";
    }

    public static final NowImplementation IMPL_DEFAULT = NowImplementation.IMPL_TIME_SERVICE;

    public CExpr instantiate
        (Location                    loc,
         ExprContext                 ctxt,
         AggregateExpr                []args)
        throws ExprException
    {
        // Both a null and an empty array are accepted. `score` already rejects non-empty lists
        // through the table, so this check only guards callers that instantiate without scoring
        // first.
        if (args != null && args.length > 0) { throw new ExprException(loc, Msg.format("'now' function does not accept any arguments")); }

        // The setting is read when the expression is instantiated, so the same call can compile
        // differently under different typecheck environments.
        NowImplementation nowImpl = ctxt.getTypecheckEnv().getNowImpl();
        switch (nowImpl) {
        case IMPL_SYSTEM:
            // Marked impure because each evaluation may return a different timestamp.
            return new MethodCallOp
                (getFunctionName(),
                 loc,
                 TimestampOps.class,
                 "Timestamp_now_system",
                 CType.TIMESTAMP,
                 COpTable.Purity.IMPURE,
                 args);

        case IMPL_THREAD:
            return new MethodCallOp
                (getFunctionName(),
                 loc,
                 TimestampOps.class,
                 "Timestamp_now_thread",
                 CType.TIMESTAMP,
                 COpTable.Purity.IMPURE,
                 args);

        case IMPL_TIME_SERVICE:
            // No children are passed, so `copyWithDifferentChildren` re-instantiates through this
            // op with an empty list and the same context, which picks the variant again.
            return new CopBasedCExpr
                (loc,
                 ctxt,
                 CType.TIMESTAMP)
            {
                // Both flags are false because the value changes between evaluations.
                @Override
                public boolean isPurelyFunctional() { return false; }
                @Override
                public boolean isCacheable() { return false; }

                @Override
                public CValue calculateImpl(GenerationContext block)
                {
                    // The declared variable has a null name and is initialised from a call on the
                    // generating block's module.
                    return new CVarDecl
                        (getLocation(),
                         getType(),
                         null,
                         block,
                         new CG.MethodCall(block.getModule(), "getTimeServiceTargetTimeAsTimestamp"));
                }
            };

        default:
            // Reached only for a `NowImplementation` constant other than the three handled above.
            throw new ExprException(loc, Msg.format("Unrecognized value for now-implementation: {0}", nowImpl));
        }
    }

    /**
     * Returns raw code wrapped as a simple TIMESTAMP value. The time-service branch calls a method
     * on `this` of the generated class ending in `Long`, unlike the module method used by
     * `instantiate`.
     */
    public static CValue generateNow(NowImplementation nowImpl)
    {
        CG.Expr e;
        switch (nowImpl)
        {
        case IMPL_SYSTEM:
            e = new CG.StaticMethodCall(TimestampOps.class, "Timestamp_now_system");
            break;

        case IMPL_THREAD:
            e = new CG.StaticMethodCall(TimestampOps.class, "Timestamp_now_thread");
            break;

        case IMPL_TIME_SERVICE:
            e = new CG.MethodCall(new CG.This(), "getTimeServiceTargetTimeAsTimestampLong");
            break;

        default:
            // No location is available here, so an unchecked exception is used instead of
            // `ExprException`.
            throw new RuntimeException(Msg.format("Unrecognized value for now-implementation: {0}", nowImpl));
        }

        return CValue.simple(CType.TIMESTAMP, e);
    }

    public long score
        (TypedExpr                    []args,
         boolean                         canCoerceAll)
    {
        // Long.MAX_VALUE makes `findOp` skip this op for any non-empty argument list.
        return args.length == 0 ? 0 : Long.MAX_VALUE;
    }
}
