package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for JMS consumer operators.
 */
public class JMSConsumerBase extends JMSOperatorBase {

	private static final long serialVersionUID = 2080125005107470611L;

	protected boolean synchronousOperation = false;

	public JMSConsumerBase(String shortName, String fullName) {
		super();
		// These hints are the defaults. The effective port counts come from getNumInputPorts and
		// getNumOutputPorts.
		setPortHints(0 /* numInputPorts */, 1 /* numOutputPorts */);
		setShortDisplayName(shortName);
		setDisplayName(fullName);
		setDisplayDescription("Connects to a JMS or EMS destination on the target server and reads messages from it.");
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// Validate Parameters
		if (Util.isEmpty(getServerName())) {
			throw new Operator.PropertyTypecheckException(this, "serverName",
					"A server definition name must be specified");
		}

		// Validate and parse schemas
		if (getCommandInputPort() != -1) {
			this.cmdSchema = getInputSchema(getCommandInputPort());
			validateCmdSchema(cmdSchema);
		}

		try {
			// Reserved-name failures from computeResultsSchema are reported against the
			// jmsBodySchema property, because that is where the offending field comes from.
			resultsSchema = computeResultsSchema(getJmsBodySchema(), getJmsPropertiesSchema());
		} catch (StreamBaseException e) {
			throw new Operator.PropertyTypecheckException(this, "jmsBodySchema",  e.getMessage());
		}
		// Always Assign the output schemas
		this.resultsSchema = setOutputSchema(getResultsOutputPort(), resultsSchema);

		// The status port is index 1 and exists only when enableStatusPort is set.
		if (enableStatusPort)
			this.statusSchema = setOutputSchema(getStatusOutputPort(), JMSUtil.getStatusSchema(cmdSchema, null));
	}

	/**
	 * Given a partial schema that contains the custom body fields (as opposed to body-wrapper fields), and the schema that has the custom property fields,
	 * computes a schema containing those fields, as well as the body-wrapper fields; this is the schema used on the JMS consumer output port.
	 * 
	 * The offered partial body schema MAY NOT EXPLICITLY contain a field named {@link JMSUtil.ReservedFields#BODY_JMSHEADER} or {@link JMSUtil.ReservedFields#BODY_JMSPROPS}
	 * (you'll get an exception if it does). The result contains a nested tuple for the JMS headers, followed by the body-wrapper fields:
	 * 
	 * <ul><li>-- message ID (a unique identifier for the message)</li>
	 *     <li>-- session ID (id of the session object that received the message)</li></ul>
	 * 
	 * and then the fields of the partial body schema.
	 * 
	 * If the properties schema provided is NULL or is an empty tuple schema, it will be ignored. Otherwise, it will add a nested tuple field named {@link JMSUtil.ReservedFields#BODY_JMSPROPS}. 
	 * 
	 * @param partialBodySchema The schema that contains ONLY the body fields of the message (it MAY contain 0 fields)
	 * @param propsSchema A tuple schema that contains the custom message properties (the optional "header fields") of the message; it MAY be NULL or contain zero fields
	 * @return The schema that contains a Stream Base representation of a JMS message (for use in an output schema)
	 * @throws StreamBaseException if the offered partial schema contains either of the reserved field names listed above (at the top-level of the schema)
	 */
	public Schema computeResultsSchema(Schema partialBodySchema, Schema propsSchema) throws StreamBaseException {

		// Only these two reserved names are rejected, and only at the top level of the body
		// schema. Both are added as nested tuple fields below, so a body field with either name
		// would clash with them.
		if (partialBodySchema.hasField(JMSUtil.ReservedFields.BODY_JMSHEADER.toString())) {
			throw new StreamBaseException(String.format("Schema should not explicitly contain a field named '%s'; that name is reserved", JMSUtil.ReservedFields.BODY_JMSHEADER.toString()));
		}
		if (partialBodySchema.hasField(JMSUtil.ReservedFields.BODY_JMSPROPS.toString())) {
			throw new StreamBaseException(String.format("Schema should not explicitly contain a field named '%s'; that name is reserved", JMSUtil.ReservedFields.BODY_JMSPROPS.toString()));
		}

		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_JMSHEADER.toString(), 
				"Nested tuple containing body fields for the JMS message", 
				CompleteDataType.forTuple(JMSUtil.getHeaderSchema())
				));

		// A null or zero-field properties schema adds no properties field at all. Downstream code
		// must not assume the field exists.
		if (propsSchema != null && propsSchema.getFieldCount() > 0) {
			fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_JMSPROPS.toString(), 
					"Nested tuple containing property fields for the JMS message", 
					CompleteDataType.forTuple(propsSchema)
					));
		}
		fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_MSGID.toString(), 
				"Unique ID of this message, which can be used to manually acknowledge the message when using client-side acknowledge modes", 
				CompleteDataType.forString()
				));
		fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_SESSIONID.toString(), 
				"An ID representing the session from which this message was received, which must be provided to downstream JMS operators for transacted session operations", 
				CompleteDataType.forString()
				));

		// Body fields always come last. The order is header tuple, optional properties tuple,
		// message ID, session ID, then body. For example, 2 body fields and 1 property give 6
		// top-level fields. With no properties they give 5.
		fields.addAll(partialBodySchema.fields());
		return new Schema(null, fields);	
	}

	/**
	 * Builds the schema that the input command port for this operator expects.
	 */
	@Override
	public Schema getCommandPortSchema(String mainName) {
		// The names and types here must match the ones validateCmdSchema looks for.
		List<Schema.Field> fields = new ArrayList<Schema.Field>();

		// Get schema with required fields:
		
		fields.add(new Schema.Field("command", CompleteDataType.forString()));
		fields.add(new Schema.Field("destinationName", CompleteDataType.forString()));
		fields.add(new Schema.Field("messageConverter", CompleteDataType.forString()));
		fields.add(new Schema.Field("messageConverterCustomSettings", CompleteDataType.forString()));
		fields.add(new Schema.Field("isTopic", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("selector", CompleteDataType.forString()));
		fields.add(new Schema.Field("isTransacted", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("isTempDestination", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("subscriberName", CompleteDataType.forString()));
		fields.add(new Schema.Field("timestampFormat", CompleteDataType.forString()));
		fields.add(new Schema.Field("ackMode", CompleteDataType.forString()));
		fields.add(new Schema.Field("destinationID", CompleteDataType.forString()));
		fields.add(new Schema.Field("sessionID", CompleteDataType.forString()));
		fields.add(new Schema.Field("extraInfo", CompleteDataType.forList(CompleteDataType.forTuple(JMSUtil.getExtraInfoSchema()))));

		// The schema name is built from mainName, so "JMSConsumer" gives
		// "JMSConsumerCommandInputPortSchema".
		Schema sch = new Schema(mainName+"CommandInputPortSchema",fields);

		return sch;		
	}

	@Override
	protected void validateCmdSchema(Schema sch) throws TypecheckException {

		// Only a missing or non-string command field makes typecheck fail in this method.
		if (!JMSUtil.isFieldPresent(sch, "command", DataType.STRING)) {
			throw new TypecheckException("Command schema must contain a string field named "+"command");
		}

		// Check the remaining fields and their types
		JMSUtil.isFieldPresent(sch, "destinationName", DataType.STRING);		
		JMSUtil.isFieldPresent(sch, "messageConverter", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "messageConverterCustomSettings", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "isTopic", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "selector", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "isTransacted", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "isTempDestination", DataType.BOOL);
		JMSUtil.isFieldPresent(sch, "subscriberName", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "timestampFormat", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "ackMode", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "destinationID", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "sessionID", DataType.STRING);
		JMSUtil.isFieldPresent(sch, "extraInfo", DataType.LIST);
	}

	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.adapter.jms2.JMSConsumerHelper";
	}

	@Override
	public int getNumInputPorts() {
		// This count stays in step with getCommandInputPort: one input at index 0 for Dynamic
		// destinations, none otherwise.
		int ports = 0;
		if (getDestinationType() == DestinationType.Dynamic) ports++;		
		return ports; 
	}

	@Override
	public int getNumOutputPorts() {
		return (enableStatusPort ? 2 : 1); 
	}

	@Override
	public int getCommandInputPort() {
		return (getDestinationType() == DestinationType.Dynamic ? 0 : -1);
	}

	@Override
	public int getResultsOutputPort() {
		return 0;
	}

	@Override
	public int getStatusOutputPort() {
		return (enableStatusPort ? 1 : -1);
	}
	
	@Override
	public int getJMSMsgInputPort() {
		return -1;  // Not relevant for consumers
	}
	
	@Override
	public boolean getSynchronousOperation() {
		return synchronousOperation;
	}

	/**
	 * The setter name must match SYNC_OPERATION_PROPERTY_NAME so the bean descriptor can bind to
	 * it.
	 */
	public void setSynchronousOperation( boolean val ) {
		synchronousOperation = val;
	}

}
