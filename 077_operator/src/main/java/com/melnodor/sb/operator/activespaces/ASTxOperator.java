package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.IOutputAdapter;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the StreamBase functional logic portion of the "Active Spaces Transaction" 
 * operator. 
 */
public class ASTxOperator extends ASOperatorBase implements IOutputAdapter {

	private static final long serialVersionUID = 8484501103135336332L;
	
	protected String OPERATOR_SHORT_NAME = 
			"TIBCO ActiveSpaces 2 Transaction Operations";
	protected String OPERATOR_NAME = 
			"TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Transaction Operations";
	
    /**
     * toString returns the display label ("Begin", "Commit", "Rollback"), not the constant name.
     */
    public enum SupportedOperations {OP_BEGIN("Begin"), OP_COMMIT("Commit"), OP_ROLLBACK("Rollback"); 
    private final String op;
    
    SupportedOperations(String opname) {this.op=opname;}
    @Override
    public String toString() {return op;}
    };
	
	/**
	 * This is set through the "operation" bean property. It stays null until configured, and the
	 * helper then takes the rollback branch.
	 */
	private SupportedOperations operation;

/**
 * Construct a new operator and call super(). <em>Note that this constructor
 * may be called multiple times</em> by design-time tools loading and inspecting
 * this operator.
 */
	public ASTxOperator() {
		super();
		setPortHints(1, 1);
		setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("Transaction Operations, which perform Begin, Commit, and Rollback operations on the Space.");
        
	}
	
	/**
	 * Any command schema is accepted. Every input tuple triggers the configured operation whatever
	 * its fields.
	 */
	@Override
	protected void validateCmdSchema(Schema cmdSchema, Schema nested)
			throws TypecheckException {
		// No fixed input fields in this schema.	
	}

	@Override
	protected Schema createResultsSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		Schema ptSch = getPassthroughField(this.cmdSchema);
		if (ptSch != null)
			fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));
		return new Schema(null, fields);
	}

	@Override
	protected String getHelperClassName() {
		// This must match ASTxHelper's fully qualified name, because the helper is loaded by name.
		return "com.melnodor.sb.operator.activespaces.ASTxHelper";
	}

	public SupportedOperations getOperation() {
		return operation;
	}

	public void setOperation(SupportedOperations op) {
		operation = op;
	}
}
