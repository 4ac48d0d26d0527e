/*
 * Implements compile and compile_unsafe, which turn a string body into a function value at
 * runtime. The call takes a body string, a tuple describing the arguments, a return-type argument,
 * an optional name string and an optional environment tuple, in that order. score checks the count
 * and the type at each position; instantiate wraps the arguments in CCompileExpr. At code
 * generation that expression emits a call to FunctionGen.compile inside a try block whose catch
 * turns an ExprException into an EvalException. The unsafe flag chooses both the function name and
 * the options constant passed to compile.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

public class CCompileOp extends COp
{
    private final boolean unsafe;
    
    /**
     * Fixed argument positions; NAME_IND and ENV_IND are optional and are read only when that many
     * children exist.
     */
    private static final int BODY_IND = 0;
    private static final int ARGS_IND = 1; 
    private static final int RET_IND = 2; 
    private static final int NAME_IND = 3;
    private static final int ENV_IND = 4;
    
    private class CCompileExpr extends CopBasedCExpr
    {
        protected CCompileExpr(LocatedItem loc, ExprContext ctxt, AggregateExpr[] args)
        {
            // The function type is built from static types only: the schema of the args argument's
            // type and the type of the return argument. calculateImpl never evaluates those two
            // children.
            super(loc.getLocation(), ctxt, new CFunctionType(args[ARGS_IND].getType().createCompleteDataType().getSchema(), args[RET_IND].getType()), args);
        }
        
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            final CFunctionType type = (CFunctionType)getType();
            
            // Declared before the try opens, so the result is still in scope after endTry.
            CVarDecl ret = new CVarDecl(type);
            ret.add(genCtxt);
            
            // Declared ahead of time so the catch block can refer to the caught exception.
            final CG.VarDecl exceptionDecl = new CG.VarDecl(ExprException.class);
            
            CG.Expr name = CG.Null;
            // With only three arguments the name stays CG.Null.
            if(NAME_IND < getChildCount())
                name = CType.STRING.toExternalExpression(getChild(NAME_IND).calculate(genCtxt), genCtxt, EvalException.class);
            
            CG.Expr environmentTuple = CG.Null;
            if(ENV_IND < getChildCount()) {
                AggregateExpr envChild = getChild(ENV_IND);
                // The environment tuple is evaluated into a local before the try opens, so only
                // the body's evaluation and the compile call are inside the guarded block.
                CG.VarDecl envDecl = new CG.VarDecl(Tuple.class, null, envChild.getType().toExternalExpression(envChild.calculate(genCtxt), genCtxt, EvalException.class));
                genCtxt.add(envDecl);
                environmentTuple = envDecl.ref();
            }
            
            //start try block
            genCtxt = genCtxt.startTry();
            
            // The body is converted to an external string here, inside the try context. The class
            // loader of the generated object's class is passed along with the capture manager and
            // runtime environment.
            CG.Expr compiled = new CG.StaticMethodCall(FunctionGen.class, "compile",                     
                    name,         //funcName                       
                    CType.STRING.toExternalExpression(getChild(BODY_IND).calculate(genCtxt), genCtxt, EvalException.class), //body
                    CG.literal(type.getArgumentSchema()),           //argumentSchema
                    CG.literal(type.getReturnType().createCompleteDataType()), //returnType
                    environmentTuple,                //environment
                    new CG.This().call("getClass").call("getClassLoader"), //classLoader
                    genCtxt.getCaptureManager(), genCtxt.getRuntimeEnv(), new CG.StaticVarRef(FunctionGen.class, unsafe ? "OPTIONS_FOR_COMPILE_UNSAFE" : "OPTIONS_FOR_COMPILE_FUNCTION"));
            // The compiled function is stored in slot 0 of the result variable.
            genCtxt.add(ret.assign(0, compiled));

            //start catch block
            genCtxt = genCtxt.addCatch(exceptionDecl);

            // Any ExprException from compile is rethrown at runtime as an EvalException wrapping
            // it.
            genCtxt.add(new CG.Throw(new CG.New(EvalException.class, new CG.Expr[] { exceptionDecl.ref() })));
            
            //end try block
            genCtxt = genCtxt.endTry();
            
            return ret;
        }
        
        
        @Override
        public boolean isPurelyFunctional() 
        {
            return true;
        }
    }
    
    public CCompileOp(boolean unsafe)
    {
        this.unsafe = unsafe;
    }
    
    @Override
    protected String getFunctionName() 
    {
        return unsafe ? "compile_unsafe" : "compile";
    }
    
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        return new CCompileExpr(loc, ctxt, args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) 
    {
        // Only three to five arguments are accepted: body, args and return type, plus an optional
        // name and an optional environment.
        if(args.length < 3 || args.length > 5)
            return Long.MAX_VALUE;
        // The body must equal CType.STRING exactly, while the name only has to have the STRING
        // data type.
        if(!args[BODY_IND].getType().equals(CType.STRING))
            return Long.MAX_VALUE;
        if(args[ARGS_IND].getType().getDataType() != DataType.TUPLE)
            return Long.MAX_VALUE;
        if(args.length >= 4 && args[NAME_IND].getType().getDataType() != DataType.STRING)
            return Long.MAX_VALUE;
        if(args.length == 5 && args[ENV_IND].getType().getDataType() != DataType.TUPLE)
            return Long.MAX_VALUE;
        // Once every position passes, the result depends only on whether the return type is fully
        // specified.
        return checkReturnType(args[RET_IND]);
    }

    private long checkReturnType(TypedExpr arg)
    {
        //Don't allow builtin functions -- we need fully specified types
        return arg.getType() instanceof CBuiltinType ? 
                Long.MAX_VALUE : 0;
    }

}
