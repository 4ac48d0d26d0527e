/*
 * Defines an operator that connects to or disconnects from a configured JMS server on command,
 * with an optional status port. Unlike the acknowledgement and commit operators, its typecheck
 * requires a server definition name. It also builds the status schema without using the command
 * schema. Command tuples need only a string command field, which the helper that
 * getHelperClassName names interprets. connectOnStartup is forced off in the constructor.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NotImplementedException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for JMS Connect/Disconnect command operator
 */
public class JMSConnectBase extends JMSOperatorBase {

    private static final long serialVersionUID = 5088125124012477611L;

    /**
     * Creates a new instance of this base class
     * 
     * @param shortName
     *            The ribbon name for this class
     * @param fullName
     *            The name of the operator
     */
    public JMSConnectBase(String shortName, String fullName) {
        // Hints one input and no outputs; getNumOutputPorts gives the real count based on
        // enableStatusPort.
        setPortHints(1, 0);
        setShortDisplayName(shortName);
        setDisplayName(fullName);
        setDisplayDescription("Manually connects to or disconnects from the target JMS or EMS server.");
        // Forced off here even though the matching BeanInfo still shows the connectOnStartup
        // property.
        this.connectOnStartup = false;
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();

        // With no server definition name set, typecheck fails with an error tied to the serverName
        // property.
        if (Util.isEmpty(getServerName()))
            throw new Operator.PropertyTypecheckException(this, "serverName",
                    "A server definition name must be specified");

        // Commands come in on input port
        this.cmdSchema = getInputSchema(getCommandInputPort());
        // Only the command field is required.
        validateCmdSchema(this.cmdSchema);

        // Operator outputs status on port 0
        if (this.enableStatusPort) {
            // Both arguments are null here, unlike the ack and commit operators, which pass the
            // command schema.
            this.statusSchema = setOutputSchema(getStatusOutputPort(),
                    JMSUtil.getStatusSchema(null, null));
        }
    }

    public Schema computeResultsSchema(Schema partialBodySchema,
            Schema propsSchema) throws StreamBaseException {
        // Always throws; there is no results stream.
        throw new NotImplementedException(
                "JMS Connection operator has no such schema");
    }

    @Override
    public Schema getCommandPortSchema(String mainName) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // Default command schema: a string command plus a list of extraInfo tuples, with no
        // sessionID. For example, mainName JMSConnect gives JMSConnectCommandInputPortSchema.
        fields.add(new Schema.Field("command", CompleteDataType
                .forString()));
        fields.add(new Schema.Field("extraInfo", CompleteDataType
                .forList(CompleteDataType.forTuple(JMSUtil
                        .getExtraInfoSchema()))));
        return new Schema(mainName + "CommandInputPortSchema", fields);
    }

    @Override
    protected void validateCmdSchema(Schema sch) throws TypecheckException {
        // The helper matches command against Connect or Disconnect, ignoring case.
        if (!JMSUtil.isFieldPresent(sch, "command",
                DataType.STRING)) {
            throw new TypecheckException(
                    "Command schema must contain a string field named command");
        }
        JMSUtil.isFieldPresent(sch, "extraInfo", DataType.LIST);
    }

    @Override
    protected String getHelperClassName() {
        // The helper is named by a string, so keep it in step with the JMSConnectHelper class
        // name.
        return "com.melnodor.sb.adapter.jms2.JMSConnectHelper";
    }

    @Override
    public int getNumInputPorts() {
        return 1;
    }

    @Override
    public int getNumOutputPorts() {
        // The status port is the only possible output.
        return this.enableStatusPort ? 1 : 0;
    }

    @Override
    public int getCommandInputPort() {
        return 0;
    }

    @Override
    public int getResultsOutputPort() {
        return -1;
    }

    @Override
    public int getStatusOutputPort() {
        // The status port is 0 when enabled and -1 otherwise.
        return this.enableStatusPort ? 0 : -1;
    }

    @Override
    public int getJMSMsgInputPort() {
        return -1;
    }

}
