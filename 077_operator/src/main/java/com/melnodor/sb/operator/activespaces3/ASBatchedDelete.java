/*
 * Batched delete operator; the base classes do the checks and schemas, and the work is done by the
 * helper class named here, which ASBase.init loads by reflection.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Parameterizable;

/**
 * ActiveSpaces Batched Delete Operator
 */
public class ASBatchedDelete extends ASBatched implements Parameterizable {
    public static final long serialVersionUID = 2178442279337L;
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Batched Delete";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Batched Delete Operations";

    public ASBatchedDelete()
    {
        this.setPortHints(this.inPorts, this.getNumOutputPorts());
        this.setDisplayName(OPERATOR_NAME);
        this.setShortDisplayName(OPERATOR_SHORT_NAME);
    }

    @Override
    protected String getHelperClassName() {
        // Must be the fully qualified name of a class that implements IASHelper, since init casts
        // the new instance to it.
        return "com.melnodor.sb.operator.activespaces3.BatchedDeleteHelper";
    }
}
