/*
 * Holds the optional default-expression evaluator for one matrix field. The evaluator is created
 * and initialised at construction, fed by incr, and calculate stores its result so getResult can
 * return it afterwards. When the row has no default expression, incr does nothing and calculate
 * sets the result to null.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class MatrixDefaultExpressionRow {
	
	private final MatrixPropertiesRow row;
	private final Evaluator.Evaluable defaultExpressionEvaluable;
	private final Object[] defaultExpressionNullArgs;
	private final RuntimeEnv env;
	private Object res;

	public MatrixDefaultExpressionRow(RuntimeEnv env, MatrixPropertiesRow row) throws StreamBaseException {
		this.env=env;
		this.row=row;
		res=null;
		// Left null when there is no holder; calculate never passes it in that case.
		defaultExpressionNullArgs=(row.getDefaultExpressionHolder()==null?null:new Object[row.getDefaultExpressionHolder().getArity()]);
		defaultExpressionEvaluable=(row.getDefaultExpressionHolder()==null?null:row.getDefaultExpressionHolder().createEvaluable(this.env));
		if (defaultExpressionEvaluable!=null){
			defaultExpressionEvaluable.init();
		}
	}
	
	private Evaluator.Evaluable getDefaultExpressionEvaluable(){
		return defaultExpressionEvaluable;
	}
	
	public void incr(Object[] objs) throws StreamBaseException {
		if (getDefaultExpressionEvaluable()!=null){
			getDefaultExpressionEvaluable().incr(objs);
		}
	}

	public void calculate() throws StreamBaseException {
		if (row.getDefaultExpressionHolder()==null){
			res=null;
		}else{
			// Null arguments, one per arity slot, ask the evaluator for its accumulated result;
			// the evaluator is not released here.
			getDefaultExpressionEvaluable().calculate(defaultExpressionNullArgs);
			res=getDefaultExpressionEvaluable().getResult();
		}
	}
	
	public Object getResult(){
		return res;
	}

}
