/*
 * Put operator built on the CRUD operator base. The constructor sets port hints and both display
 * names, getHelperClassName names PutHelper as the class that performs the operation at runtime,
 * and supportsTTLField answers true.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Parameterizable;

/**
 * Operator for the various Put operations
 */
public class ASPut extends ASCRUD implements Parameterizable {
    public static final long serialVersionUID = 1287352714334L;

    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Put";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Put Operations";

    /**
     * Constructor
     */
    public ASPut() {
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(this.OPERATOR_NAME);
        setShortDisplayName(this.OPERATOR_SHORT_NAME);
    }

    @Override
    protected String getHelperClassName() {
        return "com.melnodor.sb.operator.activespaces3.PutHelper";
    }

    @Override
    protected boolean supportsTTLField() {
        return true;
    }
}
