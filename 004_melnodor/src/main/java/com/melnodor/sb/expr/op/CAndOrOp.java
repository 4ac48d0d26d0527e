package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the 'andall', 'orall' and 'xorall' functions.
 * Functions to take n boolean arguments and produces a boolean result.
 */
@NeedsSubTupleTransform(false)
abstract class CAndOrOp extends COp {
	/**
	 * Private so that XOR, AND and OR below are the only instances of this op.
	 */
	private CAndOrOp() {};
	
	/** The singleton instance for logical xor. */
	public static final CAndOrOp XOR = new CAndOrOp() {

		// Xor never short-circuits, because any later true child can still flip the result, so
		// this always returns false.
		@Override
		protected CG.Expr isShortCiruited(CValue curChild) {
			return CG.BOOL_FALSE;
		}

		@Override
		protected String getFunctionName() {
			return "xorall";
		}

		@Override
		protected CG.Expr makeBoolOp(CG.Expr first, CG.Expr expr) {
			return CG.Op.BIT_XOR(first, expr);
		}

		@Override
		protected CG.Expr shortCircuitingValue() {
			// A null value means the loop below never adds a short-circuit test for xor.
			return null;
		}

        @Override
        protected boolean nullIsContagious() {
            // For xor, a null child makes the whole result null and ends evaluation of the
            // remaining children.
            return true;
        }
	};

	/** The singleton instance for logical and. */
	public static final CAndOrOp AND = new CAndOrOp() {

		@Override
		protected String getFunctionName() {
			return "andall";
		}

		@Override
		protected CG.Expr makeBoolOp(CG.Expr first, CG.Expr expr) {
			return new CG.Op.And(first, expr);
		}

		@Override
		protected CG.Expr shortCircuitingValue() {
			// For and, the first non-null false child fixes the result at false.
			return CG.BOOL_FALSE;
		}

        @Override
        protected boolean nullIsContagious() {
            // A null child sets the result to null, but a later false child still overrides it,
            // e.g. andall(null, false) is false.
            return false;
        }
	};

	/** The singleton instance for logical or. */
	public static final CAndOrOp OR = new CAndOrOp() {

		@Override
		protected String getFunctionName() {
			return "orall";
		}

		@Override
		protected CG.Expr makeBoolOp(CG.Expr first, CG.Expr expr) {
			return new CG.Op.Or(first, expr);
		}

		@Override
		protected CG.Expr shortCircuitingValue() {
			// For or, the first non-null true child fixes the result at true, even after a null
			// child.
			return CG.BOOL_TRUE;
		}

        @Override
        protected boolean nullIsContagious() {
            return false;
        }
	};

    /** Expression that applies an and, or or xor op to its children. */
    public static class AndOrExpr extends CExpr {
        private final CAndOrOp op;

        /**
         * @param op The and, or, or xor of these arguments
         * @param loc The location of this expr
         * @param children The arguments to the instance of this
         */
        public AndOrExpr(CAndOrOp op, Location loc, AggregateExpr... children) {
            super(loc, CType.BOOL, children);
            this.op = op;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if (o instanceof AndOrExpr) {
                AndOrExpr that = (AndOrExpr) o;
                return super.exprEquals(o) && Util.equals(this.op, that.op);
            }
            return false;
        }

        /**
         * The computed flag is needed because 0 can be a real hash value.
         */
        private int hashVal = 0;
        private boolean computed = false;

        @Override
        public int exprHashCode() {
            if (computed)
                return hashVal;
            this.hashVal = super.exprHashCode() ^ this.op.hashCode();
            this.computed = true;
            return this.hashVal;
        }

        @Override
        public CValue calculateImpl(GenerationContext block) {
            // ret holds the running result and is seeded with the first child.
            final CVarDecl ret = new CVarDecl(this.getLocation(), getType());
            ret.add(block);

            final CValue firstChild = Coercer.coerce(this.getChild(0), CType.BOOL).calculate(block);
            ret.assignFrom(block, firstChild);

            // For xor, a null first child skips the loop, leaving ret null.
            CG.Expr cond = CG.literal(true);
            if (this.op.nullIsContagious())
                cond = CG.Op.NOT(firstChild.nullExpr());

            // Children after the first are skipped when the first already decides the result, e.g.
            // orall(true, ...) stays true.
            final GenerationContext ifNotShortCircuited = block.startIf(CG.Op.AND(cond, CG.Op.NOT(this.op
                    .isShortCiruited(firstChild))));
            final CG.Block childrenBlock = new CG.Block();
            // A labeled block lets Break("Children") jump past all remaining children.
            ifNotShortCircuited.add(new CG.Label("Children", childrenBlock));
            final GenerationContext childrenBlockContext = ifNotShortCircuited.push(childrenBlock);
            CG.Expr shortCircuitingValue = op.shortCircuitingValue();

            for (int i = 1; i < this.getChildCount(); i++) {
                final CValue curChild = Coercer.coerce(this.getChild(i), CType.BOOL).calculate(childrenBlockContext);

                final GenerationContext ifChildNullBlock = childrenBlockContext.startIf(curChild.nullExpr());
                ifChildNullBlock.addComment("if null block");
                ret.assignFrom(ifChildNullBlock, CBoolLiteralValue.nullValue(CType.BOOL));
                if (this.op.nullIsContagious())
                    ifChildNullBlock.add(new CG.Break("Children"));

                // Once ret is null it is not combined any further; only a short-circuit value can
                // replace it.
                final GenerationContext elseBlock = ifChildNullBlock.addElseIf(CG.Op.NOT(ret.nullExpr()));
                elseBlock.addComment("else if block");
                ret.assignFrom(elseBlock, CType.BOOL, this.op.makeBoolOp(ret.asPrimitiveBool(), curChild
                        .asPrimitiveBool()));

                // This test runs after the null step, so orall(null, true) ends as true rather
                // than null.
                if (shortCircuitingValue != null) {
                    GenerationContext shortCircuitedBlock = childrenBlockContext
                            .startIf(this.op.isShortCiruited(curChild));
                    ret.assignFrom(shortCircuitedBlock, CType.BOOL, shortCircuitingValue);
                    shortCircuitedBlock.add(new CG.Break("Children"));
                }
            }

            return ret;
        }

        @Override
        protected String getStringRepImpl() {
            List<String> childrenReps = new ArrayList<String>();
            for (AggregateExpr expr : getChildren())
                childrenReps.add(expr.getStringRep());
            return MessageFormat.format("{0}({1})", this.op.getFunctionName(), Util.join(", ", childrenReps));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new AndOrExpr(op, getLocation(), children.toArray(new AggregateExpr[children.size()]));
        }

    }

    /**
     * Long.MAX_VALUE rejects the overload; a score of 0 needs at least two arguments, each
     * coercible to bool.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        assert (args != null);
        if (args.length < 2) return Long.MAX_VALUE;
        for (TypedExpr expr : args) {
            if (!Coercer.canCoerce(expr.getType(), CType.BOOL)) return Long.MAX_VALUE;
        }
        return 0L;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new AndOrExpr(this, loc, args);
    }

	// Return a primitive boolean expression that performs the
	// specified operation on the two arguments.
	protected abstract CG.Expr makeBoolOp(CG.Expr first, CG.Expr expr);

	// Return the boolean value for which this method is to
	// short circuit.  Return null if we don't short circuit.
	protected abstract CG.Expr shortCircuitingValue();

	// Return true iff a null in any of the children for this
	// op leads to a null result
	protected abstract boolean nullIsContagious();

	// Return an expression that is true iff the child is not null
	// and equals the value returned by shortCircuitingValue()
	protected CG.Expr isShortCiruited(CValue curChild) {
		// A null child never short-circuits.
		return 
			CG.Op.TERNARY(
				curChild.nullExpr(),
				CG.BOOL_FALSE,
				CG.Op.EQ(
						curChild.asPrimitiveBool(),
						this.shortCircuitingValue()));
	}
}
