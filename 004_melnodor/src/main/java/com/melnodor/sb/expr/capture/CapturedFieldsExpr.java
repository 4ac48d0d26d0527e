package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CCapturedValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Constructs a tuple whose fields are capturing the current value of a set of
 * child expressions.
 */
public class CapturedFieldsExpr extends CExpr {

	/**
	 * Must be the schema behind the CCaptureType given as the type; it fixes the data class layout
	 * and the order of the fields.
	 */
	private final Schema schema;
	
	/**
	 * Creates a captured expression, containing a value of type indicated by
	 * the <code>type</code>. The <code>children</code> must correspond, in
	 * number, type, and order, to the fields of the <code>type</code>.
	 * <code>schema</code> is the schema corresponding <code>type</code>.
	 */
	public CapturedFieldsExpr(LocatedItem loc, CType type,
			AggregateExpr[] children, Schema schema) {
		super(loc, type, children);
		this.schema = schema;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.expr.CExpr#calculateImpl(com.melnodor.sb.expr.GenerationContext)
	 */
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		// The data class is shared per schema, so every capture of the same schema produces the
		// same generated class.
		DataClassGen gen = DataClassCache.createSharedDataClass(schema);
		CCaptureType extType = (CCaptureType) getType();

		gen.varDecl(CG.unique("capture"), new CG.New(gen.getType()));
		// Only this declaration is added to the generation context and used for the field values
		// and the result.
		CG.VarDecl decl1 = gen.varDecl(CG.unique("capture"), new CG.New(gen.getType()));
		genCtxt.add(decl1);

		// Child values are stored into the fields positionally, so the children must follow the
		// schema's field order and types.
		gen.callSetFields(genCtxt, decl1.ref(), new CExprList(getChildren()
				.toArray(new CExpr[0])));
		// The result's location covers all children, so errors point at the whole set of captured
		// expressions.
		return new CCapturedValue(Location.superSet(getChildren()), extType,
				decl1.ref());
	}

	/**
	 * This is <bold>very</bold> important: the byte code will generate
	 * a new object and set it in a temporary variable. If that code is executed
	 * more then once, the previous object will be <i>leaked</i>.
	 */
	@Override
	public boolean isCacheable() {
		return true;
	}

	/**
	 * We don't have anything sensible to return here.
	 */
	@Override
	protected String getStringRepImpl() {
		return "<capturing extra fields la la la>";
	}
	
	/**
	 * Returns a copy of this expression with the new set of children.
	 * Passes <code>List</code> of children to a constructor.
	 * 
	 * @param children
	 *            the new related to the expression.
	 * @return a copy of this expression with the new set of children
	 * @throws ExprException
	 */
	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		// Type and schema are reused unchanged, so the new children must still match the schema in
		// number, type and order.
		return new CapturedFieldsExpr(getLocation(), getType(), children.toArray(new AggregateExpr[0]),
				schema);
	}
}
