/*
 * Query operator: typecheck runs the base checks before it requires the input port count, and
 * validateCmdSchema checks that the command port has a string query field plus prefetch (long) and
 * consistency (string) fields. createResultsSchema pairs the triggering input tuple with one
 * result row, and cacheOutputFields resolves those two output fields for the runtime helper that
 * getHelperClassName names. Output fields are resolved only when output port 0 has a schema.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * Operator for the various Query operations
 */
public class ASQuery extends ASBase implements Parameterizable {
    public static final long serialVersionUID = 1244556754377L;

    public static final String FLDNAME_INPUT_QUERY = "query";
    public static final String FLDNAME_INPUT_PREFETCH = "prefetch";
    public static final String FLDNAME_INPUT_CONSISTENCY = "consistency";
    public static final String FLDNAME_RESULTS_INPUT = "input";
    public static final String FLDNAME_RESULTS_ROW = "row";

    /**
     * These hold the resolved schema fields; they stay null until validateCmdSchema and
     * cacheOutputFields have run.
     */
    protected Field inFldQuery = null;
    protected Field inFldPrefetch = null;
    protected Field inFldConsistency = null;
    protected Field outFldResultsInput = null;
    protected Field outFldResultsRow = null;

    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Query";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Query Operations";

    /**
     * Constructor
     */
    public ASQuery() {
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(this.OPERATOR_NAME);
        setShortDisplayName(this.OPERATOR_SHORT_NAME);
    }

    @Override
    protected String getHelperClassName() {
        return "com.melnodor.sb.operator.activespaces3.QueryHelper";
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
        this.inFldQuery = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_QUERY);
        // prefetch and consistency are checked with an extra false argument, which the query check
        // does not pass.
        this.inFldPrefetch = AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, FLDNAME_INPUT_PREFETCH, false);
        this.inFldConsistency = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_CONSISTENCY, false);
    }

    @Override
    protected Schema createResultsSchema() {
        // The row field uses the configured columns schema, while the input field takes the schema
        // of input port 0, so emitted tuples carry the whole trigger.
        Schema payload = getColumnsSchema();
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field(FLDNAME_RESULTS_INPUT,
                "The input values that triggered the emission of this tuple",
                CompleteDataType.forTuple(this.getInputSchema(0))));
        fields.add(new Field(FLDNAME_RESULTS_ROW,
                "One row in the result set returned by executing the query, or "
                        + "null when all rows have been output",
                CompleteDataType.forTuple(payload)));
        // The results schema is built without a name, from just these two fields in this order.
        return new Schema(null, fields);
    }

    @Override
    protected void cacheOutputFields() {
        // The base class caches its fields first; the query-specific lookups follow.
        super.cacheOutputFields();
        Schema outResultsSchema = this.getOutputSchema(0);
        // Without an output schema the two result fields keep their earlier values, which are null
        // unless set before.
        if ( outResultsSchema != null ) {
            // Lookups ignore case, so an output field spelled Row still matches.
            this.outFldResultsInput = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_INPUT);
            this.outFldResultsRow = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ROW);
        }
    }
}
