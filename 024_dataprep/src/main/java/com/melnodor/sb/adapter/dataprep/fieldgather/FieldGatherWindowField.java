/*
 * Wraps one properties row and evaluates its expression in one of two modes. In aggregate mode one
 * evaluable is created and initialised at construction, fed row by row through incr and finished
 * by calculateExpression() with no arguments. In non-aggregate mode calculateExpression(Object[])
 * builds, runs and releases a fresh evaluable for each call.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class FieldGatherWindowField {

	private final FieldGatherPropertiesRow row;
	private final Evaluator.Evaluable expressionEvaluable;
	private final Object[] expressionNullArgs;
	private final RuntimeEnv env;
	
	public FieldGatherWindowField(RuntimeEnv env, FieldGatherPropertiesRow row, boolean aggregate) throws StreamBaseException {
		this.env=env;
		this.row=row;
		if (aggregate){
			expressionEvaluable=row.getExpressionHolder().createEvaluable(this.env);
			if (expressionEvaluable!=null){
				expressionEvaluable.init();
			}
		}else{
			expressionEvaluable=null;
		}
		// Sized to the expression's arity so the aggregate calculation gets one null argument per
		// parameter, or an empty array when the row has no expression.
		expressionNullArgs=(row.getExpressionHolder()==null?new Object[0]:new Object[row.getExpressionHolder().getArity()]);

	}

	public String getFieldName(){
		return row.getFieldName();
	}

	public FieldGatherPropertiesRow getRow(){
		return row;
	}

	private Evaluator.Evaluable getExpressionEvaluable() {
		return expressionEvaluable;
	}

	/**
	 * Only valid in aggregate mode with an expression, because otherwise the evaluable is null.
	 */
	public void incr(Object[] objs) throws StreamBaseException {
		getExpressionEvaluable().incr(objs);
	}

	public Object calculateExpression() throws StreamBaseException {
		// The result is read after release, so each field runs this calculation once per
		// aggregation.
		getExpressionEvaluable().calculate(expressionNullArgs);
		getExpressionEvaluable().release();
		return getExpressionEvaluable().getResult();
	}
	
	public Object calculateExpression(Object[] tupleObjs) throws StreamBaseException {
		// Returns null when the row has no expression, rather than failing.
		Evaluator.Evaluable ev=(row.getExpressionHolder()==null?null:row.getExpressionHolder().createEvaluable(env));
		if (ev!=null) {
			ev.init();
			ev.calculate(tupleObjs);
			ev.release();
			return ev.getResult();
		}
		return null;
	}

	public boolean getSuppressNull(){
		return row.getSuppressNull();
	}

}
