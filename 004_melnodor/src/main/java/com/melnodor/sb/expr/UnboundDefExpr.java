/*
 * Holds an unbound @define(...) expression whose children are definitions. Binding registers each
 * bound child in the ExprContext under its name as a LocalVarExpr, which generates the
 * definition's own value. The result is a CDefExpr that holds the bound definitions and the set of
 * their names.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnboundDefExpr extends UnboundExpr{
	/**
	 * Has exactly one child, the definition, and takes its location and type from it; generation,
	 * string form and purity all defer to that child.
	 */
	public static class LocalVarExpr extends CExpr {
		public LocalVarExpr(AggregateExpr def) {
			super(def.getLocation(), def.getType(), def);
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			return getOnlyChild().calculate(genCtxt);
		}
		
		@Override
	    protected String getStringRepImpl() {
	        return getOnlyChild().getStringRepImpl();
	    }
	
		@Override
		public boolean isPurelyFunctional() {
			for (AggregateExpr kid : getChildrenArray())
				if (!kid.isPurelyFunctional()) return false;
			return true;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException {
			// The cast requires the replacement child to be a CExpr.
			return new LocalVarExpr((CExpr) children.get(0));
		}
	};

    public UnboundDefExpr(Location loc, List<? extends SBExpr> exprs) throws ExprException {
		super(loc, exprs);
	}

	@Override
	protected AggregateExpr constructBoundVersion(ExprContext ctxt,
			List<AggregateExpr> boundChildren) throws ExprException {
		Set<String> localVars = new HashSet<String>(boundChildren.size());
		for (AggregateExpr child : boundChildren) {
			// Each child's name is added to the context before being added to the set, so a
			// repeated name is already registered when the assertion trips, and it trips only when
			// assertions are enabled.
			ctxt.addVariable(child.getNameString(), new LocalVarExpr(child));
			boolean newVal = localVars.add(child.getNameString());
			assert newVal : child.getNameString()+" has alread been defined";
		}
		return new CDefExpr(getLocation(), boundChildren, localVars);	
	}

	@Override
	protected String getStringRepImpl(LocatedStringMap aliases) {
		StringBuilder b = new StringBuilder();
		b.append("@define(");
		for (SBExpr kid : getChildren())
			b.append(kid).append(',');
		// Removes the comma left after the last child; e.g. children a and b give @define(a,b).
		b.deleteCharAt(b.length()-1);
		b.append(')');
		return b.toString();
	}

	@Override
	public SBExpr copyWithDifferentChildren(List<SBExpr> children)
			throws ExprException {
		return new UnboundDefExpr(getLocation(), children);
	}
}
