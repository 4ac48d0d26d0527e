/*
 * Keeps one default-expression evaluator for each field name, built only for property rows whose
 * default expression is not empty. incr feeds each tuple's values to all of the evaluators.
 * calculate looks up the evaluator for a row's field and returns its current result, or null when
 * that field has none.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FieldGatherDefaultExpression
{
    /**
     * Keyed by field name. If two rows share a name, HashMap.put keeps only the later row's
     * evaluator.
     */
    private final Map<String, FieldGatherDefaultExpressionRow> rows;
    private final RuntimeEnv env;
    
    public FieldGatherDefaultExpression(RuntimeEnv env, Collection<FieldGatherPropertiesRow> dataRows) throws StreamBaseException
    {
        this.env = env;
        this.rows = new HashMap<>();
        for (FieldGatherPropertiesRow dataRow : dataRows)
        {
            if (!Util.isEmpty(dataRow.getDefaultExpression()))
                rows.put(dataRow.getFieldName(), new FieldGatherDefaultExpressionRow(this.env, dataRow));
        }
    }
    
    public void incr(Object[] objs) throws StreamBaseException
    {
        for (FieldGatherDefaultExpressionRow row : rows.values())
        {
            row.incr(objs);
        }
    }
    
    public Object calculate(FieldGatherPropertiesRow row) throws StreamBaseException
    {
        FieldGatherDefaultExpressionRow expressionRow = rows.get(row.getFieldName());
        return expressionRow == null ? null : expressionRow.calculate();
    }
}
