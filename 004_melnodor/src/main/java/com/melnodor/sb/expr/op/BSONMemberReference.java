/*
 * Handles dot access on a BSON value, printed as value.name, where the field name is a constant
 * string. It is set up as a method call to BSONUtil.indexFieldByName that returns a blob.
 * calculateCurrentValue calls that same method directly on the evaluated value and name.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class BSONMemberReference extends MethodCallOp {

    /**
     * Takes two arguments: the BSON value and a constant STRING field name. These asserts check
     * this only when assertions are enabled.
     */
    public BSONMemberReference(final Location loc, final AggregateExpr ... args) {
        super("findbson", loc, BSONUtil.class, "indexFieldByName", CType.BLOB, COpTable.Purity.IMPURE, args);

        // Expects the BSON value and a static field name
        assert args.length == 2;
        assert args[1].isStaticallyEvaluatable();
        assert args[1].getType().getDataType() == DataType.STRING;
    }

    @Override
    public String getStringRepImpl() {
    	// getStaticValue is declared to throw, so any failure is rethrown as an unchecked
    	// RuntimeException.
    	try {
    		return printChild(0) + "." + (String) getChild(1).getStaticValue();
    	} catch (Exception e) {
    		throw new RuntimeException(e); 
    	}
    }
    
    @Override
    public double getPrecedence() {
        // The node's own precedence and the precedence required of each child are both 110.
        return 110;
    }

    @Override
    public double getPrecedenceRequiredForChild(final int i) {
        return 110;
    }

	@Override
	public MethodCallOp copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
		// Only the BSON value is replaced; the field-name child is taken from this instance, so
		// children.get(1) is never read.
		return new BSONMemberReference(getLocation(), children.get(0), getChild(1));
	}

	@Override
	protected Object calculateCurrentValue(final RuntimeEnv env) throws EvalException, ExprException {
    	// The casts assume the value evaluates to a ByteArrayView and the name to a String;
    	// anything else throws ClassCastException.
    	return BSONUtil.indexFieldByName(
                       (ByteArrayView)getChild(0).getCurrentValue(env),
                       (String)getChild(1).getCurrentValue(env));
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}
}
