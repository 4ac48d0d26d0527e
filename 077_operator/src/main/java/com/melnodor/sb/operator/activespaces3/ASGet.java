package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Parameterizable;

/**
 * This class represents the ASAdapter Get Operator
 * <br>
 * Its purpose is to tailor ASCRUD to this particular operation. 
 * <br><br>
 * A Get operation selects the rows matching the key.
 */
public class ASGet extends ASCRUD implements Parameterizable {

 	/**
	 * Default serial version UID
	 */
	public static final long serialVersionUID = 2187352279334L;

    /**
     * The name of this operator for the workflow and tree views
     */
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Get";
    /**
     * The name of this operator for property sheet header
     */
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Get Operations";


	/**
	 * Constructor
	 */
	public ASGet() {
		// set the port hints and the names shown
		// on the Operator palette and on the EventFlow canvas
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
	}


	@Override
    protected String getHelperClassName() {
		// The helper is named by a string, so the compiler won't catch a rename of GetHelper. With
		// no results schema override here, ASCRUD's applies.
		return "com.melnodor.sb.operator.activespaces3.GetHelper";
	}

}
