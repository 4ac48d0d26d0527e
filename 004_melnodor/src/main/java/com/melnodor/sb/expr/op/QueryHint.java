/*
 * Models a "hint_re" hint expression whose single child must be a literal string, kept as a regex
 * for callers through getRegex. In generated code it always yields the constant true.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class QueryHint extends AbstractAggregateExprs.CFunction {
	private final String regex;
	public QueryHint(Location loc, AggregateExpr child) throws ExprException {
		super(loc, CType.BOOL, child);
		// The child must be evaluatable at compile time and of type STRING; otherwise the
		// expression is rejected with "Hints must be literal string constants."
		if (!child.isStaticallyEvaluatable() ||
			!CType.STRING.equals(child.getType()))
		{
			throw new ExprException(loc, "Hints must be literal string constants.");
		}
		try {
			// The cast holds because the type check above has already required STRING.
			this.regex = (String)child.getStaticValue();
		} catch (EvalException e) {
			throw new ExprException(this.getLocation(), e);
		}
	}

	@Override
	public String getFunctionName() {
		return "hint_re";
	}

	public String getRegex() {
		return this.regex;
	}
	
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		// The hint has no runtime effect; it always evaluates to true.
		return	CValue.literal(true);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Rebuilding goes through the constructor, so a replacement child is checked again as a
		// literal string.
		return new QueryHint(this.getLocation(), children.get(0));
	}
}
