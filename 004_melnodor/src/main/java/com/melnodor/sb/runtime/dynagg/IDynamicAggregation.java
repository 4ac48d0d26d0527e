package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.runtime.CompilerProperties;

public interface IDynamicAggregation {
    /**
     * ARG_VAR_NAME and ARG_1_VAR_NAME are both "_arg"; ARG_2_VAR_NAME and ARG1_VAR_NAME are both
     * "_arg1". Changing one changes every expression string built from either name.
     */
    String ARG_VAR_NAME = "_arg";
    String ARG_1_VAR_NAME = "_arg";
    String ARG_2_VAR_NAME = "_arg1";
    String ARG_3_VAR_NAME = "_arg2";
    String ARG1_VAR_NAME = "_arg1";
    /**
     * Read once, when the interface is initialized. Later property changes do not affect it.
     */
    int DEFAULT_CACHE_SIZE = CompilerProperties.getInstance().CODEGEN.STATE_POOL_SIZE;
    /**
     * Variable names used inside the expression strings. STATE1 and STATE2 are the two operands of
     * a merge expression.
     */
    String STATE_VAR_NAME = "_state";
    String STATE1_VAR_NAME = "_state1";

    String STATE2_VAR_NAME = "_state2";

    /**
     * @return the incrExpr
     */
    String getIncrExpr();

    /**
     * @return the decrExpr
     */
    String getDecrExpr();

    /**
     * @return the resultExpr
     */
    String getResultExpr();

    /**
     * @return the aggStateExpr
     */
    String getAggStateExpr();

    /**
     * @return the mergeExpr
     */
    String getMergeExpr();

    /**
     * @return the initialState
     */
    CValue getInitialState();

    /**
     * @return the original aggregation expression
     */
    AggregateExpr getExpr();
}
