package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Expression that reads out a field from an expanded capture. The child
 * expression should be of captured type as derived by {@link CCaptureType},
 * while the result of the expression is of the specified field type.
 */
public class ExpandedFieldExpr extends CExpr {

	private final Schema capturedSchema;
	private final String fieldName;

	/**
	 * The <code>captured</code> is an expression of captured type, and
	 * <code>schemaOfCapture</code> describes the captured schema.
	 * <code>fieldName</code> is the field to access; its type is the type
	 * of the result.
	 *
	 * @throws TupleException
	 */
	public ExpandedFieldExpr(CExpr captured, Schema schemaOfCapture,
			String fieldName) throws TupleException {
		// getField throws TupleException when fieldName is not in the schema; the result type
		// comes from that field.
		super(captured, CUtil.toCType(schemaOfCapture.getField(fieldName)
				.getCompleteDataType()), captured);
		this.capturedSchema = schemaOfCapture;
		this.fieldName = fieldName;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		CValue tup = getOnlyChild().calculate(genCtxt);
		DataClassGen classGen = DataClassCache
				.createSharedDataClass(capturedSchema);

		// Component 0 of the captured value holds the data class object that is cast and read
		// below.
		CG.Expr dataClass = tup.componentRef(0);
		CVarDecl decl = new CVarDecl(getType(), genCtxt);
		// From here on the returned context is used, so the cast and field read are generated on
		// the path where that object is not null.
		genCtxt = ExprUtil.genHandleNullCase(genCtxt, dataClass.isNull(), decl);

		CG.VarDecl casted = classGen.cast(genCtxt, dataClass);
		// The field is read by its index in capturedSchema, which must match the schema the
		// capture was built with.
		decl.assignFrom(genCtxt, classGen.getValue(casted, capturedSchema
				.getFieldIndex(fieldName)));
		return decl;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	protected String getStringRepImpl() {
		return Msg.format("<expansion of capture field {0}>", new Object[] { fieldName });
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		try {
			return new ExpandedFieldExpr((CExpr) children.get(0),
					capturedSchema, fieldName);
		} catch (TupleException e) {
			// TupleException is wrapped so that callers see only ExprException, carrying this
			// expression's location.
			throw new ExprException(getLocation(), e);
		}
	}

}
