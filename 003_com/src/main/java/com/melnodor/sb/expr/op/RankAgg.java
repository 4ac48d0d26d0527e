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

/**
 * User defined aggregate function to compute ranks.
 */
public class RankAgg extends AggregateWindow {
    public static final AggregateExpr NAME_EXPR =
        CValue.literal("com.melnodor.sb.expr.op.RankAgg");

    /**
     * rank UDA operator definition.
     */
    public static final COp Op = new COp() {
            @Override
            protected String getFunctionName() {
                return "rank";
            }
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                                             AggregateExpr[] args)
                throws ExprException {
                // score() admits exactly one double argument, so args[0] exists here. The call is
                // forwarded to the Java aggregate mechanism with this class's name put in front.
                return CallJavaAggregateOp.INSTANCE.instantiate
                    (loc, ctxt, new AggregateExpr[] { NAME_EXPR, args[0] });
            }
            @Override
            public long score(TypedExpr[] args, boolean fullCoercion) {
                if (args.length == 1 && CType.DOUBLE.equals(args[0].getType()))
                    return 0;
                return Long.MAX_VALUE;
            }
        };

    private static final long serialVersionUID = 1L;

    /**
     * Maps each distinct value to the number of times it was accumulated. Keys are kept in
     * ascending order.
     */
    private final TreeMap<Double, Integer> nums = new TreeMap<Double, Integer>();

    /**
     * Init function for UDA.<p>
     *
     * Just clear any key/value entries from the sort table.
     */
    public @Override void init() {
        nums.clear(); // initialize key/value table
    }

    /**
     * Accumulate each value into the sort table.
     */
    public @CustomFunctionResolver("getAccumulateResolver")
    void accumulate(double num) {
        // The value first goes in with count 1; if it was already present, the old count plus one
        // is stored instead.
        Integer oldVal = nums.put(num, 1);
        if (oldVal != null)
            nums.put(num, oldVal.intValue() + 1);
    }

    /**
     * Resolver function for the accumulate() method of the RankAgg
     * class.
     */
    public static CompleteDataType getAccumulateResolver(CompleteDataType type) {
        assert CompleteDataType.forDouble().equals(type)
            : "input should be  double";

        return CompleteDataType.forDoubleList();
    }

    /**
     * Calculate the rank of a bunch of doubles in an UDA.
     */
    public List<Double> calculate() {
        return calculateRank(nums);
    }
    
    /**
     * Returns one rank per accumulated value, in ascending value order rather than arrival order.
     * Tied values all get the average of the ranks they occupy.
     */
    public static List<Double> calculateRank(TreeMap<Double, Integer> series) {
        List<Double> ret = new LinkedList<Double>();
        double rank = 1.0;
        for (Map.Entry<Double, Integer> entry : series.entrySet()) {
            int count = entry.getValue();
            if (count == 1) {
                ret.add(rank++);
                continue;
            }
            // Average of ranks rank..rank+count-1. With counts {1.0:1, 2.0:3, 5.0:1} the output is
            // [1, 3, 3, 3, 5]: ranks 2, 3 and 4 average to (2*2+3-1)/2 = 3.
            double avgRank = (2.0 * rank + count - 1)/2;
            for (int n = 0; n < count; n++) {
                ret.add(avgRank);
                rank++;
            }
        }
        return ret;
    }
}
