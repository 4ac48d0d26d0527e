/*
 * Transaction operator: its command port must carry a string command field, it defines no results
 * schema, and its single output port is also the status port, which is always enabled. The
 * constructor sets port hints and display names, and runtime work goes to the helper that
 * getHelperClassName names.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Operator for the various Transaction operations
 */
public class ASTxOperator extends ASBase implements Parameterizable {
    public static final long serialVersionUID = 1255442124477L;

    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Transactions";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Transaction Operations";

    public static final String FLDNAME_INPUT_CMD = "command";
    protected Field inFldCommand = null;
    protected Field outFldResultsInput = null;

    /**
     * Constructor
     */
    public ASTxOperator() {
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(this.OPERATOR_NAME);
        setShortDisplayName(this.OPERATOR_SHORT_NAME);
    }

    @Override
    protected String getHelperClassName() {
        return "com.melnodor.sb.operator.activespaces3.TxHelper";
    }

    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(inPorts, getNumOutputPorts());
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        requireInputPortCount(this.inPorts);
    }

    @Override
    protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
        // command is required to be a string, and the resolved field is kept for the helper.
        this.inFldCommand = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_CMD);
    }

    @Override
    protected Schema createResultsSchema() {
        // No results schema: transaction commands produce status output only.
        return null;
    }

    @Override
    public boolean getEnableStatusPort() {
        return true;
    }

    @Override
    public int getNumOutputPorts() {
        // Exactly one output port, and getStatusPort marks that same port 0 as the status port.
        return 1;
    }

    @Override
    public int getStatusPort() {
        return 0;
    }
}
