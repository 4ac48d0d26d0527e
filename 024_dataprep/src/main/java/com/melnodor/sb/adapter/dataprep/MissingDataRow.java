/*
 * Describes one missing-data rule for a single field: expression text for a check and for a
 * replacement, plus runtime-only holders that Jackson skips. Each calculate method turns its
 * holder into a fresh evaluable on every call, runs it over the tuple's value array and returns
 * the result. It returns null when no holder has been assigned.
 */
package com.melnodor.sb.adapter.dataprep;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class MissingDataRow {
	private String fieldName;

	/**
	 * Text of the check; MissingDataProperties replaces the field only when this evaluates to a
	 * Boolean true.
	 */
	private String missingDataValueExpression;
	@JsonIgnore
	// NOT PART OF THE MODEL
	// runtime helper, not serialized
	private Evaluator.Holder missingDataValueExpressionHolder;

	/**
	 * Text whose result becomes the field's new value; a null result sets the field to null.
	 */
	private String missingDataReplacementExpression;
	@JsonIgnore
	// NOT PART OF THE MODEL
	// runtime helper, not serialized
	private Evaluator.Holder missingDataReplacementExpressionHolder;

	/**
	 * Defaults every text property to an empty string rather than null, so a row built without
	 * arguments has neither a check nor a replacement expression.
	 */
	public MissingDataRow() {
		this.setFieldName("");
		this.setMissingDataValueExpression("");
		this.setMissingDataReplacementExpression("");
	}

	/**
	 * Chains to the no-argument constructor first and then overwrites all three text properties,
	 * so passing null here leaves that property null.
	 */
	public MissingDataRow(String fieldName, String missingDataValueExpression, String missingDataReplacementExpression) {
		this();
		this.setFieldName(fieldName);
		this.setMissingDataValueExpression(missingDataValueExpression);
		this.setMissingDataReplacementExpression(missingDataReplacementExpression);
	}

	public MissingDataRow(String fieldName) {
		this();
		this.setFieldName(fieldName);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getMissingDataValueExpression() {
		return missingDataValueExpression;
	}

	public void setMissingDataValueExpression(String missingDataValueExpression) {
		this.missingDataValueExpression = missingDataValueExpression;
	}

	@JsonIgnore
	public Evaluator.Holder getMissingDataValueExpressionHolder() {
		return missingDataValueExpressionHolder;
	}

	@JsonIgnore
	public void setMissingDataValueExpressionHolder(Evaluator.Holder missingDataValueExpressionHolder) {
		this.missingDataValueExpressionHolder = missingDataValueExpressionHolder;
	}

	@JsonIgnore
	public Object calculateMissingDataValueExpression(Object[] tupleObjs, RuntimeEnv runtimeEnv) throws StreamBaseException {
		// Holders are never filled in by this class, so evaluation yields null until a caller
		// assigns one through the setter; the evaluable is created anew on each call rather than
		// cached.
		Evaluator.Evaluable evaluable = getMissingDataValueExpressionHolder() == null ? null : getMissingDataValueExpressionHolder().createEvaluable(runtimeEnv);
		if (evaluable != null) {
			evaluable.init();
			evaluable.calculate(tupleObjs);
			evaluable.release();
			return evaluable.getResult();
		}
		return null;
	}

	public String getMissingDataReplacementExpression() {
		return missingDataReplacementExpression;
	}

	public void setMissingDataReplacementExpression(String missingDataReplacementExpression) {
		this.missingDataReplacementExpression = missingDataReplacementExpression;
	}

	@JsonIgnore
	public Evaluator.Holder getMissingDataReplacementExpressionHolder() {
		return missingDataReplacementExpressionHolder;
	}

	@JsonIgnore
	public void setMissingDataReplacementExpressionHolder(Evaluator.Holder missingDataReplacementExpressionHolder) {
		this.missingDataReplacementExpressionHolder = missingDataReplacementExpressionHolder;
	}

	@JsonIgnore
	public Object calculateMissingDataReplacementExpression(Object[] tupleObjs, RuntimeEnv runtimeEnv) throws StreamBaseException {
		// Follows the same steps as the check: a missing holder returns null, which the caller
		// turns into a null field.
		Evaluator.Evaluable evaluable = getMissingDataReplacementExpressionHolder() == null ? null : getMissingDataReplacementExpressionHolder().createEvaluable(runtimeEnv);
		if (evaluable != null) {
			evaluable.init();
			evaluable.calculate(tupleObjs);
			evaluable.release();
			return evaluable.getResult();
		}
		return null;
	}

}
