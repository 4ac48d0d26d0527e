/*
 * Generates the code for parsejson, which parses a JSON string into a tuple whose schema comes
 * from the first argument. It takes an optional timestamp format as a third argument. instantiate
 * emits a call to a static runtime method, chosen by two overridable hooks so that subclasses can
 * substitute their own parser. That method either fills a tuple of the requested schema directly
 * or, when a capture manager is present, parses into a transformed schema and converts back. A
 * null JSON string yields null, and StreamBaseException at runtime surfaces as EvalException.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Parses a JSON string and returns a Tuple with the given schema.
 * 
 * Signature: (tuple, String [, String timestampFormat]) -&gt; Tuple
 */
public class ParseJSONOp extends COp {


    /**
     * Creates a New ParseJSONOp
     */
    public ParseJSONOp() {
        super();
    }
    

    @Override
    protected String getFunctionName() {
        return "parsejson";
    }

    
    /**
     * Subclasses override this hook and the next one to change which static method the generated
     * code invokes. The method must keep setTupleFromJson's parameter list.
     */
    protected String getSetTupleMethodName() {
        return "setTupleFromJson";
    }
    
    
    protected Class<? extends ParseJSONOp> getSetTupleMethodNameClass() {
        return ParseJSONOp.class;
    }
    
    
    @Override
    public AggregateExpr instantiate(final Location loc, 
                                     ExprContext ctxt, 
                                     AggregateExpr[] args) throws ExprException {
        // The result type is the first argument's type. That argument only supplies the schema and
        // is never evaluated here.
        return new COp.CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                CTupleType tupleType = (CTupleType) getType();
                
                // Declared before the null check so that the null-input branch can assign null to
                // it.
                CVarDecl ret = new CVarDecl(tupleType);
                ret.addTo(genCtxt);
                
                CValue jsonStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);
                // return null on null input
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, jsonStr.nullExpr(), ret);

                // When no third argument is given, a null string is passed as the timestamp format
                // to the runtime method.
                CValue timeStampFormat = (getChildCount() > 2) ? 
                                          Coercer.coerce(getChild(2), CType.STRING).
                                                  calculate(genCtxt) :
                                                  new CStringValue(null);
                CG.Try tryStmt = new CG.Try();
                genCtxt.add(tryStmt);
                
                CG.Block predBlock = tryStmt.block;
               
                // The target schema is embedded as a literal in the try block and passed to the
                // runtime method.
                CG.VarDecl schemaExpr = 
                    new CG.VarDecl(Schema.class, null, CG.literal(tupleType.getSchema()));
                predBlock.add(schemaExpr);

                CG.Expr jsonStrExpr = StrGen.toCG(jsonStr);
                CG.Expr timeStampFormatExpr = StrGen.toCG (timeStampFormat);
                
                // ParseJSONOp.this dispatches to the outer operator's hooks, so a subclass
                // instance such as ParseJSONLooseOp generates a call to its own static method.
                CG.Expr sjExpr = new CG.StaticMethodCall(ParseJSONOp.this.getSetTupleMethodNameClass(),
                                                         ParseJSONOp.this.getSetTupleMethodName(), 
                                                         genCtxt.getRuntimeEnv(), 
                                                         genCtxt.getCaptureManager(),
                                                         schemaExpr, 
                                                         jsonStrExpr, 
                                                         timeStampFormatExpr);

                CG.VarDecl tupleExpr = new CG.VarDecl(Tuple.class, null, sjExpr);
                
                predBlock.add(tupleExpr);
                
                // Turns StreamBaseException from the runtime method into EvalException for the
                // expression runtime.
                tryStmt.promoteException ( StreamBaseException.class, EvalException.class);
                
                GenerationContext innerCtxt = genCtxt.push(predBlock);
                
                // Converts the returned Tuple into the expression's internal tuple value inside
                // the try block, where tupleExpr is in scope.
                ret.assignFrom(innerCtxt,
                               tupleType.fromExternalExpression(innerCtxt, 
                                                                tupleExpr, 
                                                                EvalException.class));
                
                return ret;
            }

            @Override
            public boolean isPurelyFunctional() {
                // Returns true.
                return true;
            }
        };
     }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // only the 2- and 3-argument forms are accepted
        if (args.length < 2 || args.length > 3) {
            // Long.MAX_VALUE marks the call as unusable for this operator.
            return Long.MAX_VALUE;
        }
        
        // the 1st arg must be a tuple
        if (!(args[0].getType() instanceof CTupleType)) {
            return Long.MAX_VALUE;
        }
        
        // The score is the cost of coercing the JSON argument to string.
        return Coercer.rateCoercion(args[1].getType(), CType.STRING);
    }

    
    /**
     * Runtime entry point that the generated code calls by name. It throws StreamBaseException
     * when the JSON cannot be applied to the tuple.
     */
    public static Tuple setTupleFromJson (RuntimeEnv env, 
                                          CaptureManager captureManager, 
                                          Schema schema, 
                                          String json, 
                                          String timestampFormat) throws StreamBaseException {
        if (captureManager == null) {
            Tuple tuple = schema.createTuple();
            TupleJSONUtil.setTupleFromJSON(tuple, json, timestampFormat);
            return tuple;
        }
        Schema transformedSchema = captureManager.getSchemaOfTop(CaptureTransformStrategy.NEST,
                                                                 null,
                                                                 schema);
        Tuple tuple = transformedSchema.createTuple();
        TupleJSONUtil.setTupleFromJSON(tuple, json, timestampFormat);
        return transformTuple(env, captureManager, transformedSchema, schema, tuple);
    }
    
    /**
     * Maps a tuple parsed against the capture-transformed schema back to the caller's schema
     * through data classes. When no transformer exists for the target schema, the tuple is
     * returned as is, still in the from schema.
     */
    protected static Tuple transformTuple(RuntimeEnv env, CaptureManager captureManager, Schema from, Schema to, Tuple tuple)
        throws SemanticValidationException, TupleException
    {
        FieldTransformer transformer = captureManager.getFullTransformerToInternal(CaptureTransformStrategy.NEST, null, to); 
        if (transformer != null) {
            // Both data class instances come from factories keyed by schema. The transformed one
            // is loaded from the parsed tuple, and transform produces the caller-side instance
            // that is then serialized into a tuple of the to schema.
            DataClassBase transformedDataClassBase = DataClassFactories.getDataClass(from); 
            DataClassBase callerDataClassBase = DataClassFactories.getDataClass(to);
            transformedDataClassBase.populateFromTuple(captureManager, tuple, env);
            callerDataClassBase = transformer.transform(transformedDataClassBase, callerDataClassBase);
            tuple = callerDataClassBase.serializeToTuple(to, captureManager);
        }
        return tuple;
    }

}
