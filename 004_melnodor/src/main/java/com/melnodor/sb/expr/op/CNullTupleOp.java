/*
 * Builds the nulltuple expression: a node whose tuple type comes from the schema that getSchema
 * derives from the arguments, and whose generated value is that type's null value.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

public class CNullTupleOp extends CTupleOp {
    @Override
    protected String getFunctionName() {
        return "nulltuple";
    }

	@Override
	public CExpr instantiate(Location loc, ExprContext ctxt,
			AggregateExpr[] args) throws ExprException {
        return new CopBasedCExpr(loc, ctxt, CTupleType.forSchema(getSchema(null, loc, args)), args) {
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				return getType().createNullValue();
			}
			// True because the result depends only on the argument-derived type and never on
			// argument values.
			@Override public boolean isPurelyFunctional() {
				return true;
			}
		}; 
	}
}
