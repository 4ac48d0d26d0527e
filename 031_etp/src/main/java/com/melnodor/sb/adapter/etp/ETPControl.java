package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.etp.schemas.StatusSchema;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * StreamBase operator wrapping the ETP Adapter Control Operations.
 * 
 */

public class ETPControl extends ETPBase {

	private final static String OPERATOR_SHORT_NAME = "ETP Control";

	private final static String OPERATOR_NAME = "TIBCO StreamBase Adapter for ETP Control Operations";

	private final static String ETP_DOTNET_CLASS_NAME = "ETPAdapter.ETPControl";

	private static final String CMD_COMMAND="command";
	private static final String CMDDESC_COMMAND="The command to execute. One of 'Connect', 'Disconnect', 'GetConnectionStatus'";
	

	public ETPControl() {
		super();
		// inputports, outputports
		this.setPortHints(1, 1);
	}

	@Override
	public String getETPShortDisplayName() {
		return OPERATOR_SHORT_NAME;
	}

	@Override
	public String getETPDisplayName() {
		return OPERATOR_NAME;
	}

	@Override
	public String getDotNETClassName() {
		return ETP_DOTNET_CLASS_NAME;
	}

	/**
	 * Specify the number of input ports and output ports when getOutputPortCount() is called.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		// One input and one output: status only, with no data port.
		return new PortCounts(1, 1);
	}


	/**
	 * This is called when an operator is dropped on the canvas or when its ports are changed. The returned schemas are then used
	 * when connecting input and output arcs.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		final Schema commandSchema = createCommandPortSchema(mainName);
		final List<Schema> schemas = new ArrayList<Schema>();
		if (commandSchema != null) {
			schemas.add(commandSchema);
		}
		return schemas.toArray(new Schema[0]);
	}
	
	@Override
	protected Schema createCommandPortSchema(String mainName)
	{
		return new Schema(mainName + "CommandInputSchema",new Schema.Field[]{new Schema.Field(CMD_COMMAND,CMDDESC_COMMAND,CompleteDataType.forString())});
	}
	
	@Override
	protected void typecheckControlInputSchema() throws TypecheckException
	{
		// check to see if our command exists
		Schema inputSchema=this.getInputSchema(INPUT_DATA_PORT_NUMBER);
		// The command field must exist as a string. Base typecheck calls this before it reads the
		// adapter configuration.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_COMMAND, true);
	}


	/**
	 * This is called when the application is deployed. The status output schema is built from the input schema.
	 */
	public void typecheck() throws TypecheckException {
		super.typecheck();
		this.requireInputPortCount(1);
		// The status schema is derived from the input schema, so changing the command port schema
		// changes the status output.
		setOutputSchema(this.getStatusPort(),StatusSchema.createSchema(getInputSchema(INPUT_DATA_PORT_NUMBER)));		
	}
	
	public int getStatusPort()
	{
		// Port 0 carries status here because this operator has no data port.
		return 0;
	}

}
