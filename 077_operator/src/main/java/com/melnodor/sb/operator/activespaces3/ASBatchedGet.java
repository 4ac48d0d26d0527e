/*
 * Batched get operator; unlike delete and put it reports result rows, so its results port gains a
 * rows list in the columns schema.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Parameterizable;

/**
 * ActiveSpaces Batched Get Operator
 * 
 */
public class ASBatchedGet extends ASBatched implements Parameterizable {
    public static final long serialVersionUID = 2187442279334L;
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Batched Get";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Batched Get Operations";

    public ASBatchedGet()
    {
        // enableStatusPort is still false while the constructor runs, so the hint here is one
        // input and one output.
        this.setPortHints(this.inPorts, this.getNumOutputPorts());
        this.setDisplayName(OPERATOR_NAME);
        this.setShortDisplayName(OPERATOR_SHORT_NAME);
    }

    @Override
    protected boolean needsResultRows() {
        return true;
    }


    @Override
    protected String getHelperClassName() {
        return "com.melnodor.sb.operator.activespaces3.BatchedGetHelper";
    }
}
