/*
 * Describes one matrix row: the field name, the expression text, a default expression and whether
 * the field is selected for change detection. The text forms are serialized. The compiled
 * Evaluator.Holder forms are excluded from JSON and must be set separately before
 * calculateExpression can yield a value.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class MatrixPropertiesRow {
	private String fieldName;
	private String expression;
	@JsonIgnore
	private Evaluator.Holder expressionHolder;
	private String defaultExpression;
	@JsonIgnore
	private Evaluator.Holder defaultExpressionHolder;
	private boolean selected;
	
	/**
	 * Selected starts false, and the text fields start empty rather than null.
	 */
	public MatrixPropertiesRow(){
		setFieldName("");
		setExpression("");
		setDefaultExpression("");
	}
	
	public MatrixPropertiesRow(String fieldName, String expr, String defExpr){
		this(fieldName, expr, defExpr, false);
	}
	
	public MatrixPropertiesRow(String fieldName, String expr, String defExpr, boolean selected){
		this();
		setFieldName(fieldName);
		setExpression(expr);
		setDefaultExpression(defExpr);
		setSelected(selected);
	}
	
	/**
	 * The expression is the field name itself, and the default expression stays empty.
	 */
	public MatrixPropertiesRow(String fieldName){
		this();
		setFieldName(fieldName);
		setExpression(fieldName);
	}
	
	public MatrixPropertiesRow(SchemaFieldIr field){
		this();
		setFieldName(field.getName());
		setExpression(field.getName());
	}
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	@JsonIgnore
	public Evaluator.Holder getExpressionHolder() {
		return expressionHolder;
	}

	@JsonIgnore
	public void setExpressionHolder(Evaluator.Holder expressionHolder) {
		this.expressionHolder = expressionHolder;
	}
	
	
	
	@JsonIgnore
    public Object calculateExpression(Object[] tupleObjs, RuntimeEnv env) throws StreamBaseException {
    	Evaluator.Evaluable evaluable = getExpressionHolder() == null ? null : getExpressionHolder().createEvaluable(env);
    	if (evaluable != null) {
    		evaluable.init();
			evaluable.calculate(tupleObjs);
            evaluable.release();
            return evaluable.getResult();
    	}
    	else {
    		return null;
    	}
    }

	public String getDefaultExpression() {
		return defaultExpression;
	}
	public void setDefaultExpression(String defaultExpression) {
		this.defaultExpression = defaultExpression;
	}
	
	@JsonIgnore
	public Evaluator.Holder getDefaultExpressionHolder() {
		return defaultExpressionHolder;
	}
	@JsonIgnore
	public void setDefaultExpressionHolder(Evaluator.Holder defaultExpressionHolder) {
		this.defaultExpressionHolder = defaultExpressionHolder;
	}
	
	public boolean getSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
