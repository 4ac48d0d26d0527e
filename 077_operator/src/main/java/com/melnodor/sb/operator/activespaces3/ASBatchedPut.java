/*
 * Batched put operator; it accepts a time-to-live per row, so typecheck requires a long _ttl field
 * in every row tuple and init caches that field for the helper.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Parameterizable;

/**
 * ActiveSpaces Batched Put Operator
 * 
 */
public class ASBatchedPut extends ASBatched implements Parameterizable {
    public static final long serialVersionUID = 2187442297334L;
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Batched Put";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Batched Put Operations";

    public ASBatchedPut()
    {
        this.setPortHints(this.inPorts, this.getNumOutputPorts());
        this.setDisplayName(OPERATOR_NAME);
        this.setShortDisplayName(OPERATOR_SHORT_NAME);
    }

    @Override
    protected boolean supportsTTLField() {
        return true;
    }

    @Override
    protected String getHelperClassName() {
        // Loaded by ASBase.init; if loading fails the error is logged and sent, the helper stays
        // null, and tuples are then ignored.
        return "com.melnodor.sb.operator.activespaces3.BatchedPutHelper";
    }
}
