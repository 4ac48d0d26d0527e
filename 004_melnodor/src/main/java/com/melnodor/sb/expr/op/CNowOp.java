/*
 * Implements the argument-less now function returning a TIMESTAMP, choosing among system clock,
 * thread clock and time service according to the now-implementation setting. instantiate builds a
 * typed expression for the setting held by the typecheck environment, while generateNow builds a
 * bare code expression for a setting passed in by the caller.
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

public class CNowOp extends COp {
  @Override
  protected String getFunctionName() {
    return "now";
  }

  public static final NowImplementation IMPL_DEFAULT = NowImplementation.IMPL_TIME_SERVICE;

  @Override
  public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
    // score already rates any argument list as Long.MAX_VALUE; this check reports an error if
    // instantiate is reached with arguments anyway.
    if (args != null && args.length > 0) {
      throw new ExprException(loc, Msg.format("'now' function does not accept any arguments"));
    }

    NowImplementation nowImpl = ctxt.getTypecheckEnv().getNowImpl();
    switch (nowImpl) {
      case IMPL_SYSTEM:
        // The system and thread variants call static TimestampOps methods and are marked IMPURE
        // because the returned time changes between calls.
        return new MethodCallOp(getFunctionName(), loc, TimestampOps.class, "Timestamp_now_system", CType.TIMESTAMP,
            COpTable.Purity.IMPURE, args);
      case IMPL_THREAD:
        return new MethodCallOp(getFunctionName(), loc, TimestampOps.class, "Timestamp_now_thread", CType.TIMESTAMP,
            COpTable.Purity.IMPURE, args);
      case IMPL_TIME_SERVICE:
        // Calls the generated module's time-service method, and reports itself as neither
        // cacheable nor purely functional, as the time it returns changes between calls.
        return new CopBasedCExpr(loc, ctxt, CType.TIMESTAMP) {
          @Override
          public CValue calculateImpl(GenerationContext block) {
            return new CVarDecl(getLocation(), getType(), null, block, new CG.MethodCall(block.getModule(),
                "getTimeServiceTargetTimeAsTimestamp"));
          }

          @Override
          public boolean isCacheable() {
            return false;
          }

          @Override
          public boolean isPurelyFunctional() {
            return false;
          }
        };
      default:
        throw new ExprException(loc, Msg.format("Unrecognized value for now-implementation: {0}", nowImpl));
    }
  }

  public static CValue generateNow(NowImplementation nowImpl) {
    CG.Expr nowExpr;
    switch (nowImpl) {
      case IMPL_SYSTEM:
        nowExpr = new CG.StaticMethodCall(TimestampOps.class, "Timestamp_now_system");
        break;
      case IMPL_THREAD:
        nowExpr = new CG.StaticMethodCall(TimestampOps.class, "Timestamp_now_thread");
        break;
      case IMPL_TIME_SERVICE:
        // Unlike instantiate, the time-service case here calls the Long-returning method on the
        // current object.
        nowExpr = new CG.MethodCall(new CG.This(), "getTimeServiceTargetTimeAsTimestampLong");
        break;
      default:
        throw new RuntimeException(Msg.format("Unrecognized value for now-implementation: {0}", nowImpl));
    }
    return CValue.simple(CType.TIMESTAMP, nowExpr);
  }

  @Override
  public long score(TypedExpr[] args, boolean canCoerceAll) {
    return args.length == 0 ? 0 : Long.MAX_VALUE;
  }
}
