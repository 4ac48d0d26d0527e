/*
 * Configures the Lock/Unlock operator with one input port and one output port. The command schema
 * wraps the space's tuple in asTuple, with optional forget and lockWait fields. The output schema
 * holds the resulting space tuple plus any passthrough tuple. The per-tuple work is done by the
 * helper named in getHelperClassName, which reads the operation set here.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class ASLockOperator extends ASOperatorBase implements IInputAdapter {

	private static final long serialVersionUID = 8422505103135424332L;

	/**
	 * These are instance fields, not constants; their initializers run before the constructor body
	 * reads them.
	 */
	protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces 2 Lock/Unlock";

	protected String OPERATOR_NAME = "TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Lock/Unlock Operations";

	/**
	 * Stays null until setOperation is called, and the helper then treats it as unlock.
	 */
	private SupportedOperations operation;

	public enum SupportedOperations {
		OP_LOCK("Lock"),
		OP_UNLOCK("Unlock");

		private final String op;

		SupportedOperations(String opname) {
			op = opname;
		}

		@Override
		public String toString() {
			return op;
		}
	}

	public ASLockOperator() {
		super();
		setPortHints(1, 1);
		setShortDisplayName(OPERATOR_SHORT_NAME);
		setDisplayName(OPERATOR_NAME);
		setDisplayDescription("Lock/Unlock, which performs locking operations on tuples in the Space.");
	}
	

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// The first schema is the proposed command schema. The second is the space tuple schema
		// that asTuple nests.
		Schema sch = new Schema(mainName+"CommandInputSchema", new Schema.Field [] {
				new Schema.Field("asTuple", CompleteDataType.forTuple(getActiveSpacesTupleSchema())),
				new Schema.Field("forget", CompleteDataType.forBoolean()),
				new Schema.Field("lockWait", CompleteDataType.forLong())
		});
		return new Schema[] { sch, getActiveSpacesTupleSchema() } ;
	}
	
	@Override
	protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.TUPLE, "asTuple");
		// forget and lockWait are checked with false, unlike asTuple; the helper reads them only
		// when they exist and are non-null.
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "forget", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "lockWait", false);
		try {
			// Besides existing, asTuple must have the same fields as the schema from the Edit
			// Schemas tab, so a mismatch fails typechecking.
			Schema fieldSchema = cmdSchema.getField("asTuple").getCompleteDataType().getSchema();
			if (!fieldSchema.sameFieldsAs(nested)) throw new TypecheckException(
					String.format("Expected schema of tuple field %s on the input port to match the schema defined in the 'Edit Schemas' tab", 
							"asTuple"));
		}
		catch (TupleException e) {
			// Do nothing.  The nested field must exist because we just validated it above.
		}
	}


	@Override
	protected Schema createResultsSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		Schema asSch = getActiveSpacesTupleSchema();
		fields.add(new Schema.Field("asTuple", CompleteDataType.forTuple(asSch)));
		Schema ptSch = getPassthroughField(cmdSchema);
		// The passthrough field is added only when the command schema yields a passthrough schema.
		if (ptSch != null) fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));
		return new Schema(null, fields);
	}

	@Override
	protected String getHelperClassName() {
		// The helper is named only by this string, so it must be kept in step with ASLockHelper's
		// package and class name.
		return "com.melnodor.sb.operator.activespaces.ASLockHelper";
	}

	public SupportedOperations getOperation() {
		return operation;
	}

	public void setOperation(SupportedOperations op) {
		operation = op;
	}

}
