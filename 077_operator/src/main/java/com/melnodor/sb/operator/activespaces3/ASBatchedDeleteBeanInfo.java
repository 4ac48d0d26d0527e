package com.melnodor.sb.operator.activespaces3;

/**
 * BeanInfo for ASBatchedDelete
 * 
 * Defines the parameters to be added to the Operator's
 * property map.
 */
public class ASBatchedDeleteBeanInfo extends ASBatchedBeanInfo
{
    /**
     * Delete returns no rows, so no columns schema is asked for.
     */
    @Override
    protected boolean needsResultSetProperty() {
        return false;
    }
}
