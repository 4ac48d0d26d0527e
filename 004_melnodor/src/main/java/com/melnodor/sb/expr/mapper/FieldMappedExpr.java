/*
 * Coerces the value of its single child into a target type, both when generating code and when
 * computing a current value at run time. Code generation hands the child's generated value to the
 * target type's fieldMap, together with the stored coercion options and captured schemas. Run-time
 * evaluation hands the child's current value to coerceDynamically instead. Equality compares the
 * type, the child, the options and the schemas, and the hash code is cached after its first
 * computation.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

public class FieldMappedExpr extends AbstractAggregateExprs.CCoercedExpr {
	
	private final Set<SchemaUtil.CoercionOptions> options;
	private final CapturedSchemas schemaMap;

	/**
	 * The options and schemaMap are stored as given and reused for code generation, for copies and
	 * for equality.
	 */
	public FieldMappedExpr(Location loc, CType type, CExpr child, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap) {
		super(loc, type, child);
		this.options = options;
		this.schemaMap = schemaMap;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		return getType().fieldMap(getOnlyChild().calculate(genCtxt), options, schemaMap, genCtxt);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		// Only the first element of children is used; the location, type, options and schemaMap
		// carry over unchanged.
		return new FieldMappedExpr(getLocation(), getType(), (CExpr)children.get(0), options, schemaMap);
	}

	@Override
	protected String getStringRepImpl() {
		// Unlike the CCoercedExpr form, which wraps the child as "type(child)", this prints the
		// child's string alone, so the coercion does not show in the text.
		return getOnlyChild().getStringRep();
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		if(o instanceof FieldMappedExpr) {
			FieldMappedExpr e = (FieldMappedExpr)o;
			// Equal only when the target type, the child, the options and the captured schemas all match.
			return Objects.equal(getType(), e.getType()) &&
				Objects.equal(getOnlyChild(), e.getOnlyChild()) &&
				Objects.equal(options, e.options) &&
				Objects.equal(schemaMap, e.schemaMap);
		}
		return false;
	}
	
	/**
	 * On the first call, computed is set and super.exprHashCode is stored in hashVal; every later
	 * call returns hashVal without recomputing it.
	 */
	private int hashVal = 0;
	private boolean computed = false;
	@Override
	public int exprHashCode() {
		if(computed) {
			return hashVal;
		} else {
			computed = true;
			return hashVal = super.exprHashCode();
		}
	}

	@Override
	protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
		Object o = getOnlyChild().getCurrentValue(env);
		// A null child value is returned as null without any coercion.
		if(o == null) {
			return null;
		}
		CType childType = getOnlyChild().getType();
		// TODO: nicer exception than assert?
		assert CValue.SUPPORTED_LITERALS.contains(childType.getDataType());
		// The child's static type is passed as the source type, so the coercion starts from what
		// the child declares and not from the run-time class of o.
		return getType().coerceDynamically(o, childType, getLocation());
	}
}
