/*
 * Generates code that rebuilds a nested tuple-typed value for a schema from a capture-typed value
 * whose data-class object holds the fields. The constructor asserts that the child has a capture
 * type. The generated code handles null input first, then casts the child's data-class reference
 * to the schema's shared data class. It then fills one sub-declaration of the tuple per schema
 * field from the slot at that field's index.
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

public class RawToNestMappingExpr extends CExpr {

	private final Schema schema;

	public RawToNestMappingExpr(Schema schema, AggregateExpr aggregateExpr) {
		// The result type is the tuple type for the schema, and the location is taken from the
		// child.
		super(aggregateExpr.getLocation(), CTupleType.forSchema(schema), aggregateExpr);
		assert aggregateExpr.getType() instanceof CCaptureType;
		this.schema = schema;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		DataClassGen rawDC = DataClassCache.createSharedDataClass(schema);
		
		CValue raw = getOnlyChild().calculate(genCtxt);
		
		CVarDecl nested = new CVarDecl(getType(), genCtxt);
		
		// The cast, the slot-0 assignment and the field copies below all go into the context
		// returned by the null handling.
		genCtxt = ExprUtil.genHandleNullCase(genCtxt, raw.nullExpr(), nested);
		
		// The reference held by raw is cast to the schema's shared data class so that its slots
		// can be read by field index.
		CG.VarDecl casted = rawDC.cast(genCtxt, CCaptureType.getDataClassRef(raw));
		
		genCtxt.add(nested.assign(0, CG.literal(false)));
		
		for(Schema.Field f : schema.getFields()) {
			// Each field gets its own sub-declaration in nested, which is filled from the casted
			// object's slot at f.getIndex().
			CLValue nestedValue = ((CTupleType)getType()).createSubDecl(genCtxt, nested, f);
			CValue rawValue = rawDC.getValue(casted, f.getIndex());
			
			nestedValue.assignFrom(genCtxt, rawValue);
		}
		
		return nested;
	}

	@Override
	protected String getStringRepImpl() {
		return getOnlyChild().getStringRep();
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		return new RawToNestMappingExpr(schema, children.get(0));
	}

}
