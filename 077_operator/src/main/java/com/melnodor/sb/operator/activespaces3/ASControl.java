package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

/**
 * This class represents the ASAdapter Control Operator
 */
public class ASControl extends ASBase implements Parameterizable {

 	/**
	 * Default serial version UID
	 */
	public static final long serialVersionUID = 12212342754377L;
	/**
	 * The control input command field
	 */
	public static final String FLDNAME_COMMAND_CMD = "command";
	/**
	 * The control input command param1 field
	 */
	public static final String FLDNAME_COMMAND_PARAM1 = "param1";

    /**
     * The name of this operator for the workflow and tree views
     */
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Control";
    /**
     * The name of this operator for property sheet header
     */
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Control Operations";


	/**
	 * Constructor
	 */
	public ASControl() {
		// set the port hints and the names shown
		// on the Operator palette and on the EventFlow canvas
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
	}

    /**
     * Port counts match the constructor's port hints: inPorts inputs and a single output.
     */
    public PortCounts getPortCounts() throws TypecheckException {
    	return new PortCounts(inPorts, getNumOutputPorts());
    }

    @Override
	public void typecheck() throws TypecheckException {
		// Base class checks run before the input port count is enforced.
		super.typecheck();

		// Check that the number of input arcs meets assumed requirements
		requireInputPortCount(inPorts);
	}

	@Override
    protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
		// "command" must be a string field. "param1" is checked with false, which makes it
		// optional, just as the Listen filter is.
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_COMMAND_CMD);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_COMMAND_PARAM1, false);
	}


	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.operator.activespaces3.ControlHelper";
	}

	@Override
	protected Schema createResultsSchema() {
		// There is no results schema; the only output port carries status.
		return null;
	}

    @Override
	public boolean getEnableStatusPort() {
		// Always on, so ASControlBeanInfo hides the status port property.
		return true;
	}

    //Ports: 1 output
	@Override
    public int getNumOutputPorts() {
    	return 1;
    }

    @Override
    public int getStatusPort() {
    	// Port 0 is both the only output and the status port.
    	return 0;
    }

}
