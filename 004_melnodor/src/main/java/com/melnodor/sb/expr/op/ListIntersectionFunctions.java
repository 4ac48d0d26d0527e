/*
 * Runtime helpers for list intersection, plus two COps that expose them as intersect and
 * has_intersection through MethodCallOp calls marked pure. Both helpers copy the first list into a
 * HashSet and keep only elements also contained in the second list. Both ops share doScore, which
 * accepts exactly two arguments of the same list type. intersect takes its result type from its
 * first argument, while has_intersection returns BOOL.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements {@code intersect} and {@code has_intersection} functions.
 * 
 */
public class ListIntersectionFunctions {

	@SuppressWarnings("rawtypes")
	@PureFunction
	public static List intersect(List list1, List list2) {
		// Element matching uses the elements' equals and hashCode; duplicates collapse and the
		// result follows HashSet iteration order, so intersect([1,1,2],[1,3]) gives [1].
		Set set1 = new HashSet(list1);
		set1.retainAll(list2);
		return new ArrayList(set1);
	}

	@SuppressWarnings("rawtypes")
	@PureFunction
	public static boolean hasIntersection(List list1, List list2) {
		Set set1 = new HashSet(list1);
		set1.retainAll(list2);
		// True when at least one element of the first list is also in the second; an empty list on
		// either side gives false.
		return !set1.isEmpty();
	}

	public static final COp INTERSECT_OP = new COp() {

		@Override
		protected String getFunctionName() {
			return "intersect";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// The result type is the first argument's type, which doScore has already required to
			// equal the second's.
			return new MethodCallOp(getFunctionName(), loc, ListIntersectionFunctions.class, "intersect", args[0].getType(), COpTable.Purity.PURE, args);
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			return ListIntersectionFunctions.doScore(args, canCoerceAll);
		}

	};

	public static final COp HAS_INTERSECTION_OP = new COp() {

		@Override
		protected String getFunctionName() {
			return "has_intersection";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new MethodCallOp(getFunctionName(), loc, ListIntersectionFunctions.class, "hasIntersection", CType.BOOL, COpTable.Purity.PURE, args);
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			return ListIntersectionFunctions.doScore(args, canCoerceAll);
		}

	};

	private static long doScore(TypedExpr[] args, boolean canCoerceAll) {
		// Types must be equal as CType values, with no coercion considered and canCoerceAll not
		// consulted; three arguments or two lists of different element types are rejected.
		if (args.length == 2 && args[0].getType().isList() && args[0].getType().equals(args[1].getType())) {
			return 0;
		}
		return Long.MAX_VALUE;
	}

}
