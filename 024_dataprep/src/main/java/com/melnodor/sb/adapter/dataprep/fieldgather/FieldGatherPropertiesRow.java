/*
 * Describes one field of the field-gather settings: its name, the expression that computes it, an
 * optional default expression, and flags for null suppression and selection. The strings and flags
 * round-trip through JSON, while the compiled Evaluator.Holder objects are marked @JsonIgnore and
 * must be set through their setters after loading. calculateExpression builds a fresh evaluable
 * from the expression holder on every call and evaluates it once against the tuple values it is
 * given.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

public class FieldGatherPropertiesRow
{
    private String fieldName;
    private String expression;
    @JsonIgnore
    private Evaluator.Holder expressionHolder;
    private String defaultExpression;
    @JsonIgnore
    private Evaluator.Holder defaultExpressionHolder;
    private boolean suppressNull;
    private boolean selected;

    /**
     * Jackson uses this constructor, so absent JSON keys leave empty strings and both flags false.
     */
    public FieldGatherPropertiesRow()
    {
        this.setFieldName("");
        this.setExpression("");
        this.setDefaultExpression("");
        this.setSuppressNull(false);
        this.setSelected(false);
    }

	/**
	 * With aggregate set, the field "price" gets the expression "avg(price)"; otherwise the
	 * expression is the bare field name "price". Unlike the schema-based constructor, no data type
	 * is checked here.
	 */
	public FieldGatherPropertiesRow(String fieldName, boolean aggregate) {
		this();
		this.setFieldName(fieldName);
		if (aggregate)
			this.setExpression("avg(" + fieldName + ")");
		else
			this.setExpression(fieldName);
	}

	public FieldGatherPropertiesRow(SchemaFieldIr field, boolean aggregate)
    {
        this();
        this.setFieldName(field.getName());
        if(aggregate)
        {
            // Only DOUBLE, INT and LONG fields are averaged. Every other type, for example a
            // string field "sym", gets "lastval(sym)" instead.
            switch (field.getDataType())
            {
            case DOUBLE:
            case INT:
            case LONG:
                this.setExpression("avg(" + field.getName() + ")");
                break;
            default:
                this.setExpression("lastval(" + field.getName() + ")");
                break;
            }
        }
        else
            this.setExpression(field.getName());
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }
    
    @JsonIgnore
    public Evaluator.Holder getExpressionHolder()
    {
        return expressionHolder;
    }
    
    @JsonIgnore
    public void setExpressionHolder(Evaluator.Holder expressionHolder)
    {
        this.expressionHolder = expressionHolder;
    }

    public String getDefaultExpression()
    {
        return defaultExpression;
    }

    public void setDefaultExpression(String defaultExpression)
    {
        this.defaultExpression = defaultExpression;
    }

    @JsonIgnore
    public Evaluator.Holder getDefaultExpressionHolder()
    {
        return defaultExpressionHolder;
    }

    @JsonIgnore
    public void setDefaultExpressionHolder(Evaluator.Holder defaultExpressionHolder)
    {
        this.defaultExpressionHolder = defaultExpressionHolder;
    }
    
    public Object calculateExpression(Object[] tupleObjs, RuntimeEnv env) throws StreamBaseException
    {
        // Because a new evaluable is created on every call, no aggregate state carries over
        // between tuples. A null holder gives a null result.
        Evaluator.Evaluable evaluable = getExpressionHolder() == null ? null : getExpressionHolder().createEvaluable(env);
        
        if (evaluable != null)
        {
            // init, calculate and release run in that order around a single evaluation, and the
            // result is read last.
            evaluable.init();
            evaluable.calculate(tupleObjs);
            evaluable.release();
            return evaluable.getResult();
        }
        return null;
    }

    public boolean getSuppressNull()
    {
        return suppressNull;
    }

    public void setSuppressNull(boolean suppressNull)
    {
        this.suppressNull = suppressNull;
    }
    
    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
