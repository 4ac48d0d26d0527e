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
 * This class represents the ASAdapter Listen Operator
 * <br><br>
 * A Listen operation registers a listener on a table.
 * The operator expects a tuple on the control port specifying the action, the listener ID,
 * the table and optionally a filter. <br>
 * <br>
 * While listening, it emits event tuples on the results port containing the input tuple,
 * the listener ID, the event type, the row before and after the change, and error information if applicable.
 */
public class ASListen extends ASBase implements Parameterizable {

 	/**
	 * Default serial version UID
	 */
	public static final long serialVersionUID = 1244532154377L;
	/**
	 * Command field names: action, listenerID and table are required strings; filter is optional.
	 */
	public static final String FLDNAME_INPUT_ACTION = "action";
	public static final String FLDNAME_INPUT_ID = "listenerID";
	public static final String FLDNAME_INPUT_TABLE = "table";
	public static final String FLDNAME_INPUT_FILTER = "filter";

	public static final String FLDNAME_RESULTS_INPUT = "input";

	/**
	 * The results "listenerID" reuses the command field's name.
	 */
	public static final String FLDNAME_RESULTS_ID = "listenerID";
	public static final String FLDNAME_RESULTS_EVTTYPE = "eventType";
	public static final String FLDNAME_RESULTS_OLDROW = "oldrow";
	public static final String FLDNAME_RESULTS_NEWROW = "newrow";
	public static final String FLDNAME_RESULTS_ERRCODE = "errorCode";
	public static final String FLDNAME_RESULTS_ERRDESC = "errorDescription";
	
	/**
	 * The action field of the input tuple.
	 */
	protected Field inFldAction = null;
	/**
	 * The id field. This will be sent back with the results.
	 */
	protected Field inFldID = null;
	/**
	 * Filled in by validateCmdSchema during typecheck.
	 */
	protected Field inFldTable = null;
	protected Field inFldFilter = null;
	
	/**
	 * The input tuple field
	 */
	protected Field outFldResultsInput = null;
	/**
	 * The row before change
	 */
	protected Field outFldResultsOldRow = null;
	/**
	 * The row after change
	 */
	protected Field outFldResultsNewRow = null;
	/**
	 * The id of the listener that returned the event.
	 */
	protected Field outFldResultsID = null;
	/**
	 * The type of event
	 */
	protected Field outFldResultsEventType = null;
	/**
	 * The error code, if applicable
	 */
	protected Field outFldResultsErrCode = null;
	/**
	 * The error description, if applicable
	 */
	protected Field outFldResultsErrDesc = null;

    /**
     * The name of this operator for the workflow and tree views
     */
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Listen";
    /**
     * The name of this operator for property sheet header
     */
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Listen Operations";


	/**
	 * Constructor
	 */
	public ASListen() {
		// set the port hints and the names shown
		// on the Operator palette and on the EventFlow canvas
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
	}

	@Override
    protected String getHelperClassName() {
		return "com.melnodor.sb.operator.activespaces3.ListenHelper";
	}

    /**
     * Port counts match the constructor's port hints: inPorts inputs and one results output.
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
		// The returned fields are cached for runtime use, and the false flag makes filter
		// optional.
		inFldAction = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_ACTION);
		inFldID = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_ID);
		inFldTable = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_TABLE);
		inFldFilter = AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, FLDNAME_INPUT_FILTER, false);
	}

    @Override
	protected Schema createResultsSchema() {
    	// oldrow and newrow share this one columns schema, so both carry the same row layout.
    	Schema payload = getColumnsSchema();
    	ArrayList<Field> fields=new ArrayList<Field>();
    	// "input" always uses port 0's schema.
    	fields.add(new Field(FLDNAME_RESULTS_INPUT,"The input values that triggered the emission of this tuple",
    			CompleteDataType.forTuple(getInputSchema(0))));
    	fields.add(new Field(FLDNAME_RESULTS_ID,"The ID of the listener that triggered the emission of this tuple",
    			CompleteDataType.forString()));
    	fields.add(new Field(FLDNAME_RESULTS_EVTTYPE,"The type of event that triggered the emission of this tuple",
    			CompleteDataType.forString()));
    	fields.add(new Field(FLDNAME_RESULTS_OLDROW,"The row as it was before this event if applicable, or null otherwise",
    			CompleteDataType.forTuple(payload)));
    	fields.add(new Field(FLDNAME_RESULTS_NEWROW,"The row as it is after this event if applicable, or null otherwise",
    			CompleteDataType.forTuple(payload)));
    	// The error code is an int and the description a string; both are null unless the event is
    	// an error.
    	fields.add(new Field(FLDNAME_RESULTS_ERRCODE,"The code of the error represented by this event if applicable, or null otherwise",
    			CompleteDataType.forInt()));
    	fields.add(new Field(FLDNAME_RESULTS_ERRDESC,"The description of the error represented by this event if applicable, or null otherwise",
    			CompleteDataType.forString()));
    	return new Schema(null,fields);
	}


	@Override
	protected void cacheOutputFields() {
		// Superclass fields are cached first. The lookups ignore case, so an output field "NewRow"
		// still matches. A null output schema leaves every field null.
		super.cacheOutputFields();
		Schema outResultsSchema  = getOutputSchema(0);
		if (outResultsSchema != null) {
			outFldResultsInput = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_INPUT);
			outFldResultsID = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ID);
			outFldResultsEventType = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_EVTTYPE);
			outFldResultsOldRow = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_OLDROW);
			outFldResultsNewRow = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_NEWROW);
			outFldResultsErrCode = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ERRCODE);
			outFldResultsErrDesc = getFieldIgnoreCase(outResultsSchema, FLDNAME_RESULTS_ERRDESC);
		}
	}

}
