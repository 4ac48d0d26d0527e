/*
 * Wraps one row's default expression as a long-lived evaluable that is created and initialised
 * once in the constructor. incr passes it each tuple's values, and calculate evaluates it with an
 * argument array of nulls and returns the result.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class FieldGatherDefaultExpressionRow
{
    private final FieldGatherPropertiesRow row;
    private final Evaluator.Evaluable defaultExpressionEvaluable;
    /**
     * The array is sized to the holder's arity and its slots are never filled here, so calculate
     * always passes nulls as the arguments.
     */
    private final Object[] defaultExpressionNullArgs;
    private final RuntimeEnv env;

    public FieldGatherDefaultExpressionRow(RuntimeEnv env, FieldGatherPropertiesRow row) throws StreamBaseException
    {
        this.env = env;
        this.row = row;
        this.defaultExpressionNullArgs = row.getDefaultExpressionHolder() == null ? null : new Object[row.getDefaultExpressionHolder().getArity()];
        // Both this field and the argument array are null exactly when the row had no
        // default-expression holder at construction time.
        this.defaultExpressionEvaluable = row.getDefaultExpressionHolder() == null ? null : row.getDefaultExpressionHolder().createEvaluable(this.env);
        if (this.defaultExpressionEvaluable != null)
            this.defaultExpressionEvaluable.init();
    }
    
    private Evaluator.Evaluable getDefaultExpressionEvaluable()
    {
        return this.defaultExpressionEvaluable;
    }
    
    public void incr(Object[] objs) throws StreamBaseException
    {
        if (this.getDefaultExpressionEvaluable() != null)
            this.getDefaultExpressionEvaluable().incr(objs);
    }
    
    public Object calculate() throws StreamBaseException
    {
        // With no holder there is nothing to evaluate, so null is returned before the evaluable is
        // touched.
        if (this.row.getDefaultExpressionHolder() == null)
            return null;
        
        this.getDefaultExpressionEvaluable().calculate(defaultExpressionNullArgs);
        return this.getDefaultExpressionEvaluable().getResult();
    }
}
