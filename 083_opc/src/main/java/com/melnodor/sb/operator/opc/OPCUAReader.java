package com.melnodor.sb.operator.opc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * The OPCUAReader provides read access to OPC UA nodes.
 * 
 */
public class OPCUAReader extends OPCBase
{
	// --- Operator UI ---
	private static final String OPERATOR_SHORT_NAME = "OPC UA Reader";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OPC UA Read Operations";
	private static final String OPC_CLASS_NAME = "OPCAdapter.OPCUAReader";

	// --- Input Port Schema ---
	private static final String CMD_NODELIST = "NodeList";
	/**
	 * An empty node name means the root node, so the typecheck accepts any strings in NodeList,
	 * including empty ones.
	 */
	private static final String CMDDESC_NODELIST = "Nodes to query. Use an empty node name to specify the server's root node";
	private static final String CMD_MAXAGE = "MaxAge";
	/**
	 * In this description, 0 and null mean different things, so a null MaxAge must not be turned
	 * into 0 when it is passed on.
	 */
	private static final String CMDDESC_MAXAGE = "Maximum age of the values to be read in milliseconds. 0 = read new value from source, null = read cached value.";

	// --- Output Port Schema ---
	private static final String OUT_VAL_NODEID = "NodeID";
	private static final String OUT_VAL_VALUE = "Value";
	private static final String OUT_VAL_VALUEARRAY = "ValueArray";
	private static final String OUT_VAL_STATUSCODE = "StatusCode";
	private static final String OUT_VAL_SRCTS = "SourceTimestamp";
	private static final String OUT_VAL_SRVTS = "ServerTimestamp";
	private static final String OUT_VAL_DATATYPE = "DataType";
	private static final String OUT_VAL_VALRANK = "ValueRank";
	private static final String OUT_VALUES = "Values";
	private static final String OUT_INPUTTUPLE = "Input";

	/**
	 * OPCUAReader Constructor
	 */
	public OPCUAReader()
	{
		// The OPCUAReader operator has one data input port and two output
		// ports: the data output port 0 and the status output port 1
		super();
		// Same layout as the browser: data on port 0 and status on port 1, matching getPortCounts
		// and getStatusPort.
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
		fields.add(new Schema.Field(CMD_NODELIST, CMDDESC_NODELIST, CompleteDataType.forList(CompleteDataType
				.forString())));
		fields.add(new Schema.Field(CMD_MAXAGE, CMDDESC_MAXAGE, CompleteDataType.forLong()));

		// For example, the name "Read" gives "ReadCommandInputSchema" with NodeList followed by
		// MaxAge.
		return new Schema(name + "CommandInputSchema", fields);
	}

	/**
	 * Checks the data input schemas for correctness, currently checking: a) the
	 * optional "MaxAge" field is of type LONG and b) the "NodeList" field exists
	 * and is of type LIST<STRING>
	 *
	 * @throws TypecheckException
	 *             thrown if typechecking the data input schemas fails
	 */
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException
	{
		// input
		Schema inputSchema = this.getInputSchema(0);

		// MaxAge is checked with false where NodeList uses true, and the javadoc treats MaxAge as
		// optional. When present, it must be LONG.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.LONG, CMD_MAXAGE, false);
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

		// output schemas
		// PublishedData
		ArrayList<Schema.Field> outValueFields = new ArrayList<Schema.Field>();
		outValueFields.add(new Schema.Field(OUT_VAL_NODEID, CompleteDataType.forString()));
		// Value and ValueArray are both string-typed, so values of any data type arrive downstream
		// as text. The DataType and ValueRank fields come alongside them.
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
		outFields.add(new Schema.Field(OUT_VALUES, CompleteDataType.forList(CompleteDataType.forTuple(values))));
		// Copies the schema of input port 0 into the output, so output port 0 changes whenever the
		// input schema does.
		outFields.add(new Schema.Field(OUT_INPUTTUPLE, CompleteDataType.forTuple(this.getInputSchema(0))));
		this.setOutputSchema(0, new Schema(null, outFields.toArray(new Schema.Field[0])));

		this.setOutputSchema(statusPort.getPortNumber(), statusPort.getSchema());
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

	/**
	 * Defaults to 1000 and is stored by the setter without checks. The get/set pair makes it a
	 * JavaBeans property.
	 */
	protected int resultBatchSize = 1000;

	public int getResultBatchSize()
	{
		return resultBatchSize;
	}

	public void setResultBatchSize(int val)
	{
		resultBatchSize = val;
	}
}
