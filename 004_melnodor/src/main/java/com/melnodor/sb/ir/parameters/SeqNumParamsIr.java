package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the sequence-number operator: an optional output field, a required sequence id, a
 * required update expression, and a storage method.
 */
public class SeqNumParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
	public final static String TYPE = "seqnum";

    private static final Desc<String> OUTPUT_FIELD =
        new Desc<String>("output-field", "");
    /**
     * sequence-id and update-expression are required, while output-field is not, so an empty
     * output field is allowed.
     */
    private static final Desc<String> SEQ_ID =
        new Desc<String>("sequence-id", "")
            .required();
    private static final Desc<String> UPDATE_EXPR =
        new Desc<String>("update-expression", "")
            .required().expr();
    
	/**
	 * createNew and createEmpty both return a plain new instance; this operator has no separate
	 * default template.
	 */
	public static SeqNumParamsIr createNew(LocatedItem location) {
		return new SeqNumParamsIr(location);
	}

	public static SeqNumParamsIr createEmpty(LocatedItem location) {
		return new SeqNumParamsIr(location);
	}

    private final AttrString outputField;
    private final AttrString sequenceId;
    private final AttrString updateExpression;
    private final AttrStorageMethod storageMethod;

    public SeqNumParamsIr(LocatedItem location) {
    	super(location);
    	outputField = new AttrString(OUTPUT_FIELD, location);
    	sequenceId = new AttrString(SEQ_ID, location);
    	updateExpression = new AttrString(UPDATE_EXPR, location);
    	storageMethod = new AttrStorageMethod(location);
    }

	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSeqNumParams(this);
	}

	/**
	 * Built through the accessors in this fixed order; a new parameter must be added here to be
	 * included.
	 */
	public List<? extends IrObj> getOperatorParams() {
		return children(outputField(), 
				        sequenceId(),
				        updateExpression(),
				        getAttrStorageMethod());
	}

	/**
	 * An optional name of an output field, in which the sequence number 
	 * value should be replaced.
	 */
	public AttrString outputField() { return outputField; }
	
	/**
	 * The name of a sequence whose value will be used to substitute
	 * in output fields or when evaluating updateExpression()
	 */
	public AttrString sequenceId() { return sequenceId; }

	/**
	 * An expression (based on sequence-id) that is applied to the sequence and 
	 * should typically result in a new unique value for the hidden state field 
	 * that will be substituted in the tuple put to the output port(s).
	 */
	public AttrString updateExpression() { return updateExpression; }

	public AttrStorageMethod getAttrStorageMethod() { return storageMethod; }

}
