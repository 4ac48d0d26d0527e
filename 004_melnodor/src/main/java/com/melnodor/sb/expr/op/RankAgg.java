/*
 * Implements the "rank" aggregate over doubles: it counts each value seen, then returns one rank
 * per accumulated value, in ascending value order, with tied values sharing their average rank.
 * The Op entry accepts one DOUBLE argument and routes it through CallJavaAggregateOp, with this
 * class's name as a literal in front. init clears the counts between uses.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RankAgg extends AggregateWindow {

	public static final AggregateExpr NAME_EXPR = CValue.literal(RankAgg.class.getName());
	public static final COp Op = new COp() {
		protected @Override String getFunctionName() { return "rank"; } //$NON-NLS-1$

		public @Override AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// score admits exactly one argument, so only args[0] is passed.
			return CallJavaAggregateOp.INSTANCE.instantiate(loc, ctxt, new AggregateExpr[] { RankAgg.NAME_EXPR, args[0] });
		}

		public @Override long score(TypedExpr[] args, boolean canCoerceAll) {
			if (args.length == 1 && CType.DOUBLE.equals(args[0].getType()))
				return 0;
			return Long.MAX_VALUE;
		} 
	};

	private static final long serialVersionUID = 1L;

	/**
	 * Maps each distinct value to how many times it was accumulated; TreeMap keeps the values in
	 * ascending order.
	 */
	private final TreeMap<Double, Integer> nums = new TreeMap<Double, Integer>();

	public void init() {
		nums.clear();
	}

	@CustomFunctionResolver("getAccumulateResolver")
	public void accumulate(double num) {
		// put stores 1 and returns the earlier count, so a repeated value then gets old+1:
		// accumulating 2.0 twice leaves 2.0 mapped to 2.
		Integer oldVal = nums.put(num, 1);
		if(oldVal != null)
			nums.put(num, oldVal + 1);
	}

	public static CompleteDataType getAccumulateResolver(CompleteDataType type) {
		// The check runs only when assertions are enabled; the resolver always reports a double
		// list.
		assert CompleteDataType.forDouble().equals(type): "input should be  double";
		return CompleteDataType.forDoubleList();
	}

	public List<Double> calculate() {
		return calculateRank(nums);
	}

	// Tied values all get the average of the ranks they occupy
	public static List<Double> calculateRank(TreeMap<Double, Integer> series) {
		List<Double> ret = new LinkedList<Double>();
		double rank = 1.0;
		for (Map.Entry<Double, Integer> entry : series.entrySet()) {
			int count = entry.getValue();
			if (count == 1) {
				ret.add(rank++);
			} else {
				// Tied values share the mean of ranks rank..rank+count-1. For {1.0:1, 3.0:2,
				// 5.0:1}, 3.0 starts at rank 2, so the mean is (4+2-1)/2 = 2.5; rank then moves to
				// 4, and the result is [1.0, 2.5, 2.5, 4.0].
				double avgRank = (2 * rank + count - 1) / 2;
				for (int n = 0; n < count; ++n, ++rank)
					ret.add(avgRank);
			}
		}
		return ret;
	}
}
