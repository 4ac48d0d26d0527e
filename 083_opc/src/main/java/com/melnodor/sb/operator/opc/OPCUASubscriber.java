package com.melnodor.sb.operator.opc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * The OPCUASubscriber manages subscriptions to OPC UA nodes.
 * 
 */
public class OPCUASubscriber extends OPCBase
{
	// --- Operator UI ---
	private static final String OPERATOR_SHORT_NAME = "OPC UA Subscriber";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OPC UA Subscribe Operations";
	private static final String OPC_CLASS_NAME = "OPCAdapter.OPCUASubscriber";

	// --- Input Port Schema ---
	private static final String CMD_ACTION = "Action";
	/**
	 * This is descriptive only. Action is a plain STRING, and the schema does not limit its
	 * values.
	 */
	private static final String CMDDESC_ACTION = "One of: Subscribe, Unsubscribe";
	private static final String CMD_NODELIST = "NodeList";
	private static final String CMDDESC_NODELIST = "Nodes to which to subscribe";
	private static final String CMD_SUBID = "SubscriptionID";
	/**
	 * SubscriptionID is INT on input, while the SubscriptionID field on output port 0 is LONG.
	 */
	private static final String CMDDESC_SUBID = "ID of the subscription to delete (ignored unless Action == 'Unsubscribe')";
	private static final String CMD_POLLINGINT = "PollingIntervalInMS";
	/**
	 * In this description, 0 and null both leave the polling interval to the server.
	 */
	private static final String CMDDESC_POLLINGINT = "Desired polling interval in milliseconds (use 0 or null to let server decide";

	// --- Output Port Schema ---
	private static final String OUT_VAL_NODEID = "NodeID";
	private static final String OUT_VAL_VALUE = "Value";
	private static final String OUT_VAL_VALUEARRAY = "ValueArray";
	private static final String OUT_VAL_STATUSCODE = "StatusCode";
	private static final String OUT_VAL_SRCTS = "SourceTimestamp";
	private static final String OUT_VAL_SRVTS = "ServerTimestamp";
	private static final String OUT_VAL_DATATYPE = "DataType";
	private static final String OUT_VAL_VALRANK = "ValueRank";
	private static final String OUT_ID = "SubscriptionID";
	private static final String OUT_VALUES = "Values";

	/**
	 * OPCUASubscriber Constructor
	 */
	public OPCUASubscriber()
	{
		// The OPCUASubscriber operator has one data input port and two output
		// ports: the data output port 0 and the status output port 1
		super();
		// Data goes on port 0 and status on port 1, matching getPortCounts and getStatusPort.
		setPortHints(1, 2);
	}

	@Override
	public String getOPCShortDisplayName()
	{
		return OPERATOR_SHORT_NAME;
	}

	@Override
	public String getOPCDisplayName()
	{
		return OPERATOR_NAME;
	}

	@Override
	public String getOPCClassName()
	{
		return OPC_CLASS_NAME;
	}

	/**
	 * Checks the port layout. For our operator, we always have 1 input and 2
	 * output ports.
	 *
	 * @return Current port count information
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException
	{
		return new PortCounts(1, 2);
	}

	/**
	 * Creates a schema for the Command Port. Each field defined here will
	 * automatically be added to the parameter definitions.
	 * 
	 * @param name name for the schema
	 * 
	 *            @return The SBSchema for the operator command port.
	 */
	@Override
	protected Schema createCommandPortSchema(String name)
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(CMD_ACTION, CMDDESC_ACTION, CompleteDataType.forString()));
		fields.add(new Schema.Field(CMD_NODELIST, CMDDESC_NODELIST, CompleteDataType.forList(CompleteDataType
				.forString())));
		fields.add(new Schema.Field(CMD_SUBID, CMDDESC_SUBID, CompleteDataType.forInt()));
		fields.add(new Schema.Field(CMD_POLLINGINT, CMDDESC_POLLINGINT, CompleteDataType.forInt()));

		// For example, the name "Sub" gives "SubCommandInputSchema" with Action, NodeList,
		// SubscriptionID and PollingIntervalInMS in that order.
		return new Schema(name + "CommandInputSchema", fields);
	}

	/**
	 * Checks the data input schemas for correctness, currently checking: a) the
	 * "Action", "SubscriptionID", "PollingIntervalInMS" and "NodeList" fields
	 * exist and are only of type STRING, INT, INT or LIST<STRING> respectively
	 * ("PollingIntervalInMS" is optional)
	 *
	 * @throws TypecheckException
	 *             thrown if typechecking the data input schemas fails
	 */
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException
	{
		// input
		Schema inputSchema = this.getInputSchema(0);

		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_ACTION, true);
		// SubscriptionID is checked with true even though its description says it is ignored for
		// Subscribe. Only PollingIntervalInMS is checked with false.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, CMD_SUBID, true);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, CMD_POLLINGINT, false);
		Schema.Field f = AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, CMD_NODELIST, true);
		// The element type is tested separately because ensureFieldExists is given only
		// DataType.LIST.
		if (!f.getElementType().equals(CompleteDataType.forString()))
		{
			throw new TypecheckException("Field " + CMD_NODELIST + " must be of type LIST<STRING>");
		}
	}

	/**
	 * The typecheck() method is called be TIBCO StreamBase Studio at
	 * design-time to determine if the configuration of the operator is valid,
	 * if the input schema is acceptable, and to set the number of inputs and
	 * the possible number of outputs of the operator. It is also called by the
	 * StreamBase runtime before initialize() is called, just to make sure the
	 * operator is still valid.
	 *
	 * @throws TypecheckException
	 *             When an error is detected in the operator's configuration.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		super.typecheck();
		requireInputPortCount(1);

		// output schemas (statuses set on statusPort)
		// OPC.PublishedData 
		ArrayList<Schema.Field> outValueFields = new ArrayList<Schema.Field>();
		outValueFields.add(new Schema.Field(OUT_VAL_NODEID, CompleteDataType.forString()));
		outValueFields.add(new Schema.Field(OUT_VAL_VALUE, CompleteDataType.forString()));
		outValueFields
				.add(new Schema.Field(OUT_VAL_VALUEARRAY, CompleteDataType.forList(CompleteDataType.forString())));
		outValueFields.add(new Schema.Field(OUT_VAL_STATUSCODE, CompleteDataType.forString()));
		outValueFields.add(new Schema.Field(OUT_VAL_SRCTS, CompleteDataType.forTimestamp()));
		outValueFields.add(new Schema.Field(OUT_VAL_SRVTS, CompleteDataType.forTimestamp()));
		outValueFields.add(new Schema.Field(OUT_VAL_DATATYPE, CompleteDataType.forString()));
		outValueFields.add(new Schema.Field(OUT_VAL_VALRANK, CompleteDataType.forInt()));

		Schema values = new Schema(null, outValueFields.toArray(new Schema.Field[0]));

		ArrayList<Schema.Field> outFields = new ArrayList<Schema.Field>();
		// This field is LONG, while the input field with the same name is INT.
		outFields.add(new Schema.Field(OUT_ID, CompleteDataType.forLong()));
		// Unlike the reader and browser outputs, this output has no copy of the input tuple.
		// SubscriptionID is the only field linking values to a subscription.
		outFields.add(new Schema.Field(OUT_VALUES, CompleteDataType.forList(CompleteDataType.forTuple(values))));
		this.setOutputSchema(0, new Schema(null, outFields.toArray(new Schema.Field[0])));

        // Only port 0 gets a schema built here. The status schema comes from statusPort.
        this.setOutputSchema(statusPort.getPortNumber(),	statusPort.getSchema());
	}

	/**
	 * Returns the port number of the status output port.
	 * 
	 * @return the port number of the status output port (1)
	 */
	@Override
	public int getStatusPort()
	{
		// statusPort: 1
		return 1;
	}
}
