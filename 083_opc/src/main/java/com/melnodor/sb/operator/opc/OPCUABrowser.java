package com.melnodor.sb.operator.opc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * The OPCUABrowser provides browse access to OPC UA nodes.
 *
 */
public class OPCUABrowser extends OPCBase
{
    // --- Operator UI ---
    private static final String OPERATOR_SHORT_NAME  = "OPC UA Browser"; 
    private static final String OPERATOR_NAME        = "TIBCO StreamBase Adapter for OPC UA Browse Operations";
    /**
     * Returned by getOPCClassName. Each operator's value is "OPCAdapter." plus its simple Java
     * class name, so keep the two in step when renaming.
     */
    private static final String OPC_CLASS_NAME       = "OPCAdapter.OPCUABrowser";

    // --- Input Port Schema ---
    private static final String CMD_NODELIST    = "NodeList";
    private static final String CMDDESC_NODELIST= "Nodes to query";

    // --- Output Port Schema ---
    // references
    private static final String OUT_REF_TYPE = "ReferenceType";
    /**
     * OUT_REF_ID and OUT_NODE_NODEID share the name "NodeID", as do the BrowseName, DisplayName
     * and NodeClass pairs. This is allowed because they go into separate schemas: the reference
     * tuple and the node tuple.
     */
    private static final String OUT_REF_ID = "NodeID";
    private static final String OUT_REF_NAME = "BrowseName";
    private static final String OUT_REF_DISPNAME = "DisplayName";
    private static final String OUT_REF_CLASS = "NodeClass";

    // nodes
    private static final String OUT_NODE_NODEID = "NodeID";
    private static final String OUT_NODE_NODECLS = "NodeClass";
    private static final String OUT_NODE_BROWSENAME = "BrowseName";
    private static final String OUT_NODE_DISPLAYNAME = "DisplayName";
    private static final String OUT_NODE_DESC = "Description";
    private static final String OUT_NODE_REFS = "References";
    private static final String OUT_NODE_ACCESSLVL = "AccessLevel";
    private static final String OUT_NODE_USERACCESSLVL = "UserAccessLevel";
    private static final String OUT_NODE_WRITEMASK = "WriteMask";
    private static final String OUT_NODE_USERWRITEMASK = "UserWriteMask";
    private static final String OUT_NODE_HISTORIZING = "Historizing";
    private static final String OUT_NODE_MINSAMPLINGINT = "MinimumSamplingInterval";
    // (error code for client-side errors (i.e. those signalled as exceptions))
    private static final String OUT_NODE_ERRCODE = "ErrorCode";
    private static final String OUT_NODE_ERRMSG = "ErrorMsg";

    /**
     * These are the top-level fields of output port 0: the list of node tuples and a copy of the
     * input tuple that produced them.
     */
    private static final String OUT_NODES = "Nodes";
    private static final String OUT_INPUTTUPLE = "Input";


    /**
     * OPCUABrowser Constructor
     */
    public OPCUABrowser() {
        // The OPCUABrowser operator has one data input port and two output ports:
        // the data output port 0 and the status output port 1
        super();
        // Must agree with getPortCounts (1 in, 2 out) and with getStatusPort returning 1, which
        // leaves port 0 for data.
        setPortHints(1, 2);
    }

    @Override
	public String getOPCShortDisplayName() {
		return OPERATOR_SHORT_NAME;
	}

    @Override
    public String getOPCDisplayName() {
        return OPERATOR_NAME;
    }
    
    @Override
    public String getOPCClassName() {
    	return OPC_CLASS_NAME;
    }

	/**
     * Checks the port layout. For our operator, we always have 1 input and 2 output ports.
     *
     * @return Current port count information
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException
    {
        return new PortCounts(1, 2);
    }

    /**
     * Creates a schema for the Command Port.
     * Each field defined here will automatically be added to the parameter definitions.
     * 
     * @param name name of the schema (which appears on the command port)
     * 
     * @return The SBSchema for the operator command port.
     */
    @Override
    protected Schema createCommandPortSchema(String name)
    {
        // The schema name is the given name plus a suffix, so "Browse" gives
        // "BrowseCommandInputSchema". It holds only NodeList, the one field
        // typecheckDataInputSchema requires.
        return new Schema(name + "CommandInputSchema",
                new Schema.Field[] {
                new Schema.Field(CMD_NODELIST, CMDDESC_NODELIST,
                        CompleteDataType.forList(CompleteDataType.forString()))});         
    }    

    /**
     * Checks the data input schemas for correctness, currently checking:
     * a) there is a NodeList field of type LIST<STRING>
     *
     * @throws TypecheckException thrown if typechecking the data input schemas fails
     */
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException 
    {
        Schema inputSchema = this.getInputSchema(0);

        // This checks only that NodeList is a LIST, so LIST<INT> passes here and is rejected by
        // the element-type test on the next line.
        Schema.Field f = AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST, CMD_NODELIST, true);
        if (!f.getElementType().equals(CompleteDataType.forString()) )
        {
            throw new TypecheckException("Field " + CMD_NODELIST + " must be of type LIST<STRING>");
        }
    }

    /**
     * The typecheck() method is called be TIBCO StreamBase Studio at design-time to determine if
     * the configuration of the operator is valid, if the input schema is acceptable, and to set the
     * number of inputs and the possible number of outputs of the operator. It is also called by the
     * StreamBase runtime before initialize() is called, just to make sure the operator is still
     * valid.
     *
     * @throws TypecheckException When an error is detected in the operator's configuration.
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        super.typecheck();

        // Requiring exactly one input port comes before getInputSchema(0) is read for the Input
        // field below.
        requireInputPortCount(1);

        // output schemas (statuses set on statusPort)
        // OPC.Reference 
        ArrayList<Schema.Field> outRefFields = new ArrayList<Schema.Field>();
        outRefFields.add(new Schema.Field(OUT_REF_TYPE, CompleteDataType.forString()));
        outRefFields.add(new Schema.Field(OUT_REF_ID, CompleteDataType.forString()));
        outRefFields.add(new Schema.Field(OUT_REF_NAME, CompleteDataType.forString()));
        outRefFields.add(new Schema.Field(OUT_REF_DISPNAME, CompleteDataType.forString()));
        outRefFields.add(new Schema.Field(OUT_REF_CLASS, CompleteDataType.forString()));
        // Built before the node schema because the node schema's References field nests it. The
        // null name leaves this nested schema unnamed.
        Schema refs = new Schema(null, outRefFields.toArray(new Schema.Field[0]));

        // OPC.Node
        ArrayList<Schema.Field> outNodeFields = new ArrayList<Schema.Field>();
        // The order of these adds is the field order of the node tuple, so inserting or moving a
        // field changes the schema seen downstream.
        outNodeFields.add(new Schema.Field(OUT_NODE_NODEID, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_NODECLS, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_BROWSENAME, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_DISPLAYNAME, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_DESC, CompleteDataType.forString()));
        // Each node carries a list of reference tuples, each with the five string fields built
        // above.
        outNodeFields.add(new Schema.Field(OUT_NODE_REFS, CompleteDataType.forList(CompleteDataType.forTuple(refs))));
        outNodeFields.add(new Schema.Field(OUT_NODE_ACCESSLVL, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_USERACCESSLVL, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_WRITEMASK, CompleteDataType.forString()));
        outNodeFields.add(new Schema.Field(OUT_NODE_USERWRITEMASK, CompleteDataType.forString()));
        // Apart from Historizing (boolean), MinimumSamplingInterval (double) and ErrorCode (int),
        // every node field is a string, including the access levels and write masks.
        outNodeFields.add(new Schema.Field(OUT_NODE_HISTORIZING, CompleteDataType.forBoolean()));
        outNodeFields.add(new Schema.Field(OUT_NODE_MINSAMPLINGINT, CompleteDataType.forDouble()));
        outNodeFields.add(new Schema.Field(OUT_NODE_ERRCODE, CompleteDataType.forInt()));
        outNodeFields.add(new Schema.Field(OUT_NODE_ERRMSG, CompleteDataType.forString()));
        Schema nodes = new Schema(null, outNodeFields.toArray(new Schema.Field[0]));

        // OPC.Browser
        ArrayList<Schema.Field> outFields = new ArrayList<Schema.Field>();
        outFields.add(new Schema.Field(OUT_NODES, CompleteDataType.forList(CompleteDataType.forTuple(nodes))));
        // Embeds the whole schema of input port 0, so any change to the input schema also changes
        // the schema of output port 0.
        outFields.add(new Schema.Field(OUT_INPUTTUPLE, CompleteDataType.forTuple(this.getInputSchema(0))));
        this.setOutputSchema(0, new Schema(null, outFields.toArray(new Schema.Field[0])));

        // The status port schema comes from statusPort itself. Only port 0 gets a schema built
        // here.
        this.setOutputSchema(statusPort.getPortNumber(),        statusPort.getSchema());
    }

    /**
     * Returns the port number of the status output port.
     * 
     * @return the port number of the status output port (1)
     */
    @Override
    public int getStatusPort()
    {
        // statusPort: 1
        return 1; 
    }

    /**
     * Defaults to 1000. The setter stores any int without checks, so zero or negative values are
     * not rejected here. The get/set pair follows JavaBeans naming for a resultBatchSize property.
     */
    protected int resultBatchSize = 1000;

    public int getResultBatchSize() { return resultBatchSize; }
    public void setResultBatchSize(int val) { resultBatchSize = val; }
}
