package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.operator.Parameterizable;

import java.util.ArrayList;

/**
 * This class represents the ASAdapter Delete Operator
 * <br>
 * Its purpose is to tailor ASCRUD for this particular operation.
 * <br><br>
 * A Delete operation removes a row with the matching key.
 * The results tuple contains the input tuple that triggered the operation.
 */
public class ASDelete extends ASCRUD implements Parameterizable {

 	/**
	 * Default serial version UID
	 */
	public static final long serialVersionUID = 2187352714334L;

    /**
     * The name of this operator for the workflow and tree views
     */
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces Delete";
    /**
     * The name of this operator for property sheet header
     */
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for ActiveSpaces Delete Operations";


	/**
	 * Constructor
	 */
	public ASDelete() {
		// set the port hints and the names shown
		// on the Operator palette and on the EventFlow canvas
        setPortHints(inPorts, getNumOutputPorts());
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
	}


	@Override
	protected Schema createResultsSchema() {
    	// The results tuple has a single field, "input", holding port 0's whole input tuple; no
    	// row data is returned.
    	ArrayList<Field> fields=new ArrayList<Field>();
    	fields.add(new Field("input","The input values that triggered the emission of this tuple",
    			CompleteDataType.forTuple(getInputSchema(0))));
    	// The schema has no name, only the one field.
    	return new Schema(null,fields);
	}

    @Override
	protected String getHelperClassName() {
		// The helper is named by a string, so the compiler won't catch a rename of DeleteHelper.
		return "com.melnodor.sb.operator.activespaces3.DeleteHelper";
	}

}
