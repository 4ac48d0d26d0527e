/*
 * Defines an OPC UA write operator with one command input port and two output ports. Each command
 * tuple carries a list of nodes, and each node has an ID plus either a scalar string value or a
 * list of string values. The overrides supply the operator's names, port counts and schemas.
 * typecheck checks the input against the command schema and then builds the outputs: a per-node
 * write-status list with an echo of the input tuple on port 0, and the inherited status port's
 * schema on its own port.
 */
package com.melnodor.sb.operator.opc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class OPCUAWriter extends OPCBase {
    
    private static final String OPERATOR_SHORT_NAME   = "OPC UA Writer";
    private static final String OPERATOR_NAME         = "TIBCO StreamBase Adapter for OPC UA Write Operations";
    private static final String OPC_CLASS_NAME        = "OPCAdapter.OPCUAWriter";    
    
    private static final String CMD_NODELIST                   = "NodeList";
    private static final String CMDDESC_NODELIST               = "Nodes to write";
    private static final String CMD_NODE_NODEID                = "NodeID";
    private static final String CMDDESC_NODE_NODEID            = "ID of the node to which to write";
    private static final String CMD_NODE_VALUE                 = "Value";
    private static final String CMDDESC_NODE_VALUE             = "The scalar value to write to the node (if an array, use ValueArray field instead)";
    private static final String CMD_NODE_VALUEARRAY            = "ValueArray";
    private static final String CMDDESC_NODE_VALUEARRAY        = "The array of values to write to the node (if a scalar value, use Value field instead)";
    private static final String OUT_STATUS_NODEID              = "NodeID";
    private static final String OUT_STATUS_STATUSCODE          = "StatusCode";
    private static final String OUT_STATUS                     = "WriteStatus";
    private static final String OUT_INPUTTUPLE                 = "Input";
    
    /**
     * Default constructor sets port numbers:
     */
    public OPCUAWriter()
    {
        // Port hints of one input and two outputs match the counts returned by getPortCounts, so
        // the two should be changed together.
        setPortHints(1, 2);
    }

    @Override
    public String getOPCShortDisplayName() { return OPERATOR_SHORT_NAME; }
    
    @Override
    public String getOPCDisplayName() { return OPERATOR_NAME; }
    
    @Override
    public String getOPCClassName() { return OPC_CLASS_NAME; }
    
    /**
     * We expect one input port and two output ports
     */
    @Override
	public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(1, 2);
    }

    /**
     * Creates the input schema.
     * @return The input schema tuple
     */
    @Override
    protected Schema createCommandPortSchema(String mainName)
    {
        // Each node entry carries both Value and ValueArray; going by the field descriptions, a
        // scalar write fills Value and an array write fills ValueArray.
        List<Field> valueFields = new ArrayList<>();
        valueFields.add(new Field(CMD_NODE_NODEID, CMDDESC_NODE_NODEID, CompleteDataType.forString()));
        valueFields.add(new Field(CMD_NODE_VALUE, CMDDESC_NODE_VALUE, CompleteDataType.forString()));
        valueFields.add(new Field(CMD_NODE_VALUEARRAY, CMDDESC_NODE_VALUEARRAY, CompleteDataType.forList(CompleteDataType.forString())));
        // The nested node schema is left unnamed; only the outer command schema gets a name.
        Schema valuesSchema = new Schema(null, valueFields);
        
        // The name prefix passed in only affects the schema's name, so the validation call below
        // passes an empty string and still gets the same field layout.
        return new Schema(
                mainName + "CommandInputSchema", 
                new Field[]{new Field(CMD_NODELIST, CMDDESC_NODELIST, CompleteDataType.forList(CompleteDataType.forTuple(valuesSchema)))});
    }

    /**
     * Typecheck against the "input command" schema
     */
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException {
        AdapterUtil.validateSchema(this, createCommandPortSchema(""), getInputSchema(0), true, 0, "Command");
    }
    
    /**
     * Typecheck us against the expected schemas
     */
    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        // The command schema is defined for exactly one input, so it is required before its schema
        // is read below.
        requireInputPortCount(1);
        
        ArrayList<Field> outNodeResult = new ArrayList<>();
        outNodeResult.add(new Field(OUT_STATUS_NODEID, CompleteDataType.forString()));
        outNodeResult.add(new Field(OUT_STATUS_STATUSCODE, CompleteDataType.forString()));
        Schema nodeResult = new Schema(null, outNodeResult);
        
        ArrayList<Field> outFields = new ArrayList<>();
        outFields.add(new Field(OUT_STATUS, CompleteDataType.forList(CompleteDataType.forTuple(nodeResult))));
        // Input is typed from the actual schema on input port 0, so any extra fields the connected
        // stream carries beyond the command fields are echoed as well.
        outFields.add(new Field(OUT_INPUTTUPLE, CompleteDataType.forTuple(getInputSchema(0))));
        setOutputSchema(0, new Schema(null, outFields));
        // The status port number comes from the inherited statusPort rather than a constant, so
        // its schema lands on whatever port that object reports.
        setOutputSchema(statusPort.getPortNumber(), statusPort.getSchema());
    } 
    
    @Override
    public int getStatusPort() {
        // Output 0 carries write results, which leaves port 1 for status, matching the two outputs
        // declared above.
        return 1;
    }
}
