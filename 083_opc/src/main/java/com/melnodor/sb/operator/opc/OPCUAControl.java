package com.melnodor.sb.operator.opc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * The OPCUAControl provides OPC UA connection management and implements control over
 * those connections for the other operators.
 * 
 */
public class OPCUAControl extends OPCBase
{
	// --- Operator UI ---
	private static final String OPERATOR_SHORT_NAME = "OPC UA Control";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OPC UA Control Operations";
	private static final String OPC_CLASS_NAME = "OPCAdapter.OPCUAControl";

	// --- Input Port Schema ---
	private static final String CMD_COMMAND = "Command";
	/**
	 * This is descriptive only. The schema types Command as a plain string and does not limit it
	 * to the three listed commands.
	 */
	private static final String CMDDESC_COMMAND = "The command to execute. One of 'Connect', 'Disconnect', 'GetConnectionStatus'";

	/**
	 * OPCUAControl Constructor
	 */
	public OPCUAControl()
	{
		// The OPCUAControl operator has one command input port and one
		// output port, which is the status port (port 0).
		super();
		// One input and one output. The single output is the status port, which is why
		// getStatusPort returns 0 here, not 1.
		setPortHints(1, 1);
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
	 * Checks the port layout. For our operator, we always have 1 input and 1
	 * output port.
	 *
	 * @return Current port count information
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException
	{
		return new PortCounts(1, 1);
	}

	/**
	 * StreamBase Studio tells the operator to update the list of proposed input
	 * schemas. The only proposed schema is the control schema ('Command' with
	 * control commands).
	 * 
	 * @param proposedName
	 *            the name that Studio proposes for the schema
	 * @return Schema array
	 */
	@Override
	public Schema[] getProposedInputSchemas(String proposedName)
	{
		// createCommandPortSchema below never returns null, so this array always holds one schema.
		// The null check yields an empty array if an override returns null.
		Schema cas = createCommandPortSchema(proposedName);
		List<Schema> schemas = new ArrayList<Schema>();

		if (cas != null)
			schemas.add(cas);

		return schemas.toArray(new Schema[0]);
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
		// For example, the name "Ctl" gives "CtlCommandInputSchema" with the single STRING field
		// Command.
		return new Schema(name + "CommandInputSchema",
				new Schema.Field[] { new Schema.Field(CMD_COMMAND,
						CMDDESC_COMMAND, CompleteDataType.forString()) });
	}

	/**
	 * Checks the control input schema for correctness, currently checking: a) the
	 * "Command" field exists and is of type STRING
	 *
	 * @throws TypecheckException
	 *             thrown if typechecking the data input schemas fails
	 */
	@Override
	protected void typecheckControlInputSchema() throws TypecheckException
	{
		// input
		Schema inputSchema = this.getInputSchema(0);

		// This operator checks its control input, not a data input as the other operators do.
		// Command must be present and of type STRING.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_COMMAND, true);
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
		// No data schema is set. The only output port carries status tuples.
		this.setOutputSchema(statusPort.getPortNumber(), statusPort.getSchema());
	}

	/**
	 * Returns the port number of the status output port.
	 * 
	 * @return the port number of the status output port (0)
	 */
	@Override
	public int getStatusPort()
	{
		// statusPort: 0
		return 0;
	}
}
