package com.melnodor.sb.operator.activespaces3;

/**
 * BeanInfo for ASBatched
 * 
 * Defines the parameters to be added to the Operator's
 * property map.
 * 
 */
public class ASBatchedBeanInfo extends ASBaseBeanInfo {

    /**
     * Batched operators act on a named table, so Table Name is shown.
     */
    @Override
    protected boolean needsTableProperty() {
        return true;
    }
}
