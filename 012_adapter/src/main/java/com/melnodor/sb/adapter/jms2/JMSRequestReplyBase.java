/*
 * Configures a JMS request/reply operator by deciding which ports exist, checking the request and
 * command schemas at typecheck, and building the results schema. That schema puts a JMSHeader
 * tuple and, when properties exist, a JMSProps tuple ahead of the body fields. The port getters
 * depend on two switches: a Dynamic destination type adds command input port 1, and
 * enableStatusPort adds status output port 1. typecheck must run before jmsSchema, cmdSchema,
 * resultsSchema and statusSchema are filled. The helper named by getHelperClassName reads
 * resultsSchema and the reply timeout while the operator runs.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class JMSRequestReplyBase extends JMSOperatorBase {
	
	private static final long serialVersionUID = 2280125005107470611L;

	/**
	 * Shown as the default in the timeout property description.
	 */
	public static final int DEFAULT_REPLY_TIMEOUT = 5000;

	/**
	 * The helper polls for the reply with 100 ms receives until this many milliseconds have passed
	 * since the send. At 5000 that is about 50 polls before it emits a timeout tuple; shutdown
	 * also joins each processing thread for this long.
	 */
	protected int replyTimeoutInMS = DEFAULT_REPLY_TIMEOUT;

	public JMSRequestReplyBase(String shortName, String fullName) {
		super();
		
		//We always want the status port enabled
		this.enableStatusPort = true;
		this.connectOnStartup = false;
		// These are only hints; the real counts come from getNumInputPorts and getNumOutputPorts.
		setPortHints(1, 2);
		setShortDisplayName(shortName);
        setDisplayName(fullName);
        setDisplayDescription("Connects to a JMS or EMS destination on the target server, sends " +
        		"request messages and receives replies.");
	}
	
	
	/**
	 * Schema of request input port 0, or null until typecheck runs; it is passed with cmdSchema to
	 * build the status schema.
	 */
	Schema jmsSchema = null;
	
    @Override
    public void typecheck() throws TypecheckException {
    	super.typecheck();
    	
        // The required count follows the destination type: 1 for static destinations and 2 for
        // Dynamic ones.
        requireInputPortCount(this.getNumInputPorts());
        
        //The server named by serverName must be defined
        if (Util.isEmpty(this.getServerName())) {
            throw new Operator.PropertyTypecheckException(this, "serverName", 
                    "A server definition name must be specified");
        }

    	jmsSchema = this.getInputSchema(this.getJMSMsgInputPort());
        // Fails unless port 0 carries a JMSHeader tuple with a string jmsCorrelationID, which the
        // helper fills with a generated ID when blank.
        validateJMSSchema(jmsSchema);
    	
        //If the command input port exists and is used, validate it
        if (this.getCommandInputPort() != -1) {
        	cmdSchema = this.getInputSchema(this.getCommandInputPort());
            validateCmdSchema(cmdSchema);
        }

        	//We know the body schema requirements
        	try {
				resultsSchema = computeResultsSchema(getJmsBodySchema(), this.getJmsPropertiesSchema());
			} catch (StreamBaseException e) {
				// A body field named JMSHeader or JMSProps surfaces as a typecheck error on the
				// jmsBodySchema property.
				throw new Operator.PropertyTypecheckException(this, "jmsBodySchema", e.getMessage());
			}

        // The schema returned by setOutputSchema is what gets kept, and the helper later reads its
        // JMSHeader and jmsCorrelationID fields to build timeout tuples.
        resultsSchema = setOutputSchema(this.getResultsOutputPort(), resultsSchema);
        statusSchema = setOutputSchema(this.getStatusOutputPort(), JMSUtil.getStatusSchema(cmdSchema, jmsSchema));
    }

    /**
     * Computes the schema for the output port given the two sub schemas.  The schemas are simply prepended with JMSHeader & JMSProps attributes.
     * @param partialBodySchema the schema for the body portion of the tuple.  If this value includes attributes that clash with the header and properties schemas, the behavior is undefined
     * @param propsSchema the schema for the properties.  If null or empty, no properties field is added
     * @return the combined output schema
     * @throws StreamBaseException if the partialBodySchema includes attributes with the same names as the prepended attributes
     */
    public Schema computeResultsSchema(Schema partialBodySchema, Schema propsSchema) throws StreamBaseException{
    	//Check to see if a user explicitly added a field named JMSHeader
    	if (partialBodySchema.hasField(JMSUtil.ReservedFields.BODY_JMSHEADER.toString()))
    	{
    		throw new StreamBaseException(String.format("Schema should not explicitly contain a field named '%s'; that name is reserved", JMSUtil.ReservedFields.BODY_JMSHEADER.toString()));
    	}
    	if (partialBodySchema.hasField(JMSUtil.ReservedFields.BODY_JMSPROPS.toString()))
    	{
    		throw new StreamBaseException(String.format("Schema should not explicitly contain a field named '%s'; that name is reserved", JMSUtil.ReservedFields.BODY_JMSPROPS.toString()));
    	}

    	// Example: body fields price and qty with a one-field properties schema give JMSHeader,
    	// JMSProps, price, qty in that order. With null or empty properties they give JMSHeader,
    	// price, qty.
    	List<Schema.Field> fields = new ArrayList<Schema.Field>();
    	fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_JMSHEADER.toString(), "Nested tuple containing body fields for the JMS message", 
    			CompleteDataType.forTuple(JMSUtil.getHeaderSchema())));
    	if (propsSchema != null && propsSchema.getFieldCount() > 0)
    	{
    		fields.add(new Schema.Field(JMSUtil.ReservedFields.BODY_JMSPROPS.toString(), "Nested tuple containing property fields for the JMS message", 
        			CompleteDataType.forTuple(propsSchema)));
    	}
    	fields.addAll(partialBodySchema.fields());
    	
    	return new Schema(null, fields);
    }

    /**
     * The JMSProps check does not affect the outcome, because its result is not used.
     */
    private void validateJMSSchema(Schema sch) throws TypecheckException {
    	//Check we have JMSHeader, and make sure it has the required sub-fields
    	Schema.Field hdr = AdapterUtil.ensureFieldExists(sch, DataType.TUPLE, JMSUtil.ReservedFields.BODY_JMSHEADER.toString(), true);
    	AdapterUtil.ensureFieldExists(hdr.getSchema(), DataType.STRING, "jmsCorrelationID", true);

    	//Check for JMSProps
    	JMSUtil.isFieldPresent(sch, JMSUtil.ReservedFields.BODY_JMSPROPS.toString(), DataType.TUPLE);
    }

    @Override
    protected void validateCmdSchema(Schema sch) throws TypecheckException
    {
        //Check for a few required fields
        if (!JMSUtil.isFieldPresent(sch, "command", DataType.STRING))
        	throw new TypecheckException("Command schema must contain a string field named command");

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

	@Override
    public Schema getCommandPortSchema(String mainName){
    	// Lists the same names and types that validateCmdSchema checks, so a schema built here
    	// passes it. extraInfo is a list of tuples shaped by JMSUtil.getExtraInfoSchema.
    	List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("command", CompleteDataType.forString()));
    	fields.add(new Schema.Field("destinationName", CompleteDataType.forString()));
    	fields.add(new Schema.Field("messageConverter", CompleteDataType.forString()));
    	fields.add(new Schema.Field("messageConverterCustomSettings", CompleteDataType.forString()));
    	fields.add(new Schema.Field("isTopic", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("isTransacted", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("isTempDestination", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("subscriberName", CompleteDataType.forString()));
        fields.add(new Schema.Field("timestampFormat", CompleteDataType.forString()));
        fields.add(new Schema.Field("timeToLive", CompleteDataType.forLong()));
        fields.add(new Schema.Field("deliveryMode", CompleteDataType.forString()));
        fields.add(new Schema.Field("priority", CompleteDataType.forInt()));
        fields.add(new Schema.Field("disableMsgID", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("disableMsgTimestamp", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("destinationID", CompleteDataType.forString()));
        fields.add(new Schema.Field("sessionID", CompleteDataType.forString()));
        
        fields.add(new Schema.Field("extraInfo", CompleteDataType.forList(CompleteDataType.forTuple(JMSUtil.getExtraInfoSchema()))));
        
        return new Schema(mainName + "CommandInputPortSchema", fields);
    }

	@Override
	protected String getHelperClassName() {
		// Names the helper that sends each request and waits for the matching reply; it casts its
		// owner back to JMSRequestReplyBase.
		return "com.melnodor.sb.adapter.jms2.JMSRequestReplyHelper";
	}
	
	@Override
    public int getNumInputPorts() {
		// Port 0 always takes requests; a Dynamic destination adds port 1 for Subscribe and
		// Unsubscribe commands.
		int ports = 1;
		if (this.getDestinationType() == DestinationType.Dynamic)
			ports++;
		return ports;
	}

	@Override
	public int getNumOutputPorts() {
		// Results go to port 0 and status to port 1; with the status port off, only port 0 exists.
		return enableStatusPort ? 2 : 1;
	}
	
	@Override
    public int getCommandInputPort() { return this.getDestinationType() == DestinationType.Dynamic ? 1 : -1; }
	@Override
    public int getResultsOutputPort() { return 0; }
	@Override
    public int getStatusOutputPort() { return enableStatusPort ? 1 : -1; }

	@Override
	public int getJMSMsgInputPort() { return 0; }

	public int getReplyTimeoutInMS() { return this.replyTimeoutInMS;	}
	
	public void setReplyTimeoutInMS(int val) { this.replyTimeoutInMS = val;	}
	
	/**
	 * The getter returns an empty string and the setter ignores its argument. The helper instead
	 * takes the reply destination per request from jmsReplyTo in the header, or uses a temporary
	 * destination.
	 */
	public String getReplyDestinationName() { return "";	}
	public void setReplyDestinationName(String destName) {	}
	
	/**
	 * Fixed at one; the setter discards any value.
	 */
	public int getNumProcessingThreads() { return 1; }
	public void setNumProcessingThreads(int val) {	}
}
