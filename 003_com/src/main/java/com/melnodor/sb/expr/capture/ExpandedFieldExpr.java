/*
 * Emits code that reads one named field out of a captured value. The single child is evaluated,
 * and its first component is taken as the data object. That object is cast to the shared data
 * class generated for capturedSchema, and the field is read by its index in that schema, after a
 * null check on the data object.
 */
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

public class ExpandedFieldExpr extends CExpr {
	private final Schema capturedSchema;
	private final String fieldName;

	/**
	 * The result type is the named field's complete data type in schemaOfCapture, looked up once
	 * here. Any TupleException from that lookup is thrown from the constructor.
	 */
	public ExpandedFieldExpr(CExpr captured, Schema schemaOfCapture, String fieldName) throws TupleException {
		super(captured, CUtil.toCType(schemaOfCapture.getField(fieldName).getCompleteDataType()), captured);
		capturedSchema = schemaOfCapture;
		this.fieldName = fieldName;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		CValue tup = getOnlyChild().calculate(genCtxt);
		// the Ref can be a full tuple
		final DataClassGen classGen = DataClassCache.createSharedDataClass(capturedSchema);
		CG.Expr dataClass = tup.componentRef(0);
	
		CVarDecl decl = new CVarDecl(getType(), genCtxt);
		// genCtxt is replaced by the context this returns, so the cast and the field read below
		// are emitted after the null check. decl is passed so the null case can also be given a
		// value.
		genCtxt = ExprUtil.genHandleNullCase(genCtxt, dataClass.isNull(), decl);
	
		CG.VarDecl casted = classGen.cast(genCtxt, dataClass);
		// The field is read by its position in capturedSchema, so that index must match the layout
		// of the data class created from the same schema above.
		decl.assignFrom(genCtxt, classGen.getValue(casted, capturedSchema.getFieldIndex(fieldName)));
		return decl;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	protected String getStringRepImpl() {
		return Msg.format("<expansion of capture field {0}>", fieldName);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		try {
			// A TupleException from rebuilding with the new child is rethrown as an ExprException
			// at this expression's location.
			return new ExpandedFieldExpr((CExpr)children.get(0), capturedSchema, fieldName);
		} catch (TupleException te) {
			throw new ExprException(getLocation(), te);
		}
	}


}
