package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * Base class for all CRUD operations for ActiveSpaces.
 */
public abstract class ASCRUD extends ASBase implements Parameterizable
{
    public static final long serialVersionUID = 1255442754377L;

    public static final String FLDNAME_RESULTS_INPUT = "input";
    public static final String FLDNAME_RESULTS_ROW = "row";

    protected Schema.Field outFldResultsInput = null;
    protected Schema.Field outFldResultsRow = null;

    protected String OPERATOR_SHORT_NAME = "ActiveSpaces Operator";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces";

    public ASCRUD()
    {

    }

    /**
     * One input port; one output port, or two with the status port.
     */
    public PortCounts getPortCounts() throws com.melnodor.sb.operator.TypecheckException
    {
        return new PortCounts(this.inPorts, this.getNumOutputPorts());
    }

    /**
     * Validates operator settings at typecheck time.
     * 
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        super.typecheck();

        // Checked after super.typecheck, so configuration and datagrid errors are reported first.
        this.requireInputPortCount(this.inPorts);

        // A table name made only of whitespace counts as missing.
        if (this.tableName == null || this.tableName.trim().isEmpty())
        {
            throw new PropertyTypecheckException(this, ASCRUDBeanInfo.TABLE_PROPERTY_NAME, "Table Name field must be filled in");
        }
    }
    
    /**
     * Validates that the given schema is valid for this operation. Throws TypecheckException if not compatible.
     * 
     * @param cmdSchema
     * @throws TypecheckException
     */
    @Override
    protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
        // Here _ttl is a top-level field of the command tuple, not a field of each row as in
        // ASBatched.
        if (supportsTTLField()) {
            AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, FLDNAME_INPUT_TTL, false);
        }
    }

    /**
     * Creates the schema of the results port.
     * 
     * @return the results schema
     */
    @Override
    protected Schema createResultsSchema() {
        Schema payload = getColumnsSchema();
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

        // construct the output schema
        // input must have the same type as what is seen on the input port.
        fields.add(new Schema.Field(FLDNAME_RESULTS_INPUT, "The input values that triggered the emission of this tuple", CompleteDataType.forTuple(this
                .getInputSchema(0))));
        // One row per output tuple; its description says a null row marks the end of the result
        // set.
        fields.add(new Schema.Field(FLDNAME_RESULTS_ROW,
                "One row in the result set returned by executing the query, or null when all rows have been output", CompleteDataType.forTuple(payload)));

        return new Schema(null, fields);
    }


    /**
     * Caches the _ttl field of the command input, if present.
     */
    @Override
    protected void cacheInputFields() {
        super.cacheInputFields();

        Schema inCmdSchema = this.getInputSchema(COMMAND_INPUT_PORT);
        // Null when the command tuple has no _ttl field, in any case.
        inFldTTL = getFieldIgnoreCase(inCmdSchema, FLDNAME_INPUT_TTL);
    }

    /**
     * Caches the fields of the results port.
     */
    @Override
    protected void cacheOutputFields() {
        super.cacheOutputFields();

        Schema outResultsSchema = this.getOutputSchema(RESULTS_OUTPUT_PORT);
        // The results fields are cached only when output port 0 has a schema.
        if (outResultsSchema != null) {
            outFldResultsInput = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_INPUT);
            outFldResultsRow = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ROW);
        }
    }
}
