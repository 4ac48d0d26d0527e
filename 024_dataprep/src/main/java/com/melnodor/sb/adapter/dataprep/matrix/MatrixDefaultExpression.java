package com.melnodor.sb.adapter.dataprep.matrix;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one evaluator per field with a default expression, keyed by field name. A later row with
 * the same field name replaces an earlier one.
 */
public class MatrixDefaultExpression {
	
	private final Map<String,MatrixDefaultExpressionRow> rows;
	private final RuntimeEnv env;

    /**
     * Create a new instance of the MatrixDefaultExpression class
     * @param env the runtime environment.
     * @param dataRows the collection of MatrixPropertiesRow records.
     * @throws StreamBaseException when a default expression evaluator cannot be created. 
     */
	public MatrixDefaultExpression(RuntimeEnv env, Collection<MatrixPropertiesRow> dataRows) throws StreamBaseException {
		this.env=env;
		rows=new HashMap<String,MatrixDefaultExpressionRow>();
		for (MatrixPropertiesRow row : dataRows){
			// Rows with an empty default expression get no evaluator, so getResult returns null
			// for them.
			if (!Util.isEmpty(row.getDefaultExpression())){
				rows.put(row.getFieldName(), new MatrixDefaultExpressionRow(this.env, row));
			}
		}
	}
	
    /**
     * Apply the tuple to the default expression evaluators.
     * @param objs the tuple values from which we're making our calculation.
     * @throws StreamBaseException when an evaluator fails to accept the values.
     */
	public void incr(Object[] objs) throws StreamBaseException {
		// Every evaluator receives the same values array. HashMap iteration order is unspecified,
		// so no evaluator may depend on another having run first.
		for (Map.Entry<String, MatrixDefaultExpressionRow> row : rows.entrySet()){
			row.getValue().incr(objs);
		}
	}

    /**
     * Iterate over the collection calling calculate.
     * @throws StreamBaseException if a calculation fails
     */
	public void calculate() throws StreamBaseException {
		// Results read through getResult are only current after this runs, and they stay null
		// before the first call.
		for (MatrixDefaultExpressionRow r : rows.values()){
			r.calculate();
		}
	}
	
    /**
     * Return the value from the map.
     * @param fieldName retrieve the result for this field.
     * @return the result or null if the field name is not found.
     */
	public Object getResult(String fieldName){
		MatrixDefaultExpressionRow r=rows.get(fieldName);
		return (r==null?null:r.getResult());
	}

}
