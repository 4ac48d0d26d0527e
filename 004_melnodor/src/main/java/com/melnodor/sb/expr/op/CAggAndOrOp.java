package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * The aggregates andall and orall: the logical AND (OR) of a bool over the window, with the
 * logic of the simple functions of the same names: andall is false if any value is false, else
 * null if any is null, else true (orall likewise with true). Over an empty window the result is
 * null.
 * <p>
 * The state is a list of three counts: values, null values, and deciding values (false for
 * andall, true for orall), so values can leave the window again.
 */
public abstract class CAggAndOrOp extends COp {

    private CAggAndOrOp() {
    }

    /** "_arg" decides the result (is false for andall, true for orall). */
    protected abstract String decides();

    /** The result when a value decides it. */
    protected abstract boolean decidedResult();

    public static final CAggAndOrOp AND = new CAggAndOrOp() {
        @Override
        protected String getFunctionName() {
            return "andall";
        }

        @Override
        protected String decides() {
            return "!_arg";
        }

        @Override
        protected boolean decidedResult() {
            return false;
        }
    };

    public static final CAggAndOrOp OR = new CAggAndOrOp() {
        @Override
        protected String getFunctionName() {
            return "orall";
        }

        @Override
        protected String decides() {
            return "_arg";
        }

        @Override
        protected boolean decidedResult() {
            return true;
        }
    };

    /** One argument, convertible to bool. */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1 || !Coercer.canCoerce(args[0].getType(), CType.BOOL)) {
            return Long.MAX_VALUE;
        }
        return args[0].getType().equals(CType.BOOL) ? 0L : 1L;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new Agg(loc, Coercer.coerce(args[0], CType.BOOL));
    }

    @NeedsSubTupleTransform(false)
    private class Agg extends CStandardAggregates.BasicAgg {

        Agg(Location loc, AggregateExpr arg) {
            super(CAggAndOrOp.this.getFunctionName(), loc, arg, CType.BOOL, false);
        }

        private String isNull() {
            return "(if isnull(_arg) then 1 else 0)";
        }

        private String isDeciding() {
            return Msg.format("(if isnull(_arg) then 0 else if {0} then 1 else 0)", decides());
        }

        @Override
        protected CValue getInitialStateImpl() {
            return CListType.forType(CType.INT).createNullValue();
        }

        @Override
        protected String getIncrExprImpl() {
            return Msg.format("if isnull(_state) then [1, {0}, {1}] "
                    + "else [_state[0] + 1, _state[1] + {0}, _state[2] + {1}]", isNull(), isDeciding());
        }

        @Override
        protected String getDecrExprImpl() {
            return Msg.format("if isnull(_state) || _state[0] == 0 "
                    + "then _throwunderflow(\"no state remained for {2}\") "
                    + "else [_state[0] - 1, _state[1] - {0}, _state[2] - {1}]", isNull(), isDeciding(),
                    getFunctionName());
        }

        @Override
        protected String getResultExprImpl() {
            boolean decided = decidedResult();
            return Msg.format("if isnull(_state) || _state[0] == 0 then null "
                    + "else if _state[2] > 0 then {0} else if _state[1] > 0 then null else {1}",
                    String.valueOf(decided), String.valueOf(!decided));
        }

        @Override
        protected String getAggStateExprImpl() {
            return Msg.format("[count(), count(if isnull(_arg) then true else null), "
                    + "count(if isnull(_arg) then null else if {0} then true else null)]", decides());
        }

        @Override
        protected String getMergeExprImpl() {
            return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 "
                    + "else [_state1[0] + _state2[0], _state1[1] + _state2[1], _state1[2] + _state2[2]]";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            return new Agg(getLocation(), getOnlyChild().createSubTupleExpr(field));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Agg(getLocation(), children.get(0));
        }
    }
}
