package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.IOutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator for Get/Take operations on an ActiveSpaces space.
 */
public class ASGetOperator extends ASOperatorBase implements IInputAdapter,
		IOutputAdapter {
	private static final long serialVersionUID = 8484505103135333332L;
	protected String OPERATOR_SHORT_NAME =
		"TIBCO ActiveSpaces 2 Get/Take";
	protected String OPERATOR_NAME =
		"TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Get/Take Operations";
	/**
	 * toString returns the display label ("Get"/"Take"), not the constant name, so
	 * valueOf(toString()) does not round-trip.
	 */
	public enum SupportedOperations {
		OP_GET("Get"),
		OP_TAKE("Take");
		private final String op;
		SupportedOperations(String opname) {
			op = opname;
		}
		@Override
		public String toString() { return this.op; }
	}
	private SupportedOperations operation;

	/**
	 * Standard constructor for an SB Adapter. The adapter should declare
	 * the number of input and output ports here, using setPortHints().
	 */
	public ASGetOperator() {
		// 1 input port, 1 output port
		setPortHints(1, 1);
		// Add a short description, which will appear in the palette.
		setShortDisplayName(OPERATOR_SHORT_NAME);
		setDisplayName(OPERATOR_NAME);
		setDisplayDescription("Get/Take, which retrieves from the Space.");
	}

	/**
	 * Proposes the command input schema and the ActiveSpaces tuple schema.
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// asTuple nests the space tuple schema. The option fields match the ones ASGetHelper reads
		// for Take and are ignored by Get.
		Schema sch = new Schema(mainName + "CommandInputSchema",
				new Schema.Field[] {
				new Schema.Field("asTuple", CompleteDataType.forTuple(this.getActiveSpacesTupleSchema())),
				new Schema.Field("forget", CompleteDataType.forBoolean()),
				new Schema.Field("route", CompleteDataType.forBoolean()),
				new Schema.Field("lock", CompleteDataType.forBoolean()),
				new Schema.Field("unlock", CompleteDataType.forBoolean()),
				new Schema.Field("lockWait", CompleteDataType.forLong()),
				}
		);
		// The second proposed schema is the space tuple schema itself.
		return new Schema[] { sch, this.getActiveSpacesTupleSchema() };
	}

	/**
	 * Validate the user-provided schema as the command schema.
	 */
	@Override
	protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
		// asTuple is checked without the trailing false that the option fields pass. The helper
		// reads the option fields only through existsAndNonNull, so it tolerates their absence.
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.TUPLE, "asTuple");
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "forget", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "route", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "lock", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.BOOL, "unlock", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "lockWait", false);
		
		// A TupleException from the field lookup is caught and ignored, which skips the schema
		// comparison.
		try {
			Schema fieldSchema = cmdSchema.getField("asTuple")
					.getCompleteDataType().getSchema();
			// The nested schema must have the same fields as the one defined in the 'Edit Schemas'
			// tab, or typecheck fails.
			if (!fieldSchema.sameFieldsAs(nested)) {
				throw new TypecheckException(
						String.format("Expected schema of tuple field %s on the input port to match the schema " +
								"defined in the 'Edit Schemas' tab", "asTuple"));
			}
		} catch (TupleException e) {
		}
	}
	
	/**
	 * Creates the operator's results schema based on the given command schema.
	 */
	@Override
	protected Schema createResultsSchema() {
		// asTuple is always the first field. passthrough is added only when the command schema has
		// one.
		List<Schema.Field> fields = new ArrayList<Schema.Field>();

		Schema asSch = this.getActiveSpacesTupleSchema();
		fields.add(new Schema.Field("asTuple", CompleteDataType.forTuple(asSch)));

		Schema ptSch = getPassthroughField(cmdSchema);
		if (ptSch != null)
			fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));
		
		return new Schema(null, fields);
	}		

	/**
	 * Returns the class name of the helper used by this operator.
	 */
	@Override
	protected String getHelperClassName() {
		// This is a plain string, so renaming or moving ASGetHelper will not update it.
		return "com.melnodor.sb.operator.activespaces.ASGetHelper";
	}

	// Property Getters and Setters

	public SupportedOperations getOperation() { return this.operation; }
	/**
	 * A null operation is treated as Take by the helper.
	 */
	public void setOperation(SupportedOperations op) { this.operation = op; }
}
