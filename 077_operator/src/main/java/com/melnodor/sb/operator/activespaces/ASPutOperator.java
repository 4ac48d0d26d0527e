/*
 * Describes the put operator at the schema level. It proposes an input command schema that nests
 * the configured tuple schema beside boolean and long option fields. It rejects a command schema
 * whose nested tuple fields differ from that configured schema, builds a result schema with an
 * optional passthrough field, and supplies the name of the helper class used at runtime.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.IOutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the StreamBase functional logic portion of the "Active Spaces Put" 
 * operator. 
 */
public class ASPutOperator extends ASOperatorBase implements IOutputAdapter {

	private static final long serialVersionUID = 8484505103335484332L;
	
	/**
	 * These are instance fields, not constants, so they are set only after super() returns; the
	 * constructor body can read them, but the base constructor cannot.
	 */
	protected String OPERATOR_SHORT_NAME = 
			"TIBCO ActiveSpaces 2 Put";
	protected String OPERATOR_NAME = 
			"TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Put Operations";


/**
 * Construct a new operator and call super(). <em>Note that this constructor
 * may be called multiple times</em> by design-time tools loading and inspecting
 * this operator.
 */
	public ASPutOperator() {
		super();
		setPortHints(1, 1);
		setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("Put, which adds to the Space.");
        
	}
	
@Override
public Schema[] getProposedInputSchemas(String mainName) {
	
	// The nested asTuple field and the second proposed schema both come from
	// getActiveSpacesTupleSchema(), which keeps them identical.
	Schema sch = new Schema(mainName+"CommandInputSchema",
		new Schema.Field[] {
			new Schema.Field("asTuple", 
			          CompleteDataType.forTuple(getActiveSpacesTupleSchema())),
			new Schema.Field("forget", CompleteDataType.forBoolean()),
			new Schema.Field("route", CompleteDataType.forBoolean()),
			new Schema.Field("lock", CompleteDataType.forBoolean()),
			new Schema.Field("unlock", CompleteDataType.forBoolean()),
			new Schema.Field("lockWait", CompleteDataType.forLong()),
			new Schema.Field("ttl", CompleteDataType.forLong()),
	});
	
	// The proposal is two schemas: the full command schema first, then the bare nested tuple
	// schema.
	return new Schema[] {
			sch,
			getActiveSpacesTupleSchema()
		};
}

@Override
protected void validateCmdSchema(Schema cmdSchema, Schema nested)
		throws TypecheckException {
	
	// These presence and type checks run before the field lookup at 77.
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.TUPLE, "asTuple");
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "forget", false);
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "route", false);
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "lock", false);
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "unlock", false);
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "lockWait", false);
	AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "ttl", false);
	
	try {
		Schema fieldSchema = cmdSchema.getField("asTuple").getCompleteDataType().getSchema();
	    // Only the field lists are compared, not the schema names.
	    if( !fieldSchema.sameFieldsAs(nested) ) {
	    	throw new TypecheckException(String.format(
	    			         "Expected schema of tuple field %s on the input port to match the schema defined in the 'Edit Schemas' tab", 
	    			         "asTuple"));
	     }
    }
    catch (TupleException e) {
  	   // ignored
	}
}

@Override
protected Schema createResultsSchema() {
	// With a command schema that has no passthrough part, the result holds only asTuple; with one,
	// it holds asTuple and then passthrough.
	List<Schema.Field> fields = new ArrayList<Schema.Field>();
	Schema asSch = getActiveSpacesTupleSchema();
	fields.add(new Schema.Field("asTuple", CompleteDataType.forTuple(asSch)));
	Schema ptSch = getPassthroughField(this.cmdSchema);
	if (ptSch != null)
		fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));
	return new Schema(null, fields);
}

@Override
protected String getHelperClassName() {
	// The class is named by a string, so the compiler will not catch a rename or move of the
	// helper class.
	return "com.melnodor.sb.operator.activespaces.ASPutHelper";
}
}
