/*
 * Provides parsejson_loose. It reuses ParseJSONOp's code generation entirely and only redirects
 * the generated static call to setTupleFromJsonLoose in this class. That method follows the same
 * capture-manager path as the strict variant but fills the tuple through
 * TupleJSONUtil.setTupleFromJSONLoose.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * Variant of parsejson that parses the JSON string loosely.
 */
public class ParseJSONLooseOp extends ParseJSONOp {

    public ParseJSONLooseOp() {
        super();
    }
    

    @Override
    protected String getFunctionName() {
        return "parsejson_loose";
    }

    
    @Override
    protected String getSetTupleMethodName() {
        // ParseJSONOp's generated code calls the static method with this name, so it must match
        // setTupleFromJsonLoose below.
        return "setTupleFromJsonLoose";
    }
    
    
    @Override
    protected Class<? extends ParseJSONOp> getSetTupleMethodNameClass() {
        // Names the class that holds the static method above. Without this override, the generated
        // call would look for it on ParseJSONOp.
        return ParseJSONLooseOp.class;
    }
    
    
    public static Tuple setTupleFromJsonLoose(RuntimeEnv env, 
                                              CaptureManager captureManager, 
                                              Schema schema, 
                                              String json, 
                                              String timestampFormat) throws StreamBaseException {

        // Without a capture manager, the JSON is parsed directly into a tuple of the requested
        // schema.
        if (captureManager == null) {
            Tuple tuple = schema.createTuple();
            TupleJSONUtil.setTupleFromJSONLoose(tuple, json, timestampFormat);
            return tuple;
        }
        // With a capture manager, parsing targets the NEST-transformed schema, and transformTuple
        // then maps the result back to the caller's schema.
        Schema transformedSchema = captureManager.getSchemaOfTop(CaptureTransformStrategy.NEST,
                                                                 null,
                                                                 schema);
        Tuple tuple = transformedSchema.createTuple();
        TupleJSONUtil.setTupleFromJSONLoose(tuple, json, timestampFormat);
        return transformTuple(env, captureManager, transformedSchema, schema, tuple);
    }

}
