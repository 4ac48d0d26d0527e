/*
 * Base for batched ActiveSpaces operators whose single input tuple carries a list of rows.
 * typecheck runs the ASBase checks first, which load gridSection, then rejects transacted data
 * grids and a blank table name. validateCmdSchema, called from ASBase.typecheck, requires a
 * list<tuple> rows field, and createResultsSchema builds the output from the whole input tuple, a
 * failure count and optionally the returned rows. At init the cache methods look up those fields
 * for the helper, and subclasses turn features on through needsResultRows and supportsTTLField.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

public abstract class ASBatched extends ASBase implements Parameterizable
{
    public static final long serialVersionUID = 1255447774377L;

    public static final String FLDNAME_RESULTS_INPUT = "input";
    public static final String FLDNAME_RESULTS_ROWS = "rows";
    public static final String FLDNAME_RESULTS_NUMFAILED = "numberOfFailures";

    public static final String FLDNAME_INPUT_ROWS = "rows";


    protected Schema.Field outFldResultsInput = null;
    protected Schema.Field outFldResultsRows = null;
    protected Schema.Field outFldResultsNumFails = null;

    protected Schema.Field inFldRows = null;

    protected String OPERATOR_SHORT_NAME = "ActiveSpaces Operator";
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces";

    public ASBatched()
    {

    }

    /**
     * One input port, plus one or two outputs depending on whether the status port is enabled.
     */
    public PortCounts getPortCounts() throws TypecheckException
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
        // Must run first: it creates configMgr and sets gridSection, which the transacted check
        // below reads.
        super.typecheck();
        
        // A grid whose transacted-session setting is true fails typecheck, with the error attached
        // to the datagridID property.
        if( this.gridSection.getValAsBool("transacted-session")) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Data grid definition '");
        	sb.append(getDatagridID());
        	sb.append("' is configured as transacted (see '");
        	sb.append("transacted-session");
        	sb.append("' setting). This operator may not be used in a transacted session");
        	throw new PropertyTypecheckException(this, ASBatchedBeanInfo.DG_PROPERTY_NAME, sb.toString());
        }

        this.requireInputPortCount(this.inPorts);

        // A table name of only spaces counts as missing.
        if (this.tableName == null || this.tableName.trim().isEmpty())
        {
            throw new PropertyTypecheckException(this, ASBatchedBeanInfo.TABLE_PROPERTY_NAME, "Table Name field must be filled in");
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
        // The rows list must hold tuples; a list of any other element type fails with the message
        // below.
        this.inFldRows = AdapterUtil.ensureFieldExists(cmdSchema, DataType.LIST, FLDNAME_INPUT_ROWS);
        if (inFldRows.getElementType().getDataType() != DataType.TUPLE) {
            throw new TypecheckException("Field " + FLDNAME_INPUT_ROWS + " must be of type list<tuple>");
        }

        // For operators that accept a time-to-live, each row tuple must carry a long _ttl field.
        if (this.supportsTTLField()) {
            Schema rowSchema = inFldRows.getElementType().getSchema();
            AdapterUtil.ensureFieldExists(rowSchema, DataType.LONG, FLDNAME_INPUT_TTL);
        }
    }

    /**
     * Creates the schema of the results port.
     * 
     * @return the results schema
     */
    @Override
    protected Schema createResultsSchema() {
        // Fields, in order: input, holding the whole input tuple; numberOfFailures, an int; and,
        // only when needsResultRows is true, rows, a list of tuples in the columns schema. For
        // example, a put yields two fields and a get three.
        Schema payload = getColumnsSchema();
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

        // construct the output schema
        // input must have the same type as what is seen on the input port.
        fields.add(new Schema.Field(FLDNAME_RESULTS_INPUT, "The input values that triggered the emission of this tuple", CompleteDataType.forTuple(this
                .getInputSchema(0))));
        fields.add(new Schema.Field(FLDNAME_RESULTS_NUMFAILED, "The number of failed operations while executing this query", CompleteDataType.forInt()));
        if (needsResultRows()) {
            fields
                    .add(new Schema.Field(FLDNAME_RESULTS_ROWS, "Every row returned by executing the query. Only populated when numberOfFailures is 0",
                            CompleteDataType.forList(CompleteDataType.forTuple(payload))));
        }

        return new Schema(null, fields);
    }


    /**
     * Caches the _ttl field of the input rows when the operator supports it.
     */
    @Override
    protected void cacheInputFields() {
        super.cacheInputFields();

        // Lookups ignore case, so a field named ROWS or _TTL is still found; inFldTTL stays null
        // when no rows field is found.
        Schema sch = getInputSchema(0);
        if (supportsTTLField()) {
            Schema.Field fldRows = getFieldIgnoreCase(sch, FLDNAME_INPUT_ROWS);
            if (fldRows != null) {
                inFldTTL = getFieldIgnoreCase(fldRows.getElementType().getSchema(), FLDNAME_INPUT_TTL);
            }
        }

    }

    /**
     * Caches the fields of the results port.
     */
    @Override
    protected void cacheOutputFields() {
        super.cacheOutputFields();
        // Any field not found leaves its cache null, and rows is only looked up when the subclass
        // reports it.
        Schema outResultsSchema = getOutputSchema(RESULTS_OUTPUT_PORT);

        if (outResultsSchema != null) {
            outFldResultsInput = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_INPUT);
            outFldResultsNumFails = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_NUMFAILED);

            if (needsResultRows()) {
                outFldResultsRows = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ROWS);
            }
        }
    }

    /**
     * Returns whether this query returns rows. If true, this calls createResultsSchema include the "rows" field and cacheOutputFields will set it.
     * 
     * @return whether results should include rows.
     */
    protected boolean needsResultRows() {
        // Default: no rows field, as for the delete and put operators.
        return false;
    }

}
