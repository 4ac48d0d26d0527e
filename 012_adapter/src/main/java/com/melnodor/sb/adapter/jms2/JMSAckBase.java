/*
 * Defines an operator that takes acknowledgement commands on input port 0 and can report each
 * outcome on a status port. typecheck reads the command input schema and requires a string
 * messageAckID field. When enableStatusPort is set, it also derives the status output schema from
 * the command schema. The acknowledgement itself is done by the helper class that
 * getHelperClassName names, so this class only fixes ports and schemas. Port getters return -1 for
 * roles the operator lacks, and the status port exists only while enableStatusPort is set.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NotImplementedException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for JMS Message Acknowledgment command operator
 */
public class JMSAckBase extends JMSOperatorBase {

    private static final long serialVersionUID = 2080125124776970611L;

    /**
     * Creates a new instance of this base class
     * 
     * @param shortName
     *            The ribbon name for this class
     * @param fullName
     *            The name of the operator
     */
    public JMSAckBase(String shortName, String fullName) {
        // Hints one input and no outputs; the real output count comes from getNumOutputPorts,
        // which follows enableStatusPort.
        setPortHints(1, 0);
        setShortDisplayName(shortName);
        setDisplayName(fullName);
        setDisplayDescription("Acknowledges receipt of messages from the connected server"
                + " (when using the CLIENT_ACKNOWLEDGE or other explicit acknowledgement mode).");
        // Forced off here, and the matching BeanInfo hides the connectOnStartup property, so users
        // cannot switch it back on.
        this.connectOnStartup = false;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Inherited checks run first, so base properties are validated before the command schema
        // is inspected.
        super.typecheck();

        // Commands come in on input port
        cmdSchema = getInputSchema(getCommandInputPort());
        // Fails typecheck when messageAckID is missing or is not a string.
        validateCmdSchema(this.cmdSchema);

        // Operator outputs status on port 0
        if (this.enableStatusPort) {
            // The derived status schema is kept in statusSchema.
            this.statusSchema = setOutputSchema(getStatusOutputPort(),
                    JMSUtil.getStatusSchema(this.cmdSchema, null));
        }
    }

    /**
     * Always throws, since this operator has no results stream; see getResultsOutputPort returning
     * -1.
     */
    public Schema computeResultsSchema(Schema partialBodySchema,
            Schema propsSchema) throws StreamBaseException {
        throw new NotImplementedException(
                "JMS Control operator has no such schema");
    }

    @Override
    public Schema getCommandPortSchema(String mainName) {
        // Default command schema: a string messageAckID and a list of extraInfo tuples. For
        // example, mainName JMSAck gives the schema name JMSAckCommandInputPortSchema.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("messageAckID", CompleteDataType
                .forString()));
        fields.add(new Schema.Field("extraInfo", CompleteDataType
                .forList(CompleteDataType.forTuple(JMSUtil
                        .getExtraInfoSchema()))));
        return new Schema(mainName + "CommandInputPortSchema", fields);
    }

    @Override
    protected void validateCmdSchema(Schema sch) throws TypecheckException {
        // Only messageAckID is enforced here; a missing one stops typecheck with this message.
        if (!JMSUtil.isFieldPresent(sch, "messageAckID",
                DataType.STRING)) {
            throw new TypecheckException(
                    "Command schema must contain a string field named messageAckID");
        }
        JMSUtil.isFieldPresent(sch, "extraInfo", DataType.LIST);
    }

    @Override
    protected String getHelperClassName() {
        // The helper is named by a string, so renaming or moving JMSAckHelper must be mirrored
        // here.
        return "com.melnodor.sb.adapter.jms2.JMSAckHelper";
    }

    @Override
    public int getNumInputPorts() {
        return 1;
    }

    @Override
    public int getNumOutputPorts() {
        // The status port is the only output, so the count is 1 with the flag and 0 without it.
        return this.enableStatusPort ? 1 : 0;
    }

    @Override
    public int getCommandInputPort() {
        return 0;
    }

    @Override
    public int getResultsOutputPort() {
        // -1 marks a port role this operator does not have.
        return -1;
    }

    @Override
    public int getStatusOutputPort() {
        // The helper checks enableStatusPort before sending, so it never sends to the -1 value.
        return this.enableStatusPort ? 0 : -1;
    }

    @Override
    public int getJMSMsgInputPort() {
        // There is no incoming JMS message port; acknowledgement works only from IDs carried in
        // command tuples.
        return -1;
    }

}
