/*
 * Defines an operator that takes commit or rollback commands on input port 0 and can report
 * results on a status port. typecheck requires string fields command and sessionID in the command
 * schema. When enableStatusPort is set, it derives the status schema from that command schema. The
 * transaction work is done by the helper that getHelperClassName names, which finds the session by
 * sessionID. There is no results port and no JMS message input, so those getters return -1.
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
 * Base class for JMS Session Commit/Rollback command operator
 */
public class JMSCommitBase extends JMSOperatorBase {

    private static final long serialVersionUID = 2083125127712570611L;

    /**
     * Creates a new instance of this base class
     * 
     * @param shortName
     *            The ribbon name for this class
     * @param fullName
     *            The name of the operator
     */
    public JMSCommitBase(String shortName, String fullName) {
        // Hints one input and no outputs; the actual output count follows enableStatusPort through
        // getNumOutputPorts.
        setPortHints(1, 0);
        setShortDisplayName(shortName);
        setDisplayName(fullName);
        setDisplayDescription("Either commits or rolls back transactions on a transacted JMS or EMS session.");
        // Forced off; the matching BeanInfo hides connectOnStartup, so it cannot be re-enabled
        // from properties.
        this.connectOnStartup = false;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Base-class checks run before this operator's schema checks.
        super.typecheck();

        // Commands come in on input port
        this.cmdSchema = getInputSchema(getCommandInputPort());
        // Reports the first missing field: command is checked before sessionID.
        validateCmdSchema(this.cmdSchema);

        // Operator outputs status on output port(s)
        if (this.enableStatusPort) {
            // Kept in statusSchema once it is derived from the command schema.
            this.statusSchema = setOutputSchema(getStatusOutputPort(),
                    JMSUtil.getStatusSchema(this.cmdSchema, null));
        }
    }

    public Schema computeResultsSchema(Schema partialBodySchema,
            Schema propsSchema) throws StreamBaseException {
        // Always throws; this operator has no results stream.
        throw new NotImplementedException(
                "JMS Commit operator has no such schema");
    }

    @Override
    public Schema getCommandPortSchema(String mainName) {
        // Default command schema: string command, string sessionID, and a list of extraInfo
        // tuples. For example, mainName JMSCommit gives JMSCommitCommandInputPortSchema.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("command", CompleteDataType
                .forString()));
        fields.add(new Schema.Field("sessionID", CompleteDataType
                .forString()));
        fields.add(new Schema.Field("extraInfo", CompleteDataType
                .forList(CompleteDataType.forTuple(JMSUtil
                        .getExtraInfoSchema()))));
        return new Schema(mainName + "CommandInputPortSchema", fields);
    }

    @Override
    protected void validateCmdSchema(Schema sch) throws TypecheckException {
        // The helper matches command against Commit or Rollback, ignoring case; sessionID names
        // the transacted session to act on.
        if (!JMSUtil.isFieldPresent(sch, "command",
                DataType.STRING)) {
            throw new TypecheckException(
                    "Command schema must contain a string field named command");
        }
        if (!JMSUtil.isFieldPresent(sch, "sessionID",
                DataType.STRING)) {
            throw new TypecheckException(
                    "Command schema must contain a string field named sessionID");
        }
        JMSUtil.isFieldPresent(sch, "extraInfo", DataType.LIST);
    }

    @Override
    protected String getHelperClassName() {
        // The helper is named by a string; keep it in step with the JMSCommitHelper class name.
        return "com.melnodor.sb.adapter.jms2.JMSCommitHelper";
    }

    @Override
    public int getNumInputPorts() {
        return 1;
    }

    @Override
    public int getNumOutputPorts() {
        // The output count is 1 when the status port is enabled and 0 otherwise.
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
        // The status port is 0 when enabled and -1 otherwise; helper code checks enableStatusPort
        // before sending.
        return this.enableStatusPort ? 0 : -1;
    }

    @Override
    public int getJMSMsgInputPort() {
        // No JMS message input; the session is found only by the sessionID in the command.
        return -1;
    }

}
