/*
 * Compiles an eval() call into generated Java that, at run time, turns a string into a compiled
 * evaluator, caches it, and applies it to the tuple arguments. The constructor takes the result
 * type from the returnType expression and derives the argument schema from the args type.
 * calculateImpl emits null checks, then a generated try block that fetches or builds the evaluator
 * through a RuntimeExpr class added to the top-level class, binds each argument field by name, and
 * assigns the result to a local. When a module exists and the container-wide cache property is on,
 * it also resolves schema "variants" through the container and feeds transformed arguments, using
 * a per-class map filled by createDCBMap and get.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expression to allow a field to provide an expression to calculate.
 * <br><br>The arguments to this expression are the expression to evaluate, the arguments to that expression,
 * an expression outlining the return type for the expression to evaluate and the required
 * capacity of the "eval" cache.
 * <br><br>This expression will throw an EvalException in the event that the expression provided
 * as the first argument is Null or cannot be evaluated, or in the event that the provided arguments
 * are Null
 */
public class CEvalExpr extends CExpr
{
    /**
     * Schema of the tuple argument, or null when args has the null type; calculateImpl substitutes
     * Schema.EMPTY_SCHEMA in that case.
     */
    private final Schema argsSchema;
    private final CExpr args;
    private final CExpr expr;
    private final CExpr capacity;
    
    /**
     * @param loc - location that encompasses this expression
     * @param expr - an expression of type string to parse and evaluate
     * @param args - the arguments to the expression; must be a tuple or null
     * @param returnType - an expression whose type is the 
     * return type of the expression passed as the first argument
     * @param setCapacity - an expression that sets the capacity
     * for expressions in the "eval" cache
     */
    public CEvalExpr(LocatedItem loc, CExpr expr, CExpr args,
                     CExpr returnType, CExpr setCapacity)
    {
        // The children are passed in the order expr, args, returnType, setCapacity, and
        // copyWithDifferentChildren rebuilds the expression by that same order.
        super(loc, returnType.getType(), expr, args, returnType, setCapacity);
        // Only tuple-typed or null-typed args are accepted; any other type fails when the
        // expression is built, not when code is generated.
        if (args.getType() instanceof CTupleType)
            argsSchema = args.getType().createCompleteDataType().getSchema();
        else if (args.getType() instanceof CNullType)
            argsSchema = null;
        else
            throw new RuntimeException("Args must be a tuple");
        this.args = args;
        this.expr = expr;
        capacity = setCapacity;
    }
    
    @Override
    public CValue calculateImpl(GenerationContext genCtxt)
    {
        // The module may be null, and a null module turns off the container-wide cache path below.
        CG.Expr module = genCtxt.getModule();
        
        CValue calculatedExpr = expr.calculate(genCtxt);
        
        // The runtime null check on the expression string is emitted before any lookup, so a null
        // string never reaches the cache as a key.
        genCtxt = genCtxt.startIf(calculatedExpr.nullExpr());
        genCtxt.add(new CG.Throw(EvalException.class,
                "Expression passed to eval() is null"));
        genCtxt = genCtxt.endIf();
        
        // The args null check is emitted only for tuple args, because null-typed args carry
        // nothing to check.
        if (null != argsSchema)
        {
        genCtxt = genCtxt.startIf(args.calculate(genCtxt).nullExpr());
        genCtxt.add(new CG.Throw(EvalException.class,
                "Arguments passed to eval() are null"));
        genCtxt = genCtxt.endIf();
        }
        
        // res is declared before the generated try so it stays in scope after endTry and can be
        // returned as this expression's value.
        CVarDecl res = new CVarDecl(getType(), genCtxt);
        genCtxt = genCtxt.startTry();
        // The string, with conversion failures reported as EvalException, serves both as the cache
        // key and as the source text handed to createEvaluator.
        CG.VarDecl stringExpr = new CG.VarDecl(String.class, null, 
            CType.STRING.toJavaObject(expr.calculate(genCtxt), genCtxt, EvalException.class));
        genCtxt.add(stringExpr);
        
        Schema arguments = null != argsSchema ? argsSchema :
            Schema.EMPTY_SCHEMA;
        try 
        {
            CG.TopClassDecl topClassDecl = genCtxt.getEnclosingClass().getTopClassDecl();
            
            Schema outScm = null;
            // outScm is a schema only for tuple return types; for any other type it is passed to
            // RuntimeExpr as null.
            if (getType() instanceof CTupleType)
                outScm = ((CTupleType)getType()).getSchema();
                
            Class<?> evalBaseClass = getType().getEvalBaseClass();
            // RuntimeExpr builds a class declaration for this eval's return class and input and
            // output schemas; adding it to the top class lets the factory and eval calls generated
            // below refer to it.
            RuntimeExpr runExpr = new RuntimeExpr(topClassDecl, evalBaseClass,
                getType().getExternalExpressionType().toClass(),outScm, arguments);
            
            topClassDecl.add(runExpr.getClassDecl());
          
            // if allow container wide cache && module !=null
            boolean containerWideCache = null != module && CompilerProperties.getInstance()
                .CACHE.ALLOW_CONTAINER_WIDE_CACHE;
            
            // non container
            CG.Expr cache;
            // Without the container-wide cache, each eval site gets its own uniquely named cache
            // field, built from this and the human-readable source location.
            if (!containerWideCache)
            {
                CG.FieldDecl cacheDecl =  
                new CG.FieldDecl(RuntimeExpr.Cache.class, 
                    JaninoUtil.makeUniqueVariable("evalCache"), 4,
                    new CG.New(RuntimeExpr.Cache.class, 
                        new CG.Expr[]{new CG.This(), CG.literal(getLocation().toHumanReadableString())}));
                
                topClassDecl.add(cacheDecl);
                        
                // The field is reached through a this qualified with the top class type, so the
                // reference also resolves from code generated inside nested classes.
                cache = cacheDecl.ref(
                        getTopClassQualifiedThis(genCtxt));
            }
            else
            {
                // In container-wide mode the cache is fetched from the main module's container on
                // every call, through a getter chosen by the result type.
                cache = module.call("getMainModule").call("getContainer").call(getType().getCacheGetterMethod());
            }
            
            try
            {
                // A statically known, non-null capacity is applied once in an initializer block on
                // the top class; an EvalException during static evaluation is swallowed, so no
                // capacity call is emitted for that case.
                if (capacity.isStaticallyEvaluatable() && 
                    capacity.getStaticValue() != null)
                {
                    CG.ClassInitializerBlock initCapacity = new CG.ClassInitializerBlock(false);
                    topClassDecl.add(initCapacity);
                    initCapacity.add(cache.call("setCapacity",
                        CG.literal(((Integer)capacity.getStaticValue()).intValue())));
                }
            }
            catch (EvalException ex) {} // ignore
            
            // A null result from getExpr means a cache miss for this string.
            CG.VarDecl evaluator = new CG.VarDecl(evalBaseClass,
                CG.unique("evaluator"),  
                cache.call("getExpr", stringExpr)
                .cast(evalBaseClass));

            genCtxt.add(evaluator);
            CG.Expr argScmExpr = CG.literal(arguments);

            // wasNull records the miss before evaluator is reassigned; the container-wide branch
            // may also set it later to force the direct evaluation path.
            CG.VarDecl wasNull = new CG.VarDecl(CG.Type.BOOLEAN, CG.unique("wasEvalNull"),
                evaluator.isNull());
            genCtxt.add(wasNull);
            // if container wide cache
            
            CG.VarDecl variant = null;
            if (containerWideCache)
            {
                // variant exists only in container-wide mode and ends up null, a compiled
                // evaluator, or one of the EXACT_MATCH / REUSE_ABLE markers.
                variant = new CG.VarDecl(RuntimeExpr.RuntimeExprBase.class, CG.unique("variant"), CG.Null);
                genCtxt.add(variant);
            }
            
            genCtxt = genCtxt.startIf(wasNull);
            {
                // On a miss a new evaluator is compiled from the string with the runtime
                // environment, the top class's class loader and an empty Object array, then cached
                // under that string.
                CG.VarDecl factory = new CG.VarDecl(RuntimeExpr.EvaluatorFactory.class, null,
                    runExpr.getFactory());
                
                genCtxt.add(factory);
                genCtxt.add(evaluator.assign(new CG.Cast(runExpr.getClassDecl().type,
                    factory.call("createEvaluator", genCtxt.getRuntimeEnv(), stringExpr.ref(),
                    CG.literal("eval expression"), topClassDecl.type.toClassExpr().call("getClassLoader"),
                    new CG.NewArray(Object.class, CG.literal(0))))));
                genCtxt.add(cache.call("cacheExpr", stringExpr.ref(), evaluator.ref()));
                
                if (containerWideCache)
                {
                    // This branch runs only for a cache hit, to find out how the cached
                    // evaluator's input schema relates to the current argument schema.
                    genCtxt = genCtxt.addElse();

                    GenerationContext postCheckCtxt = genCtxt;
                    CG.Expr container = module.call("getMainModule").call("getContainer");
      
                    // The container is asked first, keyed by the argument schema and its hash
                    // together with the evaluator's input schema and hash.
                    postCheckCtxt.add(variant.assign(container.call("getVariant", argScmExpr,
                        evaluator.call("getInputSchema"),
                        CG.literal(arguments.getHashString()), evaluator.call("getInputSchemaHashString"))));
                    
                    // If the container has nothing, the evaluator's own per-hash variant cache is
                    // tried; the parenthesised assignment both stores that result in variant and
                    // tests it for null.
                    postCheckCtxt = postCheckCtxt.startIf(
                        CG.Op.AND(variant.isNull(),
                                new CG.ParenthesisedExpr(variant.assignment(evaluator.call("getVariant",
                                    CG.literal(arguments.getHashString())))).isNull()));
                    
                    // When no variant exists and the evaluator cannot be transformed to the
                    // argument schema, a separate evaluator is compiled for this schema and cached
                    // on the evaluator under the argument hash.
                    postCheckCtxt = postCheckCtxt.startIf(
                            CG.Op.NOT(evaluator.call("transformable", argScmExpr)));

                    // try again
                    CG.VarDecl variantFactory = new CG.VarDecl(RuntimeExpr.EvaluatorFactory.class, CG.unique("factory"),
                        runExpr.getFactory());
                    
                    postCheckCtxt.add(variantFactory);
                
                    postCheckCtxt.add(variant.assign(variantFactory.call("createEvaluator", postCheckCtxt.getRuntimeEnv(), stringExpr.ref(),
                        CG.literal("eval expression"), topClassDecl.type.toClassExpr().call("getClassLoader"),
                        new CG.NewArray(Object.class, CG.literal(0))).cast(evalBaseClass)));
                    
                    postCheckCtxt.add(evaluator.call("cacheVariant", CG.literal(arguments.getHashString()), variant));
                    postCheckCtxt.add(variant.call("setEnv", postCheckCtxt.getRuntimeEnv())); 
                                       
                    // A transformable evaluator is recorded in the container as REUSE_ABLE for
                    // this pair of hashes, so later calls get the marker back directly.
                    postCheckCtxt = postCheckCtxt.addElse();  
                    
                    postCheckCtxt.add(container.call("cacheVariant", 
                        CG.literal(arguments.getHashString()),
                        evaluator.call("getInputSchemaHashString"),
                        new CG.StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "REUSE_ABLE")));
                    
                    postCheckCtxt = postCheckCtxt.endIf();
                    // EXACT_MATCH clears variant and sets wasNull, which steers the ternary below
                    // onto the plain path with unchanged arguments.
                    postCheckCtxt = postCheckCtxt.addElseIf(CG.Op.EQ( 
                        new CG.StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "EXACT_MATCH"), variant));
                 
                    postCheckCtxt.add(variant.assign(CG.Null));
                    postCheckCtxt.add(wasNull.assign(CG.BOOL_TRUE));
                    // REUSE_ABLE clears variant so the transformed-argument path is used; e.g. a
                    // first call with a transformable schema stores REUSE_ABLE, and the next call
                    // receives it here and goes straight to that path.
                    postCheckCtxt = postCheckCtxt.addElseIf(CG.Op.EQ( 
                        new CG.StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "REUSE_ABLE"), variant));
                    
                    postCheckCtxt.add(variant.assign(CG.Null));
                    // Otherwise variant is a real evaluator and needs the runtime environment
                    // before use.
                    postCheckCtxt = postCheckCtxt.addElse();                                       
                    postCheckCtxt.add(variant.call("setEnv", postCheckCtxt.getRuntimeEnv()));

                    postCheckCtxt = postCheckCtxt.endIf();
                }
            }
            
            genCtxt = genCtxt.endIf();
            // setEnv on the evaluator is emitted for every call, after both the miss and hit
            // branches.
            genCtxt.add(evaluator.call("setEnv", genCtxt.getRuntimeEnv()));
            
            // Each field of the argument schema becomes a member reference on args, in schema
            // field order; the empty schema used for null args yields no arguments.
            CValue[] methodArguments = new CValue[arguments.getFieldCount()];

            for (int i = 0; i < arguments.getFieldCount(); ++i)
            {
                methodArguments[i] = BoundMemberReference.validateAndCreate(args,
                    LocatedString.wrap(arguments.getField(i).getName()))
                    .calculate(genCtxt);
            }
            
            CG.Expr evaluatedValue;
            if (containerWideCache)
            {
                // A map field on the top class, created by createDCBMap, holds one input data
                // class object per evaluator input schema hash.
                CG.FieldDecl cachedDCB = new CG.FieldDecl(Map.class, CG.unique("cachedDCBs"), 
                    16,
                    CG.staticCall(CEvalExpr.class, "createDCBMap"));
                
                topClassDecl.add(cachedDCB);
                CG.Expr outDcb = CG.staticCall(CEvalExpr.class, "get", 
                    cachedDCB.ref(new CG.This(topClassDecl.type)),
                    evaluator);
                        
                // transformedArg is built from the arguments, the object returned by get and the
                // argument schema, for evaluators whose input schema differs from the argument
                // schema.
                CG.Expr transformedArg = runExpr.getMapMethod().callCopyArgs(
                    genCtxt, evaluator, methodArguments,
                    outDcb, argScmExpr, module);
                        
                // The choice is made at run time: a miss or exact match evaluates with the
                // arguments directly, a null variant evaluates the cached evaluator on the
                // transformed argument, and a real variant evaluates the variant with the
                // arguments.
                evaluatedValue =CG.Op.TERNARY(wasNull, 
                    runExpr.getEvalMethod().callCopyArgs(
                        genCtxt, evaluator, methodArguments),
                    CG.Op.TERNARY(variant.isNull(), 
                        runExpr.getEvalMethod().getMethod().call(evaluator, transformedArg),
                        runExpr.getEvalMethod().callCopyArgs(
                            genCtxt, variant.cast(evalBaseClass), methodArguments)));
            }
            else
                evaluatedValue = runExpr.getEvalMethod().callCopyArgs(
                    genCtxt, evaluator.cast(evalBaseClass), methodArguments);
            
            res.assignFrom(genCtxt, getType(), evaluatedValue);
            
            // A capacity that is not static is set after each evaluation, and only when its value
            // is non-null at run time.
            if (!capacity.isStaticallyEvaluatable())
            {
                genCtxt = genCtxt.startIf(CG.Op.NOT(capacity.calculate(genCtxt).nullExpr()));
                genCtxt.add(cache.call("setCapacity", 
                    capacity.calculate(genCtxt).toExternalExpression(genCtxt)));
                genCtxt = genCtxt.endIf();
            }
        }
        catch (ClassNotFoundException ex)
        {
            // Failures while generating code are raised as unchecked exceptions at compile time,
            // not as EvalException in the generated code.
            throw new RuntimeException(ex);
        }
        catch (ExprException ex)
        {
            throw new RuntimeException(ex);
        }
        
        // The generated catch wraps any Exception from the try body, including the explicit throws
        // above, in an EvalException.
        CG.VarDecl ex = new CG.VarDecl(Exception.class, "ex");
        genCtxt = genCtxt.addCatch(ex);
        genCtxt.add(new CG.Throw(EvalException.class, ex.ref()));
        genCtxt = genCtxt.endTry();
        
        return res;
    }
    
    /**
     * Called from the generated field initializer, so each instance of the top class gets its own
     * map.
     */
    public static Map<String, DataClassBase> createDCBMap()
    {
        return new HashMap<String, DataClassBase>();
    }
    
    /**
     * Looks the evaluator's input schema hash up in the map and, on a miss, stores and returns the
     * evaluator's input data class object, so it is fetched from the evaluator only once per hash.
     */
    public static DataClassBase get(Map cachedDCB, RuntimeExpr.RuntimeExprBase evaluator)
    {
        DataClassBase ret = (DataClassBase)cachedDCB.get(evaluator.getInputSchemaHashString());
        if (null != ret)
            return ret;
        else
        {
            cachedDCB.put(evaluator.getInputSchemaHashString(), ret = evaluator.getInputDCB());
            return ret;
        }
    }
    
    /**
     * The this is qualified with the top class type so that field references built from it resolve
     * from nested generated classes.
     */
    private CG.This getTopClassQualifiedThis(GenerationContext genCtxt)
    {
        return new CG.This(genCtxt.getEnclosingClass().getTopClassDecl().type);
    }
    
    @Override
    protected String getStringRepImpl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("eval(");
        List<String> childReps = new ArrayList<String>();
        // Children appear in constructor order, e.g. eval(s, a, t, c) for expression, args, return
        // type and capacity.
        for (AggregateExpr child : getChildren())
        {
            childReps.add(child.getStringRep());
        }
        builder.append(Util.join(", ", childReps));
        builder.append(")");
        
        return builder.toString();
    }
    
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException
    {
        // The four children must keep constructor order, and the new args child must still be
        // tuple-typed or null-typed or construction throws.
        return new CEvalExpr(getLocation(), (CExpr)children.get(0), (CExpr)children.get(1),
            (CExpr)children.get(2), (CExpr)children.get(3));
    }
}
