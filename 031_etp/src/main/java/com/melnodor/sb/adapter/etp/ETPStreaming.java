/*
 * Defines the ETP streaming operator, with one input port for command tuples and three output
 * ports: channel metadata (0), channel data (1) and status (2). Base-class hooks supply the
 * display names, the .NET class name and the command port schema. typecheck checks the input's
 * command fields, including the nested channel-info and range-info tuples, and then sets the three
 * output schemas. The StreamingCommands enum holds the command names that parse matches and that
 * the command field's description lists.
 */
package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.etp.schemas.StatusSchema;
import com.melnodor.sb.adapter.etp.schemas.StreamingCommandSchema;
import com.melnodor.sb.adapter.etp.schemas.StreamingDataSchema;
import com.melnodor.sb.adapter.etp.schemas.StreamingMetadataSchema;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ETPStreaming extends ETPBase {
	private static final String OPERATOR_SHORT_NAME = "ETP Streaming";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for ETP Streaming Operations";
	private static final String ETP_DOTNET_CLASS_NAME = "ETPAdapter.ETPStreaming";

	/**
	 * Indexes of the output ports; getStatusPort returns the third index, 2, as a literal.
	 */
	protected static final int CHANMETADATA_PORT_NUMBER = 0;
	protected static final int CHANDATA_PORT_NUMBER = 1;

	public enum StreamingCommands {
		Start, Describe, StreamingStart, StreamingStop, RangeRequest;

		public static String possibleValues() {
			// Joins the names in declaration order with commas and no spaces:
			// "Start,Describe,StreamingStart,StreamingStop,RangeRequest".
			return Arrays.stream(values()).map(StreamingCommands::toString).collect(Collectors.joining(","));
		}

		public static StreamingCommands parse(String s) {
			for(StreamingCommands cmd : ETPStreaming.StreamingCommands.values()) {
				// Matching ignores case, so "rangerequest" yields RangeRequest.
				if(cmd.toString().equalsIgnoreCase(s)) { return cmd; }
			}

			// Reached when no name matches, including a null argument, because
			// equalsIgnoreCase(null) is false; callers must handle null.
			return null;
		}
	}

	/*
	 ************************************************************************************
	 * BEGIN OPERATOR REQUIRED METHODS
	 ************************************************************************************
	 */


	public ETPStreaming() {
		super();
		// One input and three outputs, the same counts that getPortCounts reports.
		setPortHints(1, 3);
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.etp.ETPBase#getETPShortDisplayName()
	 */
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


	@Override
	public PortCounts getPortCounts() throws TypecheckException {
	    return new PortCounts(1, 3);
	}

	@Override
	protected Schema createCommandPortSchema(String mainName) {
		// mainName is ignored, so every instance shares the same static command schema.
		return StreamingCommandSchema.SCHEMA;
	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// Offers the nested channel-info and range-info tuple schemas alongside the full command
		// schema, in that order.
		return new Schema[] {
				StreamingCommandSchema.CHANNELINFO_SCHEMA,
				StreamingCommandSchema.RANGEINFO_SCHEMA,
				StreamingCommandSchema.SCHEMA
		};
	}

	@Override
	protected void typecheckDataInputSchema() throws TypecheckException {
		//also need to check that appropriate child info fields are present
		Schema inputSchema = getInputSchema(INPUT_DATA_PORT_NUMBER);

		// Each top-level field must exist with exactly this type; the returned Field is kept only
		// where its element schema is checked next.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, StreamingCommandSchema.FIELDNAME_CMD, true);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, StreamingCommandSchema.FIELDNAME_MAXITEMS, true);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, StreamingCommandSchema.FIELDNAME_MAXRATE, true);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, StreamingCommandSchema.FIELDNAME_URIS, true);

		Schema.Field ciFld = AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, StreamingCommandSchema.FIELDNAME_CHANNELINFOS, true);
		// getSchema gives null when the list's elements are not tuples, and then the nested field
		// checks below could not run.
		final Schema ciSchema = ciFld.getElementType().getSchema();
		if(ciSchema == null) {
			throw new TypecheckException("Expected field " + StreamingCommandSchema.FIELDNAME_CHANNELINFOS + " to be of type List<Tuple>");
		}
		//then check the children here
		AdapterUtil.ensureFieldExists(ciSchema, DataType.LONG, StreamingCommandSchema.FIELDNAME_CHANNELINFO_ID, true);
		// startIndex is DOUBLE here, as in CHANNELINFO_SCHEMA, while the range-info startIndex
		// below is LONG.
		AdapterUtil.ensureFieldExists(ciSchema, DataType.DOUBLE, StreamingCommandSchema.FIELDNAME_CHANNELINFO_STARTIDX, true);
		AdapterUtil.ensureFieldExists(ciSchema, DataType.BOOL, StreamingCommandSchema.FIELDNAME_CHANNELINFO_RCVNOTIFICATIONS, true);

		AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, StreamingCommandSchema.FIELDNAME_CHANNELIDS, true);

		Schema.Field riFld = AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, StreamingCommandSchema.FIELDNAME_RANGEINFOS, true);
		final Schema riSchema = riFld.getElementType().getSchema();
		if(riSchema == null) {
			throw new TypecheckException("Expected field " + StreamingCommandSchema.FIELDNAME_RANGEINFOS + " to be of type List<Tuple>");
		}
		//then check the children here
		AdapterUtil.ensureFieldExists(riSchema, DataType.LIST, StreamingCommandSchema.FIELDNAME_RANGEINFO_IDS, true);
		AdapterUtil.ensureFieldExists(riSchema, DataType.LONG, StreamingCommandSchema.FIELDNAME_RANGEINFO_STARTIDX, true);
		AdapterUtil.ensureFieldExists(riSchema, DataType.LONG, StreamingCommandSchema.FIELDNAME_RANGEINFO_ENDIDX, true);
	}

	@Override
	public void typecheck() throws TypecheckException {
		// The base checks run first, then one input port is required before the output schemas are
		// set.
		super.typecheck();
		requireInputPortCount(1);

		setOutputSchema(getMetadataPort(), StreamingMetadataSchema.SCHEMA);

		setOutputSchema(getDataPort(), StreamingDataSchema.SCHEMA);

		// The status schema embeds the whole input schema as its inputTuple field, so it changes
		// whenever the input schema does.
		setOutputSchema(getStatusPort(), StatusSchema.createSchema(getInputSchema(INPUT_DATA_PORT_NUMBER)));
	}

	/*
	 ************************************************************************************
	 * END OPERATOR REQUIRED METHODS
	 ************************************************************************************
	 */

	/*
	 ************************************************************************************
	 * ETP PORT NUMBER OVERRIDES, ETC
	 ************************************************************************************
	 */
	public int getMetadataPort() {
		return CHANMETADATA_PORT_NUMBER;
	}

	public int getDataPort() {
		return CHANDATA_PORT_NUMBER;
	}

	@Override
	public int getStatusPort() {
		// Comes after the metadata (0) and data (1) ports, making status the last of the three
		// outputs.
		return 2;
	}
	/*
	 ************************************************************************************
	 * END ETP PORT NUMBER OVERRIDES
	 ************************************************************************************
	 */
}
