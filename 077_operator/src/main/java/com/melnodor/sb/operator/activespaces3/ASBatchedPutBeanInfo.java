package com.melnodor.sb.operator.activespaces3;

/**
 * BeanInfo for ASBatchedPut
 * 
 * Defines the parameters to be added to the Operator's
 * property map.
 */
public class ASBatchedPutBeanInfo extends ASBatchedBeanInfo
{
    /**
     * Put returns no rows, so no columns schema is asked for.
     */
    @Override
    protected boolean needsResultSetProperty() {
        return false;
    }
}
