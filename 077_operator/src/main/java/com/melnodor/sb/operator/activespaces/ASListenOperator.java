/*
 * Configures the Listen operator with one input and one output port. It proposes a command schema
 * of listenerID, filter, distributionScope and timeScope, checks any user command schema, and
 * builds the results schema for event tuples. It names ASListenHelper as its helper. The helper
 * reads operation, the four report flags and queryLimit from this class; the flags are read on
 * every event, and queryLimit only when the helper is initialized.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator for Listen operations on an ActiveSpaces space.
 */
public class ASListenOperator extends ASOperatorBase implements IInputAdapter {
	private static final long serialVersionUID = 8484505113135373332L;
	/**
	 * All four event types are reported unless a setter turns one off. ASListenHelper.Listener
	 * reads these package-private fields directly.
	 */
	boolean reportTakeEvents = true;
	boolean reportPutEvents = true;
	boolean reportExpireEvents = true;
	boolean reportEvictEvents = true;
	/**
	 * Null means no limit was set.
	 */
	Long queryLimit = null;
	protected String OPERATOR_SHORT_NAME =
		"TIBCO ActiveSpaces 2 Listen";
	protected String OPERATOR_NAME =
		"TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Listen Operations";
	public enum SupportedOperations {
		OP_START("Start"),
		OP_STOP("Stop");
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
	public ASListenOperator() {
		// 1 input port, 1 output port
		setPortHints(1, 1);
		// Add a short description, which will appear in the palette.
		setShortDisplayName(OPERATOR_SHORT_NAME);
		setDisplayName(OPERATOR_NAME);
		setDisplayDescription("Listen, which asynchronously informs of Take, Put, Expire, or Evict events on the Space.");
	}

	/**
	 * Proposes the command input schema.
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		Schema sch = new Schema(mainName + "CommandInputSchema",
				new Schema.Field[] {
				new Schema.Field("listenerID", "Should uniquely identify the listener to be created, " +
						"and used again to identify the listener to be stopped", CompleteDataType.forString()),
				new Schema.Field("filter", CompleteDataType.forString()),
				new Schema.Field("distributionScope", CompleteDataType.forString()),
				new Schema.Field("timeScope", CompleteDataType.forString()),
				}
		);
		// Only the command schema is proposed; the ActiveSpaces tuple schema appears only in the
		// results.
		return new Schema[] { sch };
	}

	/**
	 * Validate the user-provided schema as the command schema.
	 */
	@Override
	protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException {
		// listenerID must be a STRING field, because the helper reads it with getString for map
		// keys and output tuples.
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "listenerID");
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "filter", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "distributionScope", false);
		AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "timeScope", false);
	}
	
	/**
	 * Creates the operator's results schema based on the given command schema.
	 */
	@Override
	protected Schema createResultsSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		Schema asSch = this.getActiveSpacesTupleSchema();
		
		fields.add(new Schema.Field("listenerID", CompleteDataType.forString()));
		// eventType holds PutEvent, TakeEvent, ExpireEvent or EvictEvent, as set by the helper's
		// Listener.
		fields.add(new Schema.Field("eventType", CompleteDataType.forString()));
		fields.add(new Schema.Field("asTuple", CompleteDataType.forTuple(asSch)));
		
		// passthrough is added last, and only when getPassthroughField finds one in the command
		// schema.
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
		// The name is a plain string, so it must be changed by hand if ASListenHelper is moved or
		// renamed.
		return "com.melnodor.sb.operator.activespaces.ASListenHelper";
	}

	// Property Getters and Setters

	public SupportedOperations getOperation() { return this.operation; }
	/**
	 * Any value other than OP_START, including null, makes the helper stop listeners.
	 */
	public void setOperation(SupportedOperations op) { this.operation = op; }

	public boolean getReportTakeEvents() { return this.reportTakeEvents; }
	public void setReportTakeEvents(boolean report) { this.reportTakeEvents = report; }

	public boolean getReportPutEvents() { return this.reportPutEvents; }
	public void setReportPutEvents(boolean report) { this.reportPutEvents = report; }

	public boolean getReportExpireEvents() { return this.reportExpireEvents; }
	public void setReportExpireEvents(boolean report) { this.reportExpireEvents = report; }

	public boolean getReportEvictEvents() { return this.reportEvictEvents; }
	public void setReportEvictEvents(boolean report) { this.reportEvictEvents = report; }

	public boolean isQueryLimitSet() { return (this.queryLimit != null); }
	/**
	 * Unboxes queryLimit, so callers check isQueryLimitSet first, as ASListenHelper.init does.
	 */
	public long getQueryLimit() { return this.queryLimit.longValue(); }
	/**
	 * Any value is stored, but the helper applies it only when it is greater than zero.
	 */
	public void setQueryLimit(long numTuples) { this.queryLimit = numTuples; }
}
