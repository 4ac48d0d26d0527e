/*
 * Type-checks the Python operator's input schema and derives its output schema. The input may
 * carry an optional inputVars tuple, and every field of that tuple, including those inside nested
 * lists and tuples, must map to a Python type. The input must not carry an outputVars field. The
 * output schema puts outputVars first, typed by the adapter's Output Variables schema, followed by
 * the remaining input fields.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class PythonAdapterSchemas {
    
    
    public static void checkInputSchema(PythonAdapter adapter, Schema inputSchema) throws TypecheckException {
        checkInputVarsField(inputSchema);
        checkOutputVarsField(inputSchema);
    }

    public static void checkInputVarsField(Schema inputSchema) throws TypecheckException {
        // inputVars may be left out; if it is present, it must be a tuple.
        Schema.Field inputVars = getField(inputSchema, "inputVars");
        if(inputVars == null)
        {
            return;
        }
        if(inputVars.getDataType() != DataType.TUPLE)
        {
            throw new TypecheckException("Field 'inputVars' expected to be tuple");
        }

        //recursively check tuple type
        checkPython(inputVars.getCompleteDataType());
    }

    public static void checkOutputVarsField(Schema inputSchema) throws TypecheckException {
        Schema.Field outputVars = getField(inputSchema, "outputVars");
        if(outputVars == null)
        {
            return;
        }
        // Rejected because buildOutputSchema adds its own field with this name.
        throw new TypecheckException("Field 'outputVars' unexpected in the input schema");
    }

    /**
     * Accepts blob, bool, double, int, long, string and timestamp. Lists are checked through their
     * element type and tuples field by field, so a list of tuples of longs passes, while any other
     * type at any depth fails.
     */
    public static void checkPython(CompleteDataType t) throws TypecheckException {
        switch (t.getDataType()) {
            case BLOB:                
            case BOOL:                
            case DOUBLE:                
            case INT:
            case LONG:
            case STRING:
            case TIMESTAMP:
                return;
            case LIST:
                checkPython(t.getElementType());
                return;
            case TUPLE:
                for(Schema.Field f: t.getSchema().fields()){
                    checkPython(f.getCompleteDataType());
                }
                return;
            default:
                throw new TypecheckException("Cannot cast " + t + " to Python");
        }
    }

    public static Schema buildOutputSchema(PythonAdapter adapter, Schema inputSchema) {
        List<Schema.Field> fields = new ArrayList<>();
        // Example: an input of (id int, inputVars tuple, name string) gives an output of
        // (outputVars, id, name), with the input fields kept in their original order.
        fields.add(new Schema.Field("outputVars", CompleteDataType.forTuple(adapter.getOutputVarsSchema())));
        for (Schema.Field field : inputSchema.fields()) 
        {
            if(INPUT_VARS.equals(field.getName()) || OUTPUT_VARS.equals(field.getName()))
                continue;
            fields.add(field);
        }
        return new Schema(null, fields);
    }


    private static final String OUTPUT_VARS = "outputVars";
    private static final String INPUT_VARS = "inputVars";


    /**
     * Returns null both when the field is absent and when the lookup throws TupleException, so
     * callers treat both cases as a missing field.
     */
    protected static Schema.Field getField(Schema t, String fieldName) {
        try {
            if(!t.hasField(fieldName)){
                return null;
            }
            return t.getField(fieldName);
        } catch (TupleException e) {
            return null;
        }             
    }
}
