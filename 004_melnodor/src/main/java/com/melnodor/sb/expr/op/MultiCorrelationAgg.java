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

/**
 * An aggregator for the calculation of multiple correlation coefficients 
 */
public class MultiCorrelationAgg extends AggregateWindow {

    public static final AggregateExpr NAME_EXPR = CValue.literal(MultiCorrelationAgg.class.getName());
     
    /**
     * Rewrites correlation_coefficient(name, index, d1, d2, ...) into a Java aggregate call. Its
     * arguments are this class name, the name, the index, and one list holding d1, d2, ....
     */
    public static final COp Op = new COp() {
        
        @Override
        protected String getFunctionName() {
            return "correlation_coefficient";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) 
                throws ExprException {
            // Convert this to a CallJavaAggregateOp with an agg window as the argument.
            // The agg window takes a list of values for each tuple instead of the one value
            
            AggregateExpr[] newArgs = new AggregateExpr[4];
            newArgs[0] = NAME_EXPR;
            newArgs[1] = args[0]; // correlation name
            newArgs[2] = args[1]; // selected index
            // Every argument from position 2 on goes into the list. For example, 5 arguments give
            // a list of 3.
            AggregateExpr[] listArg = new AggregateExpr[args.length - 2];
            int n = 0;
            for (int m = 2; m < args.length; m++) {
                listArg[n] = args[m];
                n++;
            }
            newArgs[3] = CListOp.INSTANCE.instantiate(loc, ctxt, listArg);
            return CallJavaAggregateOp.INSTANCE.instantiate(loc, ctxt, newArgs);
        }
        
        @Override
        public long score(TypedExpr[] args, boolean areAttrFuncs) {
            // Requires at least 3 arguments: a string, then an int, then only doubles.
            if (args.length < 3 ||
                    !CType.STRING.equals(args[0].getType()) || 
                    !CType.INT.equals(args[1].getType())) {
                return Long.MAX_VALUE;
            }
            // finally check that remaining items are doubles
            for (int n = 2; n < args.length; n++) {
                if (!CType.DOUBLE.equals(args[n].getType())) {
                    return Long.MAX_VALUE;
                }
            }
            return 0;
        }

    };
    
    // names closer than this edit distance count as the same correlation name
    private static final int PERMISSIBLE_DIST = 3;
    
    private String correlationName;
    private List<List<Double>> sets;
    private int selectedIndex;

    /**
     * After a reset, the next accumulate fixes the name, the index and the number of series again.
     */
    public void init() {
        correlationName = null;
        sets = null;
        selectedIndex = -1;
    }

    private static boolean sameName(String oldName, String newName) {
        // Edit distances 0, 1 and 2 count as the same name; 3 or more do not.
        return StrUtil.getEditDistance(oldName, newName) < PERMISSIBLE_DIST;
    }

    /**
     * Takes a single list of values per invokation, then this list is stored internally
     * calculating the correlation over the full window upon calculate.
     */
    //The resolve method has to take three arguments, passed into CallJavaAggregateOp
    @CustomFunctionResolver("getAccumulateResolver")
    public void accumulate(String name, int selectedIndex,  List<Double> nums) {
        // After the first call, the name must stay within the permitted edit distance and the
        // index must be identical. Otherwise IllegalArgumentException is thrown.
        if (correlationName != null) {
            if (!sameName(correlationName, name)) {
                throw new IllegalArgumentException(
                        "Correlation type must not change " +
                        " over time. Old: " + correlationName + ", new: " + name);
            }
            if (selectedIndex != this.selectedIndex) {
                throw new IllegalArgumentException(
                        "Selected index must not change " +
                        "over time. Old: " + this.selectedIndex + ", new: " + selectedIndex);
            }
        } else {
            correlationName = name;
            // The first call fixes the number of series to its list size. Each series collects,
            // across tuples, the value at one position of nums.
            sets = new ArrayList<List<Double>>(nums.size());
            this.selectedIndex = selectedIndex;
            for (int n = 0; n < nums.size(); n++) {
                sets.add(new LinkedList<Double>());
            }
        }
        assert nums.size() == sets.size() : "Mismatched list sizes";
        // Every later list must have the same size. The assert checks this only when assertions
        // are enabled.
        for (int n = nums.size() - 1; n >= 0; n--) {
            sets.get(n).add(nums.get(n));
        }
    }

    /**
     * Signals to the function call op that the third argument is a list
     */
    public static CompleteDataType getAccumulateResolver(CompleteDataType nameType, CompleteDataType indexType, CompleteDataType numsType) {
        assert CompleteDataType.forString().equals(nameType) : "Name must be a String";
        assert CompleteDataType.forInt().equals(indexType) : "Index must be an int";
        assert CompleteDataType.forDoubleList().equals(numsType) : "All numbers must be in a list";

        return CompleteDataType.forDoubleList();
    }

    public List<Double> calculate() {
        // Before any accumulate, the name and sets are null and the index is -1; they are passed
        // on unchanged.
        return CorrelationType.getMultiCoefficientByName(correlationName, selectedIndex, sets);
    }

}
