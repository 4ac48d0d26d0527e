/*
 * Holds an unbound, childless @name() expression that binds to a captured value whose capture type
 * is named by name, with CG.Null as its generated value and null as its runtime value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

public class UnboundCaptureNull extends UnboundExpr {
    private final LocatedString name;
    
    public UnboundCaptureNull(LocatedString name) throws ExprException {
        super(name.getLocation(),Collections.<SBExpr>emptyList());
        this.name=name; 
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt,
    		List<AggregateExpr> children) throws ExprException {
        // The capture type's name is the bare string unwrapped from the located name; the
        // anonymous subclass prints the same @name() text as the unbound form and always evaluates
        // to null at runtime.
        return new CCapturedValue(getLocation(), new CCaptureType((String) Loc.unwrap((Loc) name)), 
                CG.Null) {
   				
   				@Override
   				protected String getStringRepImpl() {
   					return "@"+LocUtil.unwrap(UnboundCaptureNull.this.name)+"()";
   				}

    		    @Override
	    		protected Object calculateCurrentValue(RuntimeEnv env) {
	    			return null;
	    		}
   				};
    }

    @Override
	protected String getStringRepImpl(LocatedStringMap aliases) {
    	return "@"+LocUtil.unwrap(name)+"()";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // There are no children to swap, so a copy just rebuilds from the same name.
        return new UnboundCaptureNull(name);
    }

};
