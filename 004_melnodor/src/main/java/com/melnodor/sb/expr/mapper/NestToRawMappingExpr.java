/*
 * Generates code that copies a tuple-typed value field by field into an instance of the shared
 * data class for a schema. The result is a value of the capture type named by captureName. The
 * constructor asserts that the child's type is the tuple type for that same schema. Null input is
 * routed through generated null handling before any field is copied, and the result variable is
 * pointed at the new data-class instance only after every field is assigned.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CTupleType;

import java.util.List;

public class NestToRawMappingExpr extends CExpr {

	private final Schema schema;
	private final String captureName;

	public NestToRawMappingExpr(String captureName, Schema schema, AggregateExpr aggregateExpr) {
		// The result type is a capture type built from captureName, and the location is taken from
		// the child.
		super(aggregateExpr.getLocation(), new CCaptureType(captureName), aggregateExpr);
		assert aggregateExpr.getType().equals(CTupleType.forSchema(schema));
		this.schema = schema;
		this.captureName = captureName;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		DataClassGen rawDC = DataClassCache.createSharedDataClass(schema);
		
		CValue nested = getOnlyChild().calculate(genCtxt);
		
		CVarDecl raw = new CVarDecl(getType(), genCtxt);
		// Later statements are added to the context returned here, which is what ties the field
		// copying to the null check on nested.nullExpr().
		genCtxt = ExprUtil.genHandleNullCase(genCtxt, nested.nullExpr(), raw);
		
		CG.VarDecl dc = rawDC.newVarDecl(null).addTo(genCtxt);

		// For each schema field, the sub-value is read from the nested tuple and assigned into the
		// data-class slot at that field's index.
		for(Schema.Field f : schema.getFields()) {
			CValue nestedValue = ((CTupleType)nested.getType()).createSubValue(nested, f);
			CLValue rawValue = rawDC.getValue(dc, f.getIndex());
			
			rawValue.assignFrom(genCtxt, nestedValue);
		}
		
		// The reference is set only after all fields are filled in, so raw points at a fully
		// populated instance.
		genCtxt.add(CCaptureType.setDataClassRef(raw, dc));
		
		return raw;
	}

	@Override
	protected String getStringRepImpl() {
		return getOnlyChild().getStringRep();
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		// The captureName and schema carry over, so the constructor's assertion is checked again
		// against the new child.
		return new NestToRawMappingExpr(this.captureName, this.schema, children.get(0));
	}

}
