/*
 * Provides expression functions that drive the module's time service from generated code.
 * AdvanceBy and AdvanceTo share calculateImpl, which evaluates the single argument and calls the
 * subclass's setter inside a try block on the service from getTimeService. It yields true on
 * success, or false after logging if the call throws. GetTargetTime reads the service's target
 * time as a TIMESTAMP and leaves null if the read throws.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class TimeControllingFunctions extends AbstractAggregateExprs.CFunction {
    private final String name;

    /**
     * Private, so only the nested classes can extend it; the given name is what getFunctionName
     * returns.
     */
    private TimeControllingFunctions(Location loc, AggregateExpr msecs, String name) {
        super(loc, CType.BOOL, msecs);
        this.name = name;
    }

    @Override
    public final String getFunctionName() {
        return this.name;
    }

    /**
     * Builds the statement that applies the argument to the time service; arg is the
     * already-evaluated external form of the child.
     */
    protected abstract CG.Stmt callTimeSetterMethod(CG.Expr timeService, CG.Expr arg);

    @Override
    protected final CValue calculateImpl(GenerationContext block) {

        // The argument is evaluated before the try, so the catch covers only the service call and
        // the assignment of true.
        final CG.Expr msecsExpr = this.getOnlyChild().calculate(block).toExternalExpression(block);

        final CVarDecl ret = new CVarDecl(CType.BOOL, block);

        // enclose in try/catch so that a failure of the time service yields false
        GenerationContext ctxt = block.startTry();
        {
            final CG.Expr timeService = new CG.MethodCall(block.getModule(), "getTimeService");

            ctxt.add(callTimeSetterMethod(timeService, msecsExpr));
            ret.assignFrom(ctxt, CType.BOOL, CG.BOOL_TRUE);
        }
        final CG.VarDecl exception = new CG.VarDecl(Exception.class);
        ctxt = ctxt.addCatch(exception);
        {
            ctxt.add(CG.msgWarn(CG.literal("Error advancing time with current time service")));
            ctxt.add(CG.msgDebug(exception));
            // Any Exception from the service produces a warning and a debug message carrying the
            // exception, and gives a false result instead of propagating.
            ret.assignFrom(ctxt, CType.BOOL, CG.BOOL_FALSE);
        }
        ctxt = ctxt.endTry();

        return ret;
    }

    public static class AdvanceBy extends TimeControllingFunctions {

        public static final String FUNCTION_NAME = "advanceTimeBy";

        public AdvanceBy(Location loc, AggregateExpr msecs) {
            super(loc, msecs, FUNCTION_NAME);
        }

        @Override
        protected CG.Stmt callTimeSetterMethod(CG.Expr timeService, CG.Expr arg) {
            // The argument is passed with TimeUnit.MILLISECONDS, so it counts milliseconds.
            return timeService.call("advanceBy", arg,
                    new CG.StaticVarRef(TimeUnit.class, TimeUnit.MILLISECONDS.name()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new AdvanceBy(getLocation(), children.get(0));
        }

    }

    public static class AdvanceTo extends TimeControllingFunctions {

        public static final String FUNCTION_NAME = "advanceTimeTo";

        public AdvanceTo(Location loc, AggregateExpr timestamp) {
            super(loc, timestamp, FUNCTION_NAME);
        }

        @Override
        protected CG.Stmt callTimeSetterMethod(CG.Expr timeService, CG.Expr arg) {
            // The timestamp argument is converted with toMsecs before it is passed to advanceTo.
            return timeService.call("advanceTo", arg.call("toMsecs"));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new AdvanceTo(getLocation(), children.get(0));
        }

    }

    public static class GetTargetTime extends AbstractAggregateExprs.CFunction {

        public static final String FUNCTION_NAME = "getTargetTime";

        public GetTargetTime(Location loc) {
            super(loc, CType.TIMESTAMP);
        }

        @Override
        public String getFunctionName() {
            return FUNCTION_NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {

            // Starts as null, so the result stays null when reading the target time throws.
            final CVarDecl ret = new CVarDecl(CType.TIMESTAMP, CG.unique("ret"), genCtxt,
                    CValue.nullValue(CType.TIMESTAMP));

            GenerationContext ctxt = genCtxt.startTry();
            {
                // Wraps the value returned by getTargetTime into a Timestamp through
                // Timestamp.msecs with Timestamp.TIMESTAMP.
                ret.assignFrom(ctxt, CType.TIMESTAMP,
                        new CG.StaticMethodCall(Timestamp.class, "msecs", 
                                new CG.StaticVarRef(Timestamp.class, "TIMESTAMP"),
                                new CG.MethodCall(genCtxt.getModule(), "getTimeService").call("getTargetTime")));

            }
            final CG.VarDecl exception = new CG.VarDecl(Exception.class);
            ctxt = ctxt.addCatch(exception);
            {
                ctxt.add(CG.msgWarn(CG.literal("Error advancing time with current time service")));
                ctxt.add(CG.msgDebug(exception));
            }
            ctxt = ctxt.endTry();

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new GetTargetTime(getLocation());
        }

    }

}
