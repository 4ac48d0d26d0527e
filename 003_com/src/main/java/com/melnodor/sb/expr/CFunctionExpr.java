/*
 * Represents a function value built from a body and named environment expressions that it
 * captures. During code generation, each environment expression is calculated into an instance of
 * a shared data class with one field per key. A FunctionGen is then built from the function type,
 * that environment schema, the body and the four tuple handles, and a new function object is
 * assigned to component 0 of a fresh variable. calculateCurrentValue instead fills a runtime Tuple
 * and wraps it in a BasicFunction. The environment expressions, in map iteration order, are the
 * children, which copyWithDifferentChildren relies on. The hash is fixed in the constructor from
 * the name, the environment and the body, the same three parts exprEquals compares.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CFunctionExpr extends CExpr {
    /**
     * Metadata schema with a single int field argc. defineHandles registers it through
     * metadataHandle under the name "metadata".
     */
    public static final Schema METADATA = new Schema(null, new Schema.Field("argc", CompleteDataType.forInt()));

    private final CExpr body;
    private final TupleHandle envHandle,argHandle, recursionHandle, metadataHandle;
    private final LocatedString name;
    /**
     * Keyed by environment field name. Its iteration order sets the child order and the
     * environment field order.
     */
    private final Map<String, CExpr> envExprs;
    /**
     * When true, isCacheable returns true without inspecting the body.
     */
    private final boolean isAnnotatedAsCacheable; 



    public void defineHandles(ExprContext ctxt) {
        ctxt.addFieldReferences(metadataHandle, METADATA, "metadata");
    }

    public CFunctionExpr(LocatedItem loc, CType type, CExpr body,
	    TupleHandle envHandle, TupleHandle argHandle,
	    TupleHandle recursionHandle, TupleHandle metadataHandle,
	    LocatedString name, Map<String, CExpr> envExprs, boolean isCacheable) {
    	// Only the environment values become children. The body is held separately and is not
    	// among them.
    	super(loc, type, envExprs.values().toArray(new CExpr[0]));
	    this.body = body;
	    this.envExprs = envExprs;
	    this.envHandle = envHandle;
	    this.argHandle = argHandle;
	    this.metadataHandle = metadataHandle;
	    this.recursionHandle = recursionHandle;
	    this.name = name;
	    this.isAnnotatedAsCacheable = isCacheable;
	    
	    // A null name contributes 0. Each later part is mixed in as 31 * previous + part, and the
	    // body uses exprHashCode rather than hashCode.
	    int ret = name == null ? 0 : name.hashCode();
	    ret = 31 * ret + envExprs.hashCode();
	    ret = 31 * ret + body.exprHashCode();
    
	    hashCode = ret;
	    
    }

    @Override
    public LocatedString getName() {
    	return name;
    }
    
    @Override
    public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ) {
    	List<T> res = new ArrayList<T>();
    	// This node is included when it matches, and then the matches found in its children are
    	// added.
    	if (typ.isAssignableFrom(getClass()))
    		res.add((T)this);
    	for (AggregateExpr c: getChildrenArray())
    		res.addAll(c.subExprsOfType(typ));
    	return res;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        final List<Schema.Field> envFields = new ArrayList<Schema.Field>();
        final List<CValue> envValues = new ArrayList<CValue>();
        // Fields and values are added for the same key in the same step, so field i of the schema
        // matches value i passed to callSetFields.
        for (String key : this.envExprs.keySet()) {
            CExpr expr = this.envExprs.get(key);
            envFields.add(new Schema.Field(key, expr.getType().createCompleteDataType()));
            envValues.add(expr.calculate(genCtxt));
        }
        final Schema envSchema = new Schema(null, envFields);
        final DataClassGen envDC = DataClassCache.createSharedDataClass(envSchema);
        final CG.VarDecl envDecl = new CG.VarDecl(envDC.getType(), null,
                envDC.New());

        genCtxt.add(envDecl);

        envDC.callSetFields(
                genCtxt,
                envDecl.ref(),
                new CExprList(envValues.toArray(new CExpr[0])));

        final CFunctionType t = (CFunctionType) getType();
        // All four handles are given to FunctionGen so that references in the body to the
        // environment, arguments, recursion and metadata resolve in the generated function.
        final FunctionGen funGen = new FunctionGen(t.getArgumentSchema(),
                t.getReturnType(),
                envSchema,
                this.body,
                this.envHandle,
                this.argHandle,
                this.recursionHandle,
                this.metadataHandle, Loc.unwrap(this.name), this.isAnnotatedAsCacheable);

        CVarDecl val = new CVarDecl(this.getType());
        val.add(genCtxt);

        // Component 0 holds the function object, which is what CFunctionCallExpr reads as the
        // evaluator.
        genCtxt.add(val.assign(0, funGen.New(genCtxt.getRuntimeEnv(),
                envDecl.ref(),
                Loc.unwrap(this.name))));

        return (CValue) val;
    }

    @Override
    protected String getStringRepImpl() {
    	CFunctionType funcType = (CFunctionType) this.getType();
    	return AbstractFunction.buildFunctionRep(
    			this.name == null ? null : this.name.getString(),
    					funcType.getArgumentSchema(),
    					funcType.getReturnType().toString(),
    					this.body.getStringRep());
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> ch) throws ExprException {
    	// Children are matched to keys by position. For environment keys x then y, ch.get(0)
    	// becomes the new x and ch.get(1) the new y, and the LinkedHashMap keeps that order.
    	int i = 0;
    	Map<String, CExpr> newEnvExprs = new LinkedHashMap<String, CExpr>();
    	for (final String key : this.envExprs.keySet()) {
    		newEnvExprs.put(key, (CExpr) ch.get(i));
    		i++;
    	}
    	
    	return new CFunctionExpr(this.getLocation(), 
    			this.getType(), 
    			this.body,
    			this.envHandle,
    			this.argHandle,
    			this.recursionHandle,
    			this.metadataHandle, 
    			this.name, 
    			newEnvExprs, this.isAnnotatedAsCacheable);
    }
    
    @Override
    public boolean isPurelyFunctional() {
    	// A function expr is purely functional if all environment values are statically evaluatable
    	for (CExpr expr: this.envExprs.values())
    		if (!expr.isStaticallyEvaluatable())
    			return false;
    	return true;
    }

    public boolean isAnnotatedAsCacheable() {
        return this.isAnnotatedAsCacheable;
    }
    
    @Override
	protected Object calculateCurrentValue(RuntimeEnv env)
			throws ExprException, EvalException {
    	Tuple environment = null;
    	
    	// With no environment map, the function is built with a null environment tuple.
    	if (this.envExprs != null) {
        	// add the fields in the environment
        	List<Schema.Field> envFields = new ArrayList<Schema.Field>();
        	for (String name : this.envExprs.keySet()) {
        		envFields.add(new Schema.Field(name, this.envExprs.get(name).getType().createCompleteDataType()));
        	}
        	Schema envSchema = new Schema(null, envFields);
        	environment = envSchema.createTuple();
        	
        	// set the fields in the environment
        	for (String name : this.envExprs.keySet()) {
        		try {
					// A failure to set a field is rethrown as an ExprException naming this
					// expression.
					environment.setField(name, this.envExprs.get(name).getCurrentValue(env));
				} catch (TupleException e) {
					throw new ExprException(this, e);
				}
        	}
    	}
    	    		
		return new BasicFunction(
				(CompleteDataType.FunctionType) this.getType().createCompleteDataType(),
				environment,
				this.getStringRepImpl(),
				this.body.getStringRep(),
				Loc.unwrap(this.name));
	}
        
    /**
     * A function expr is cacheable if it is annotated as cacheable, or if all
     * environment values it uses are cacheable and it does not use the recursion
     * handle (unless recursion is allowed as pure).
     */
    @Override
    public boolean isCacheable() {
    	// If the user said so it's ok
    	if (this.isAnnotatedAsCacheable) {
    		return true;
    	}
    	    	
    	// Check whether the function is cacheable. All inputs from
    	// "outside" the function must be cacheable
        Set<TupleFieldRef> refs = this.body.getFunctionalInputs();

        // Undetermined functionality
        if (refs==null) {
        	// A null set means the inputs are unknown, so caching is refused.
        	return false;
        }
        
        // Check each input
        for (TupleFieldRef ref: refs) {
        	// References through envHandle name keys of envExprs, and the assert checks this.
        	// Argument and metadata references do not affect the result.
        	if (ref.getTupleHandle().equals(this.envHandle)) {
        		// Function environment value
        		CExpr envExpr = this.envExprs.get(ref.getFieldName());
        		assert(envExpr != null);
        		
        		// The value must be cacheable
        		if (!envExpr.isCacheable()) {
        			return false;
        		}
        	} else if (ref.getTupleHandle().equals(this.recursionHandle)) {
				// The body uses this function; assume that it recurses and is NOT cacheable.
				if (!CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
					return false;
				}
        	}
        }
        
        // All is well
        return true;
    }
    
	/*
	 * Two function exprs are equal if their names, their environments
	 * and their bodies are equal.
	 */
	@Override
	public boolean exprEquals(TypedExpr o) {
		if (!(o instanceof CFunctionExpr)) {
			// Not the object we expected
			return false;
		}
		CFunctionExpr that = (CFunctionExpr)o;
		
    	// Check whether the function names are the same
		if (this.name == null ? that.name != null : !this.name.equals(that.name)) {
			return false;
		}
		
    	// Check whether the function environments are the same
		if (!this.envExprs.equals(that.envExprs)) {
			return false;
		}
		
		// Check whether the function bodies are the same
		if (!this.body.exprEquals(that.body)) {
			return false;
		}
		
		// Equal functions must agree with the hash fixed in the constructor.
		assert(that.exprHashCode() == this.hashCode) : "two equal functionss with different hashCodes ";
		return true;
	}

    /**
     * Computed once in the constructor. It stays valid because the name, environment map reference
     * and body are all final.
     */
    private final int hashCode; 
    
	@Override
	public int exprHashCode() {
		return this.hashCode;
	}

	/**
	 * Returns body of the function.
	 */
	public CExpr getBody() {
		return body;
	}
}
