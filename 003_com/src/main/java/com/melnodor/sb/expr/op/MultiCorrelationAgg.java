/*
 * Registers the expression function correlation_coefficient and the windowed aggregate it runs on.
 * The operator rewrites a call into a Java aggregate call whose arguments are this class's name,
 * the name argument, the index argument and a list of the remaining double arguments. Per row,
 * accumulate appends each number to its own position's list. calculate passes those lists, with
 * the fixed name and index, to CorrelationType. init must run before the first accumulate so that
 * the first call can set up the lists.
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
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiCorrelationAgg extends AggregateWindow {

	public static final AggregateExpr NAME_EXPR = CValue.literal(MultiCorrelationAgg.class.getName());

	public static final COp Op = new COp() {
		@Override
		protected String getFunctionName() {
			return "correlation_coefficient";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// A call with arguments (s, i, a, b, c) becomes (class name, s, i, list(a, b, c)).
			// With exactly three arguments, the list has one element.
			AggregateExpr[] newArgs = new AggregateExpr[4];
			newArgs[0] = NAME_EXPR;
			newArgs[1] = args[0];
			newArgs[2] = args[1];
			AggregateExpr[] listArg = new AggregateExpr[args.length - 2];
			for(int n = 0, m = 2; m < args.length; m++) {
				listArg[n] = args[m];
				n++;
			}
			newArgs[3] = CListOp.INSTANCE.instantiate(loc, ctxt, listArg);
			return CallJavaAggregateOp.INSTANCE.instantiate(loc, ctxt, newArgs);
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Only these shapes match: at least three arguments, a string, an int, then all
			// doubles. Anything else scores Long.MAX_VALUE, so this overload is not chosen.
			if (args.length < 3)
				return Long.MAX_VALUE;
			if (!CType.STRING.equals(args[0].getType()))
				return Long.MAX_VALUE;
			if (!CType.INT.equals(args[1].getType()))
				return Long.MAX_VALUE;
			for (int n = 2; n < args.length; n++) {
				if (!CType.DOUBLE.equals(args[n].getType()))
					return Long.MAX_VALUE;
			}
			return 0;
		}
	};

	/**
	 * These stay null or -1 until the first accumulate after init. That call fixes them for the
	 * rest of the window.
	 */
	private String correlationName;
	private int selectedIndex;
	private List<List<Double>> sets;

	@Override
	public void init() {
		correlationName = null;
		sets = null;
		selectedIndex = -1;
	}

	private static final int PERMISSIBLE_DIST = 3;

	private static boolean sameName(String oldName, String newName) {
		// Names within two edits of each other count as the same. For example, "abc" versus "abd"
		// has distance 1 and is accepted, while a distance of 3 is rejected.
		return StrUtil.getEditDistance(oldName, newName) < PERMISSIBLE_DIST;
	}

	@CustomFunctionResolver("getAccumulateResolver")
	public void accumulate(String name, int selectedIndex, List<Double> nums) {
		// Later calls must keep the same name, up to a small edit distance, and exactly the same
		// index.
		if (correlationName != null) {
			if (!sameName(correlationName, name)) {
				throw new IllegalArgumentException("Correlation type must not change  over time. Old: " + correlationName + ", new: " + name);
			}
			if (selectedIndex != this.selectedIndex) {
				throw new IllegalArgumentException("Selected index must not change over time. Old: " + this.selectedIndex + ", new: "
						+ selectedIndex);
			}
		} else {
			correlationName = name;
			// The number of lists is fixed by the first call's list size. Each later list must
			// have that same size.
			sets = new ArrayList<>(nums.size());
			this.selectedIndex = selectedIndex;
			for (int n = 0; n < nums.size(); n++) {
				sets.add(new LinkedList<Double>());
			}
		}
		assert nums.size() == sets.size() : "Mismatched list sizes";
		// Each position n is appended only to its own list, so the loop direction does not change
		// the result.
		for (int n = nums.size() - 1; n >= 0; n--) {
			sets.get(n).add(nums.get(n));
		}
	}

	/**
	 * This is the resolver named in the annotation on accumulate. It checks the argument types
	 * with assertions and declares the result to be a list of doubles.
	 */
	public static CompleteDataType getAccumulateResolver(CompleteDataType nameType, CompleteDataType indexType, CompleteDataType numsType) {
		assert CompleteDataType.forString().equals(nameType) : "Name must be a String";
		assert CompleteDataType.forInt().equals(indexType) : "Index must be an int";
		assert CompleteDataType.forDoubleList().equals(numsType) : "All numbers must be in a list";
		return CompleteDataType.forDoubleList();
	}

	public List<Double> calculate() {
		return CorrelationType.getMultiCoefficientByName(correlationName, selectedIndex, sets);
	}
}
