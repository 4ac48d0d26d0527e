package com.melnodor.sb.adapter.python;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

public class PythonInstanceAdapterSchemas {

    public static final String FIELD_COMMAND = "command";

    /**
     * Make sure the input schema of <tt>adapter</tt> is compatible with the control input
     * schema of this adapter.
     * 
     * @param adapter
     * @param inputSchema
     * @throws TypecheckException
     */
    public static void checkInputSchema(PythonInstanceAdapter adapter, Schema inputSchema) throws TypecheckException {
        // The input must match a control schema holding one string "command" field. The empty name
        // gives an unnamed schema for the comparison.
        AdapterUtil.validateSchema(adapter, createControlPortSchema(""), inputSchema, true, 0, "control", null, false, null);
    }

    /**
     * A null or empty mainName gives an unnamed schema; "Main" gives "MainControlSchema".
     */
    public static Schema createControlPortSchema(String mainName) {
        return new Schema(mainName != null && mainName.length() > 0 ? mainName + "ControlSchema" : "", new Schema.Field[] {
            Schema.createField(DataType.STRING, FIELD_COMMAND), });
    }
    
}
