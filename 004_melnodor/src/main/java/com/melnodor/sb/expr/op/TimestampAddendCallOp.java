/*
 * Generates timestamp addition and subtraction as static calls to the TimestampOps method that
 * each subclass names, plus or minus. Every child is evaluated and converted to its method-call
 * form, and the call result is stored in a local. A generated if gives null when either of the
 * first two operands is null, and otherwise converts the call result to the expression's type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

import java.util.List;

abstract class TimestampAddendCallOp extends CExpr {
    public static class TimestampMinusCallOp extends TimestampAddendCallOp {
        public TimestampMinusCallOp(Location loc, AggregateExpr[] args) {
            super(loc, CType.TIMESTAMP, args);
        }
        
        @Override
        public String getMethod() { return "minus"; }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            return new TimestampMinusCallOp(this.getLocation(), children.toArray(new AggregateExpr[0]));
        }
        
        @Override
        public String getStringRepImpl(){
            // Renders the expression in infix form from the first two children, e.g. a - b.
            return this.getLeftChild().getStringRep() + " - " + this.getRightChild().getStringRep();
        }
    }
    public static class TimestampPlusCallOp extends TimestampAddendCallOp {
        public TimestampPlusCallOp(Location loc, AggregateExpr[] args) {
            super(loc, CType.TIMESTAMP, args);
        }
        
        @Override
        public String getMethod() { return "plus"; }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            return new TimestampPlusCallOp(this.getLocation(), children.toArray(new AggregateExpr[0]));
        }

        @Override
        public String getStringRepImpl(){
            return this.getLeftChild().getStringRep() + " + " + this.getRightChild().getStringRep();
        }
    }

    /**
     * Private, so only the nested plus and minus classes extend it.
     */
    private TimestampAddendCallOp(Location loc, CType retType, AggregateExpr[] args) {
        super(loc, retType, args);
    }

    public abstract String getMethod();

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CVarDecl ret = new CVarDecl(this.getLocation(), this.getType()).add(block);
        int childCount = getChildCount();
        // values holds the converted arguments for the call, and cValues keeps the originals for
        // their null tests.
        CG.Expr[] values = new CG.Expr[childCount];
        CValue[] cValues = new CValue[childCount];
        for (int i = 0; i < childCount; i++) {
            CValue value = this.getChild(i).calculate(block);
            cValues[i] = value;
            values[i] = value.getType().toMethodCallOpType(value, block);
        }
        // The TimestampOps call is emitted before the null test, so it runs on the converted
        // operands in either case; only the assignment to ret depends on the test.
        CG.VarDecl value = new CG.VarDecl(this.getType().getMethodCallOpType(), null,
            new CG.StaticMethodCall(TimestampOps.class, this.getMethod(), values));
        block.add(value);

        CG.If setter = new CG.If();
        ret.assignFrom(
            setter.addCondition(CG.Op.OR(cValues[0].nullExpr(), cValues[1].nullExpr())),
            CType.TIMESTAMP.createNullValue());
        ret.assignFrom(setter.elseBlock, this.getType().fromMethodCallOpType(block, value));
        block.add(setter);

        return ret;
    }

	@Override
	public boolean isPurelyFunctional() {
		// Pure only when every child is pure; with no children the loop never runs and the result
		// is true.
		for (AggregateExpr child : getChildrenArray()) {
			if (child.isPurelyFunctional() == false) {
				return false;
			}
		}
		return true;
	}

}
