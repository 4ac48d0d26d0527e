/*
 * Provides two list-building operators, "nulllist" and "emptylist". Each takes one argument whose
 * type becomes the list's element type through CListType.forType. nulllist returns the null value
 * of that list type. emptylist returns a list expression that reports zero elements.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.util.Location;

import java.util.List;

class CSpecialListOp {
	
	private static abstract class CSpecialListOpImpl extends COp {
		
		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Accepts exactly one argument, and only when its type can produce a complete data
			// type; anything else gets Long.MAX_VALUE.
			if (args.length == 1) {
				return (args[0].getType().createCompleteDataType() != null) ? 0 : Long.MAX_VALUE;
			} else {
				return Long.MAX_VALUE;
			}
		}
		
	}
	
	public static class CNullListOp extends CSpecialListOpImpl {

		@Override
		protected String getFunctionName() {
			return "nulllist";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
				throws ExprException {
			CListType retType = CListType.forType(args[0].getType());
			return retType.createNullValue();
		}

	}
	
	public static class CEmptyListOp extends CSpecialListOpImpl {
		
		@Override
		protected String getFunctionName() {
			return "emptylist";
		}

		@Override
		public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, AggregateExpr[] args)
				throws ExprException {
			CListType retType = CListType.forType(args[0].getType());
			// The argument is kept as the list expression's child, but the reported element count
			// is fixed at 0, so the list is empty.
			return new CListExpr(loc, retType, args) {

				@Override
				protected int getLengthInElements() {
					return 0;
				}

				@Override
				public String getFunctionName() {
					return "emptylist";
				}

				@Override
				public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
					// Copies rerun instantiate with the captured loc and ctxt, so the copy is
					// again an empty list of the new child's type.
					return CEmptyListOp.this.instantiate(loc, ctxt, children.toArray(new AggregateExpr[children.size()]));
				}
				
			};
		}
		
	}

	/**
	 * Only a holder for the nested op classes; it is never instantiated.
	 */
	private CSpecialListOp() {}
	
}
