/*
 * Defines random-number operations as fixed singletons, each compiling to a static method call
 * whose callee class, method name, return type, argument scoring and argument coercion are
 * supplied by an anonymous subclass. instantiate always builds a MethodCallOp marked impure, not
 * purely functional and not statically evaluatable. The default score accepts only calls with no
 * arguments, giving them score 0, and the default return type is DOUBLE.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;

public abstract class CRandom extends COp {
	/**
	 * A zero-argument call to Math.random returning double.
	 */
	public static final COp RANDOM = new CRandom() {

        @Override
        Class getCalleeClass() {
            return Math.class;
        }

        @Override
        String getMethodName() {
            return "random";
        }

        @Override public String getFunctionName() {
    		return "random";
    	}
    };

	static final CType[] RANDOM_INT_EXPECTED = { CType.INT };

	/**
	 * Shares the name random with RANDOM; arity keeps their scores apart, since RANDOM accepts
	 * only zero arguments and this one accepts only one.
	 */
	public static final COp RANDOM_INT = new CRandom() {

        @Override
        protected CType getRetType() {
            return CType.INT;
        }

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			if (args.length == 1) {
				return CTypedOp.score(args, RANDOM_INT_EXPECTED, true);
			}
			return Long.MAX_VALUE;
		}

        @Override public String getFunctionName() {
    		return "random";
    	}
        Class getCalleeClass() {
            return EvalUtil.class;
        }
        @Override
        String getMethodName() {
            return "randomInt";
        }

        // Coerces the single argument to INT before it is passed to EvalUtil.randomInt.
        @Override
        AggregateExpr[] doCoerce(AggregateExpr[] args) {
            return CTypedOp.coerce(args, RANDOM_INT_EXPECTED);
        }
	};

    /**
     * A zero-argument call to EvalUtil.secureRandom returning double, using the default scoring.
     */
    public static final COp SECURE_RANDOM = new CRandom() {

        @Override public String getFunctionName() {
            return "securerandom";
        }

        @Override
        Class getCalleeClass() {
            return EvalUtil.class;
        }

        @Override
        String getMethodName() {
            return "secureRandom";
        }

    };

    static final CType[] GAUSSIAN_EXPECTED = { CType.DOUBLE, CType.DOUBLE };
    
    /**
     * Accepts exactly two arguments, coerced to DOUBLE before the EvalUtil.gaussianRandom call.
     */
    public static final COp GAUSSIAN_RANDOM = new CRandom() {

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
			if (args.length == 2) {
				return CTypedOp.score(args, GAUSSIAN_EXPECTED, true);
			}
			return Long.MAX_VALUE;
        }

        @Override public String getFunctionName() {
            return "gaussianrandom";
        }

        @Override
        Class getCalleeClass() {
            return EvalUtil.class;
        }

        @Override
        String getMethodName() {
            return "gaussianRandom";
        }
    
        @Override
        AggregateExpr[] doCoerce(AggregateExpr[] args) {
            return CTypedOp.coerce(args, GAUSSIAN_EXPECTED);
        }
    };
    
    /**
     * Private, so the singletons declared here are the only instances.
     */
    private CRandom() { }

    abstract Class getCalleeClass();
    abstract String getMethodName();
    AggregateExpr[] doCoerce(AggregateExpr[] args) { return args; }
    protected CType getRetType() {
        return CType.DOUBLE;
    }
    @Override
	public final AggregateExpr instantiate(Location loc, ExprContext ctxt,
			AggregateExpr[] args) throws ExprException {
		// Overriding both flags to false makes every evaluation perform the call, rather than
		// folding or sharing one result.
		return new MethodCallOp(getFunctionName(), loc, getCalleeClass(), getMethodName(), getRetType(), COpTable.Purity.IMPURE,
		        doCoerce(args)) {
            @Override
            public boolean isPurelyFunctional() {
                return false;
            }
            @Override
            public boolean isStaticallyEvaluatable() {
                return false;
            }
        };
    }

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length == 0) {
            return 0;
        }
        return Long.MAX_VALUE;
	}
}
