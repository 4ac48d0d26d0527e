package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is the basis of StreamBase operators that generate onto a JMS
 * queue.
 */

public class JMSProducerBase extends JMSOperatorBase
{
	public static final long serialVersionUID = 1208288843998L;

	Schema jmsSchema = null;

	// we support a status tuple about successful message sends
	public JMSProducerBase(String shortName, String fullName)
	{
		// The hint is one input and no output port; the real counts come from getNumInputPorts and
		// getNumOutputPorts, which follow the destination type and enableStatusPort.
		setPortHints(1, 0);
		setShortDisplayName(shortName);
		setDisplayName(fullName);
		setDisplayDescription("Connects to a JMS or EMS destination on the " +
				"target server and sends messages to it.");
	}

	/**
	 * Check for errors in operator parameters. This method is called by the
	 * engine to initialize the operator.
	 * 
	 * @exception TypecheckException
	 *                thrown if any operator parameter is illegal.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		/*
		 * This must be called.
		 */
		super.typecheck();

		// A null or empty server name fails typecheck before any schema is examined.
		if (Util.isEmpty(getServerName()))
			throw new Operator.PropertyTypecheckException(this,
					"serverName",
					"A server definition name must be specified");

		// schemas:
		// [0] - JMS Message: must contain properties for
		// - header
		// - JMS properties
		// - body of data
		// [1] - Subscribe/Unsubscribe/other command
		// Port [0] output - Status message
		// - derived from the upstream messages

		// STEP 1: what is the schema for a JMS Message?
		jmsSchema = getInputSchema(0);
		// The reserved JMS fields are optional, so a message schema without them still passes
		// here.
		validateJMSSchema(jmsSchema);

		// STEP 2: what is the schema for our command port, if any?
		if (getCommandInputPort() != -1)
		{
			// Only a Dynamic destination has a command port; otherwise cmdSchema is not set here.
			cmdSchema = getInputSchema(getCommandInputPort());
			validateCmdSchema(cmdSchema);
		}

		// Now that I know these two schemas, I can figure out the
		// status port's schema
		if (getStatusOutputPort() != -1)
			statusSchema = setOutputSchema(getStatusOutputPort(), JMSUtil.getStatusSchema(cmdSchema,
					jmsSchema));
	}

	// //////////////////////////////////////////////////////////////////
	//
	// Schema-related methods
	//
	// //////////////////////////////////////////////////////////////////

	/**
	 * Return the schema for the command port. The most basic command is string
	 * with the words "Subscribe" or "Unsubscribe"; if data is used then the
	 * schema must be different.
	 * 
	 * @param mainName
	 *            Name of the schema.
	 * @return The schema that the designer will use for the command port.
	 */
	@Override
	public Schema getCommandPortSchema(String mainName)
	{
		// Field names and types here must match the checks in validateCmdSchema. For example,
		// timeToLive is long and priority is int in both places.
		List<Field> fields = new ArrayList<Field>();

		fields.add(new Field("command", CompleteDataType.forString()));
		fields.add(new Field("destinationName", CompleteDataType.forString()));
		fields.add(new Field("messageConverter", CompleteDataType.forString()));
		fields.add(new Field("messageConverterCustomSettings", 
				CompleteDataType.forString()));
		fields.add(new Field("isTopic", CompleteDataType.forBoolean()));
		fields.add(new Field("isTransacted", CompleteDataType.forBoolean()));
		fields.add(new Field("isTempDestination", CompleteDataType.forBoolean()));
		fields.add(new Field("subscriberName", CompleteDataType.forString()));
		fields.add(new Field("timestampFormat", CompleteDataType.forString()));
		fields.add(new Field("timeToLive", CompleteDataType.forLong()));
		fields.add(new Field("deliveryMode", CompleteDataType.forString()));
		fields.add(new Field("priority", CompleteDataType.forInt()));
		fields.add(new Field("disableMsgID", CompleteDataType.forBoolean()));
		fields.add(new Field("disableMsgTimestamp", CompleteDataType.forBoolean()));
		fields.add(new Field("destinationID", CompleteDataType.forString()));
		fields.add(new Field("sessionID", CompleteDataType.forString()));
		fields.add(new Field("extraInfo", CompleteDataType.forList(
				CompleteDataType.forTuple(JMSUtil.getExtraInfoSchema()))));

		// For example, a mainName of "JMSProducer" gives the name
		// "JMSProducerCommandInputPortSchema".
		return new Schema(mainName + "CommandInputPortSchema", fields);
	}

	/**
	 * Only a string field named command is required. The remaining checks have their results
	 * ignored, so each of those fields may be absent.
	 */
	@Override
	protected void validateCmdSchema(Schema sch) throws TypecheckException
	{
		// does sch have a field named 'command'?
		if (! JMSUtil.isFieldPresent(sch, "command", DataType.STRING))
			throw new TypecheckException("Command schema must contain a " +
					"string field named command");

		// optional fields
		JMSUtil.isFieldPresent(sch, "destinationName", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "messageConverter", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "messageConverterCustomSettings", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "isTopic", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "isTransacted", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "isTempDestination", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "subscriberName", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "timestampFormat", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "timeToLive", DataType.LONG);
		JMSUtil.isFieldPresent(sch, "deliveryMode", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "priority", DataType.INT);
		JMSUtil.isFieldPresent(sch, "disableMsgID", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "disableMsgTimestamp", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "destinationID", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "sessionID", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "extraInfo", DataType.LIST);
	}

	/**
	 * No return value here can fail typecheck; every reserved field is optional in the message
	 * schema.
	 */
	private void validateJMSSchema(Schema sch) throws TypecheckException
	{
		// does sch have a tuple named ...
		JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_JMSHEADER.toString(),
				DataType.TUPLE);
		JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_JMSPROPS.toString(),
				DataType.TUPLE);
		JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_DESTID.toString(),
				DataType.STRING);
		JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_MSGID.toString(),
				DataType.STRING);
		JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_SESSIONID.toString(),
				DataType.STRING);
	}

	/**
	 * The header schema is always appended after the schemas from super. If super proposes two
	 * schemas, it lands at index 2.
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName)
	{
		// start from the schemas proposed by super, then add the header schema
		Schema[] schemas = super.getProposedInputSchemas(mainName);
		Schema hdrSch = JMSUtil.getHeaderSchema();

		List<Schema> schemaList = new ArrayList<Schema>();
		schemaList.addAll(Arrays.asList(schemas));
		schemaList.add(hdrSch);

		return schemaList.toArray(new Schema[0]);
	}

	@Override
	protected String getHelperClassName()
	{
		return "com.melnodor.sb.adapter.jms2.JMSProducerHelper";
	}

	@Override
	public int getNumInputPorts()
	{
		// There is always one message port, at index 0, plus a command port at index 1 for Dynamic
		// destinations. This count must agree with getCommandInputPort.
		int ports = 1;
		if (getCommandInputPort() != -1)
			ports += 1;

		return ports;
	}

	@Override
	public int getNumOutputPorts()
	{
		// This must agree with getStatusOutputPort: one output port exactly when the status port
		// is enabled.
		return enableStatusPort ? 1 : 0;
	}

	@Override
	public int getCommandInputPort()
	{
		// -1 means there is no command port. Index 1 is used because the message port always
		// occupies 0.
		return (getDestinationType() == DestinationType.Dynamic) ? 1 : -1;
	}

	@Override
	public int getResultsOutputPort()
	{
		// A producer emits no results; its only possible output is the status port.
		return -1;
	}

	@Override
	public int getStatusOutputPort()
	{
		// When enabled, the status port is the only output port, so its index is 0.
		return enableStatusPort ? 0 : -1;
	}

	@Override
	public int getJMSMsgInputPort()
	{
		// JMSProducerHelper.processTuple also treats port 0 as the message port, so both must
		// change together.
		return 0;
	}
}
