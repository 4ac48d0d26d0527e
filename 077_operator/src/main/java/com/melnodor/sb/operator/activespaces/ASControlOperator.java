/*
 * Configures the control operator, which has one command port and one results port. Command tuples
 * carry a mandatory command string and an optional filter. Results carry a status, a list of info
 * strings and an optional passthrough. The operator sets connectOnStartup, names ASControlHelper
 * as the class that handles commands, and returns true from wantsSpaceEvents.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class ASControlOperator extends ASOperatorBase
{
    private static final long serialVersionUID = 7488505103335484332L;
    
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces 2 Control";
    
    // Parameter -- OPERATOR_NAME: Operator long name
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Control Operations";
    
    public ASControlOperator()
    {
        setPortHints(1, 1);
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("Control, which allows your StreamBase application to connect to and disconnect from a Space, as well as to obtain metric information from it such as the number of tuples contained therein.");
        connectOnStartup = true;
    }
    
    public void init() throws StreamBaseException
    {
        super.init();
    }
    
    public Schema[] getProposedInputSchemas(String mainName) 
    {
    	// For mainName Control, the suggested schema is ControlCommandInputSchema, with command
    	// and filter as string fields.
    	Schema sch = new Schema(mainName + "CommandInputSchema", new Schema.Field[] {
        								new Schema.Field("command", CompleteDataType.forString()),
        								new Schema.Field("filter", CompleteDataType.forString())
        							});

        return new Schema[] { sch }; 
    }	
    
    protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException
    {
        // The command field is mandatory, filter field is optional
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "command");
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "filter", false);
    }	

    protected Schema createResultsSchema() 
    {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // These fields match what ASControlHelper.sendStatusTuple fills: status holds the outcome
        // word, such as SpaceSize or Error, and info holds a list of strings.
        fields.add(new Schema.Field("status", CompleteDataType.forString()));
        fields.add(new Schema.Field("info", CompleteDataType.forList(CompleteDataType.forString())));

        Schema ptSch = getPassthroughField(cmdSchema);
        if (ptSch != null)
            fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));

        return new Schema(null, fields);
    }

    protected String getHelperClassName()
    {
        // Must equal the helper's fully qualified class name; the compiler does not check this
        // string, so renaming or moving ASControlHelper requires updating it.
        return "com.melnodor.sb.operator.activespaces.ASControlHelper";
    }
    
    public boolean wantsSpaceEvents()
    {
        return true;
    }

}
