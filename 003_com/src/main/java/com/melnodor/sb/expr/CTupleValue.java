/*
 * A tuple value whose field values are produced from the tuple expression's subexpressions either
 * eagerly or on first use. The first constructor appends an empty statement sequence to the
 * context and keeps a context pushed onto it, so field code calculated later still lands at the
 * point where the tuple was built. The second constructor wraps values that are already
 * calculated, with no expressions or context.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

@NeedsSubTupleTransform(true)
public class CTupleValue extends CValue {
	private final List<? extends AggregateExpr> exprList;
	private final CValue[] values;
	private final GenerationContext genCtxt;

	public CTupleValue(Location loc, CTupleExpr tupleExpr, GenerationContext genCtxt, boolean eagerlyEval) {
		super(loc, tupleExpr.getType());
		CG.StmtSequence stmt = new CG.StmtSequence();
		genCtxt.add(stmt);
		// Keeping the pushed context lets getSubValue emit code after other statements have been
		// added to the outer block.
		this.genCtxt = genCtxt.push(stmt);

		exprList = tupleExpr.getSubExprs();
		values = new CValue[exprList.size()];

		// Star tuples are never evaluated eagerly.
		if (eagerlyEval && !tupleExpr.isStarExpr()) {
			for (int i = 0; i < values.length; i++) {
				try {
					values[i] = exprList.get(i).calculate(this.genCtxt);
				} catch (StreamBaseRuntimeException ex) {
					// A failed field stays null, so getSubValue calculates it again on demand, and
					// any error then propagates.
					Msg.debug("Error while eagerly evaluating expr: " + exprList.get(i), ex);
				}
			}
		}
	}

	public CTupleValue(Location loc, CTupleType t, CValue[] inputValues) {
		super(loc, t);
		values = inputValues;
		genCtxt = null;
		exprList = null;
	}

	@Override
	protected String getStringRepImpl() {
		if (this.exprList == null) {
			CExpr[] namedValues = new CExpr[this.values.length];
			for (int i = 0; i < this.values.length; i++) {
				namedValues[i] = this.values[i].createNamedExpr(this.getType().createCompleteDataType().getSchema()
						.getField(i).getName());
			}

			return AbstractAggregateExprs.createFunctionStringRep("tuple", namedValues);
		} else {
			return AbstractAggregateExprs.createFunctionStringRep("tuple",
					this.exprList.toArray(new AggregateExpr[0]));
		}
	}

	@Override
	public CG.Expr componentRef(int i) {
		// Component 0 is the tuple's null flag, and it is always false here.
		if (i == 0) // for toplevel tuples, the value never becomes NULL.
			return CG.literal(false);
		// Maps a flat reference index to the field holding it and to the index within that field.
		int offset = ((CTupleType) getType()).getFieldOffsetForRef(i);
		int remainder = ((CTupleType) getType()).getFieldRefForRef(i);
		return getSubValue(offset).componentRef(remainder);
	}

	public CValue getSubValue(int index) {
		// Each field is calculated at most once, and the result is cached in values.
		if (values[index] == null)
			values[index] = exprList.get(index).calculate(genCtxt);
		return values[index];
	}

	@Override
	public AggregateExpr createSubTupleExpr(Schema.Field field) {
		// Uses the field's index as the position among the subexpressions.
		return getSubValue(field.getIndex());
	}
}
