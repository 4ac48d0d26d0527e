/*
 * Defines the discovery operator, which takes one input port with a uri string and has two
 * outputs: data on port 0 and status on port 1. At typecheck, ETPBase first checks the input and
 * loads the server definition. This class then sets a data schema of header and resource tuples,
 * plus a status schema derived from the input. The work itself is done by the .NET class named
 * here, which the ETPBase constructor stores as className.
 */
package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.etp.schemas.ResourceSchema;
import com.melnodor.sb.adapter.etp.schemas.ResponseHeaderSchema;
import com.melnodor.sb.adapter.etp.schemas.StatusSchema;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

public class ETPDiscovery extends ETPBase {

	private final static String OPERATOR_SHORT_NAME = "ETP Discovery";

	private final static String OPERATOR_NAME = "TIBCO StreamBase Adapter for ETP Discovery Operations";

	private final static String ETP_DOTNET_CLASS_NAME = "ETPAdapter.ETPDiscovery";

	private static final String CMD_URI="uri";
	private static final String CMDDESC_URI="URI to query (leave null to query root items)";
	
	private static final String OUT_HEADER="header";
	private static final String OUT_RESOURCE="resource";

	public ETPDiscovery() {
		// super() sets hints of one input and one output, and the next call replaces them with two
		// outputs, for data and status.
		super();
		// inputports, outputports (data + status)
		this.setPortHints(1, 2);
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
		return new PortCounts(1, 2);
	}

	
	@Override
	protected Schema createCommandPortSchema(String mainName)
	{
		return new Schema(mainName + "CommandInputSchema",new Schema.Field[]{new Schema.Field(CMD_URI,CMDDESC_URI,CompleteDataType.forString())});
	}
	
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException
	{
		// check to see if our uri field exists
		Schema inputSchema=this.getInputSchema(INPUT_DATA_PORT_NUMBER);
		// ETPBase.typecheck calls this before reading the configuration, so a missing uri string
		// field fails the typecheck first.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_URI, true);
	}


	/**
	 * This is called when the application is deployed. Sets the data output schema and the status output schema.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// Must run first, because it validates the input and loads the server section that init
		// reads later.
		super.typecheck();
		this.requireInputPortCount(1);
		
		ArrayList<Schema.Field> outFields = new ArrayList<Schema.Field>();
		outFields.add(new Schema.Field(OUT_HEADER, CompleteDataType.forTuple(ResponseHeaderSchema.SCHEMA)));
		outFields.add(new Schema.Field(OUT_RESOURCE, CompleteDataType.forTuple(ResourceSchema.SCHEMA)));

		// The data schema is unnamed, and each tuple carries a header and a resource sub-tuple.
		Schema dataOutSchema=new Schema(null,outFields.toArray(new Schema.Field[0]));
		setOutputSchema(DATA_PORT_NUMBER,dataOutSchema);
		
		// Uses getStatusPort so this port agrees with the one whose runtime schema ETPBase.init
		// caches as statusSchema.
		setOutputSchema(this.getStatusPort(),StatusSchema.createSchema(getInputSchema(INPUT_DATA_PORT_NUMBER)));		
	}
		
	/**
	 * Overrides the base value of 0 so that status goes to the second output, leaving port 0 for
	 * data.
	 */
	public int getStatusPort()
	{
		return 1;
	}

}
