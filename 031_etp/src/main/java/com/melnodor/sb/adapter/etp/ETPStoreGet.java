/*
 * Defines the store get operator, which reads a uri string from its single input and has a data
 * output on port 0 and a status output on port 1. Typecheck is layered: ETPBase validates the uri
 * field and resolves the server definition, then this class declares a data schema of a header
 * tuple and a dataObject tuple. It also declares a status schema derived from the input schema.
 * Requests are carried out by the .NET class whose name is returned below.
 */
package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.etp.schemas.DataObjectSchema;
import com.melnodor.sb.adapter.etp.schemas.ResponseHeaderSchema;
import com.melnodor.sb.adapter.etp.schemas.StatusSchema;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * StreamBase operator wrapping the ETP Adapter client.
 * 
 */

public class ETPStoreGet extends ETPBase {

	private final static String OPERATOR_SHORT_NAME = "ETP Store Get";

	private final static String OPERATOR_NAME = "TIBCO StreamBase Adapter for ETP Store Protocol Get Operations";

	private final static String ETP_DOTNET_CLASS_NAME = "ETPAdapter.ETPStoreGet";

	private static final String CMD_URI="uri";
	private static final String CMDDESC_URI="URI to query";

	private static final String OUT_HEADER="header";
	private static final String OUT_DATAOBJECT="dataObject";

	public ETPStoreGet() {
		// The base constructor hints a single output, and the call that follows raises this to two
		// so that status has its own port.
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
		// Runs inside ETPBase.typecheck ahead of the configuration lookup, so a missing uri string
		// field is reported before any server error.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_URI, true);
	}


	/**
	 * This is called when the application is deployed. Sets the data output schema and the status output schema.
	 */
	public void typecheck() throws TypecheckException {
		// Has to come first, since it fills serverSection, which init needs in order to read the
		// server settings.
		super.typecheck();
		this.requireInputPortCount(1);

		ArrayList<Schema.Field> outFields = new ArrayList<Schema.Field>();
		outFields.add(new Schema.Field(OUT_HEADER, CompleteDataType.forTuple(ResponseHeaderSchema.SCHEMA)));
		outFields.add(new Schema.Field(OUT_DATAOBJECT, CompleteDataType.forTuple(DataObjectSchema.SCHEMA)));

		// Unnamed schema whose tuples pair the response header with the returned data object.
		Schema dataOutSchema=new Schema(null,outFields.toArray(new Schema.Field[0]));
		setOutputSchema(DATA_PORT_NUMBER,dataOutSchema);
		
		// The status schema is set on getStatusPort, the same port ETPBase.init later reads to
		// cache statusSchema.
		setOutputSchema(this.getStatusPort(),StatusSchema.createSchema(getInputSchema(INPUT_DATA_PORT_NUMBER)));		
	}

	/**
	 * Returns 1, not the base value of 0, because port 0 carries the data output.
	 */
	public int getStatusPort()
	{
		return 1;
	}

}
