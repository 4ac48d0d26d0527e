/*
 * Keeps a table of overloaded operations keyed by K, each key mapping to the COp overloads
 * registered under it, with an optional parent table for fallback. Subclasses fill the table
 * through the add, addMathFunc and addMethodCallOp helpers, which wrap classes or static method
 * calls in ops carrying their argument signatures. Lookup through find or findOp scores every
 * overload for the key against the actual arguments and instantiates the single lowest-scoring
 * one, raising an error when none or several tie. The parent is consulted only when this table has
 * no entry at all for the key. bindToFunction and getTypeForFunction reuse the same lookup over
 * field references to a schema, to expose a registered op as a function value.
 */
package com.melnodor.sb.expr.op;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class COpTable<K> {
	/**
	 * A child copies the parent's description strings for error messages and keeps the parent for
	 * fallback lookup and containsKey.
	 */
	protected COpTable(COpTable<K> parent) {
		description = parent.description;
		argDescription = parent.argDescription;
		this.parent = parent;
	}

	/**
	 * extend adds its bindings to whatever this returns, so this table's own map is left
	 * unchanged.
	 */
	protected abstract COpTable<K> createChild();

	/**
	 * A root table: with no parent, a key missing here fails lookup with the unable-to-find error.
	 */
	protected COpTable(String desc, String ad) {
		description = desc;
		argDescription = ad;
		parent = null;
	}

	public COpTable<K> extend(List<Binding<K>> additionalOps) {
		COpTable<K> ret = createChild();
		for (Binding<K> b : additionalOps) {
			ret.add(b);
		}
		return ret;
	}

	protected static CType[][] toUnaryArgTypes(CType t) {
		return toUnaryArgTypes(Arrays.asList(t));
	}

	/**
	 * Turns each type into its own one-parameter signature; for example {INT, DOUBLE} becomes
	 * {{INT}, {DOUBLE}}, in the collection's iteration order.
	 */
	protected static CType[][] toUnaryArgTypes(Collection<CType> s) {
		CType[] inner = s.toArray(new CType[0]);
		CType[][] res = new CType[inner.length][1];
		for (int i = 0; i < inner.length; i++) {
			res[i][0] = inner[i];
		}
		return res;
	}

	protected static CType[][] toBinaryArgTypes(CType t) {
		return toBinaryArgTypes(Arrays.asList(t));
	}

	/**
	 * Pairs each type with itself only, so {INT, DOUBLE} gives {{INT, INT}, {DOUBLE, DOUBLE}} and
	 * no mixed pair such as {INT, DOUBLE}.
	 */
	protected static CType[][] toBinaryArgTypes(Collection<CType> s) {
		CType[] inner = s.toArray(new CType[0]);
		CType[][] res = new CType[inner.length][2];
		for (int i = 0; i < inner.length; i++) {
			res[i][0] = inner[i];
			res[i][1] = inner[i];
		}
		return res;
	}
	/**
	 * Rows of a come before rows of b; the inner arrays are the same objects, not copies.
	 */
	protected static CType[][] concat(CType[][] a, CType[][] b) {
	    List<CType[]> ret = new ArrayList<CType[]>();
	    ret.addAll(Arrays.asList(a));
	    ret.addAll(Arrays.asList(b));
	    return ret.toArray(new CType[ret.size()][]);
	}
	/**
	 * A single signature with zero parameters.
	 */
	protected
	static final CType[][] NO_ARGS = { {} };

	protected static final CType[][] UNARY_ANY_TYPES = { { null } };
	protected static final CType[][] BINARY_ANY_TYPES = { { null, null } };
	protected static final CType[][] UNARY_NUMERIC_TYPES;
	protected static final CType[][] BINARY_NUMERIC_TYPES;
	protected static final CType[][] UNARY_STDDEV_TYPES;
	protected static final CType[][] UNARY_LIST_TYPES;
    protected static final CType[][] UNARY_ANY_LIST_TYPES;

	static {
		Set<CType> all = CType.ALL_TYPES;
		Set<CType> numeric= new HashSet<CType>();
		Set<CType> stddev = new HashSet<CType>();
		Set<CType> lists= new HashSet<CType>();
		Set<CType> anyLists = new HashSet<CType>();

		// sort each type into the argument categories it belongs to
		for (CType t : all) {
		    if(t.isNumeric()) { numeric.add(t); }
		    if(t.isStdDevable()) { 
		            stddev.add(t); 
		            lists.add(CListType.forType(t));
		        }
		        // Runs for every type, not only std-dev-able ones, despite the indentation; only
		        // std-dev-able types reach UNARY_LIST_TYPES.
		        anyLists.add(CListType.forType(t));
			}
		// The sets are HashSets, so the order of the resulting signature rows is unspecified.
		UNARY_NUMERIC_TYPES = toUnaryArgTypes(numeric);
		BINARY_NUMERIC_TYPES = toBinaryArgTypes(numeric);
		
		UNARY_STDDEV_TYPES = toUnaryArgTypes(stddev);
		UNARY_LIST_TYPES = toUnaryArgTypes(lists);
		UNARY_ANY_LIST_TYPES = toUnaryArgTypes(anyLists);
	}

	/**
	 * Holds only this table's own overloads, in registration order; parent entries are reached
	 * through findOp and containsKey.
	 */
	private final Map<K, List<COp>> opMap = new HashMap<K, List<COp>>();
	private final String description;
	private final String argDescription;
	private final COpTable<K> parent;

	public CExpr find(K key, ExprContext ctxt, AggregateExpr a, AST ast)
			throws ExprException {
		return find(key, ctxt, new AggregateExpr[] { a }, ast);
	}

	public CExpr find(K key, ExprContext ctxt, AggregateExpr a,
			AggregateExpr b, AST ast) throws ExprException {
		return find(key, ctxt, new AggregateExpr[] { a, b }, ast);
	}

	public CExpr find(K key, ExprContext ctxt, AggregateExpr[] args, AST ast)
	throws ExprException {
        // A null AST yields a null location, and no sugar is supplied, so errors name the key and
        // arguments as passed.
        return find(ast == null? null : LocUtil.fromAST(ast), key, ctxt, args, null);
	}
	
    public CExpr find(Location loc, K key, ExprContext ctxt, AggregateExpr[] args, Sugar sugar) 
    throws ExprException {
        // Casts the result, so a key whose chosen op instantiates a non-CExpr aggregate must be
        // looked up with findAggregate instead.
        return (CExpr)findOp(loc, key, ctxt, args, sugar);
    }
    public AggregateExpr findAggregate(Location loc, K key, ExprContext ctxt, AggregateExpr[] args) 
    throws ExprException {
        return (AggregateExpr)findOp(loc, key, ctxt, args);
    }

    /**
     * Computes an op's return type from the actual argument expressions at instantiation time.
     */
    protected interface TypeResolver {
        CType resolve(AggregateExpr[] args) throws ExprException;
    }
    
    protected static class StaticTypeResolver implements TypeResolver {
        private final CType type;
        public StaticTypeResolver(CType type) {
            this.type=type;
        }
        @Override
        public CType resolve(AggregateExpr[] args) {
            return type;
        }
    }
    
    public Object findOp(Location loc, K key, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return findOp(loc, key, ctxt, args, null);
    }
    
    public Object findOp(Location loc, K key, ExprContext ctxt,  AggregateExpr[] args, Sugar sugar) 
    throws ExprException {
        // If the key has any overloads here, the parent is never consulted, even when none of them
        // match.
        List<COp> list = opMap.get(key);
        if (list != null) {
            boolean canCoerceallArgs = canCoerceAllArguments();
            long bestScore = Long.MAX_VALUE;
            int bestScoreCount = 0;
            COp foundOp = null;
            // Shared by every op's score call, so a later op can overwrite an earlier message; it
            // is read only when no op matches.
            String[] betterMessage = new String[] {null};
            for (COp op : list) {
                // Tracks the lowest score and how many ops reach it. For scores 3, 1, 1 the best
                // is 1 with count 2 and the call is ambiguous; for 3, 1 and Long.MAX_VALUE the op
                // scoring 1 is chosen.
                long score = op.score(args, betterMessage, canCoerceallArgs);
                if(score != Long.MAX_VALUE) {
                    if (score <= bestScore) {
                        if (score < bestScore) {
                            bestScore = score;
                            bestScoreCount = 1;
                            foundOp = op;
                        }
                        else {
                            ++bestScoreCount;
                        }
                    }
                }
            }
            switch (bestScoreCount) {
            case 0:
                AggregateExpr[] errorReportingArgs = args;
                K opName = key;
                // With sugar, the error names the operation and arguments as the user wrote them
                // rather than the rewritten form.
                if (sugar != null) {
                    errorReportingArgs = sugar.getBoundArgs();
                    opName = (K)sugar.getOriginalOpName();
                }
                if (betterMessage[0] != null)
                    throw new ExprException(loc, betterMessage[0]);
                throw new ExprException(loc, Msg.format(
                        Messages.getString("COpTable.IncompatibleTypesException"), description, opName, argDescription,  //$NON-NLS-1$
                            CType.formatTypeList(argTypes(errorReportingArgs))));
            case 1:
                // Instantiates with the real arguments even when sugar was used for error
                // reporting.
                return foundOp.instantiate(loc, ctxt, args);

            default:
                throw new ExprException(loc, Msg.format(Messages
                        .getString("COpTable.AmbigiousFunctionCallException"), description, key, Arrays.asList(argTypes(args)), //$NON-NLS-1$
                         new Integer(bestScoreCount)));
            }
        }
        else if (parent != null) {
            // Reached only when the key is absent from this table.
            return parent.findOp(loc, key, ctxt, args, sugar);
        }
        else {
            throw new ExprException(loc, Msg.format(Messages
                    .getString("COpTable.UnableToFindFunctionException"), description, key)); //$NON-NLS-1$
        }
    }

	private static CType[] argTypes(AggregateExpr[] args) {
		int length = args.length;
		CType[] argTypes  = new CType[length];
		for (int i = 0; i < length; i++) {
			argTypes[i] = args[i].getType();
		}
		return argTypes;
	}

	/**
	 * Delegates to the expression's own type, which decides how it is turned into a string.
	 */
	public static AggregateExpr coerceToString(AggregateExpr from) {
		return from.getType().coerceToString(from);
	}

	public static class Binding<T> {
		private final T key;
		private final COp operation;

		public Binding(T k, COp o) {
			key = k;
			operation = o;
		}
		/**
		 * Two bindings match when their keys are equal and either both ops are TypedOps that match
		 * each other or neither is a TypedOp; a TypedOp against any other op never matches.
		 */
		public boolean matches(Binding<T> other) {
			if(!(other.key.equals(key))) return false;
			if(operation instanceof TypedOp && other.operation instanceof TypedOp) {
				TypedOp op = (TypedOp) operation;
				TypedOp otherOp = (TypedOp) other.operation;
				return op.matches(otherOp);
			}
			return !((operation instanceof TypedOp) || (other.operation instanceof TypedOp));
		}

		public T getKey() {
			return key;
		}

		public COp getOp() {
			return operation;
		}
	}

	/**
	 * Each call registers one CClassOp, named by key.toString(), for one signature.
	 */
	protected void add(K key, Class<? extends AggregateExpr> opClass, CType... types) {
		add(key, new CClassOp(key.toString(), opClass, types));
	}

	/**
	 * Registers one overload per signature row; with BINARY_NUMERIC_TYPES, that is one per numeric
	 * type.
	 */
	protected void add(K key, Class<? extends AggregateExpr> opClass,
			CType[][] types) {
		for (int i = 0; i < types.length; i++) {
			add(key, opClass, types[i]);
		}
	}

	protected void add(Binding<K> b) {
		add(b.getKey(), b.getOp());
	}

	/**
	 * Duplicates are not filtered, so two equally scoring ops added under one key make lookups for
	 * such arguments ambiguous.
	 */
	protected void add(K key, COp op) {
		List<COp> list = opMap.get(key);
		if (list == null) {
			// Logs only on the first registration of a key, when the list is created.
			if (CompilerProperties.getInstance().APPGEN.SHOW_FUNCTION_REGISTRATION) {
				Msg.debug("Registering {0} {1}", new Object[] { description, key });
			}
			opMap.put(key, list = new ArrayList<COp>());
		}
		list.add(op);
	}
	/**
	 * Passed to every op's score call; the default of false can be overridden by subclasses.
	 */
	protected boolean canCoerceAllArguments() {
		return false;
	}
	

	protected void addMathFunc(K key, String method, CType type) {

		// Registers a pure call to the named static method of java.lang.Math, returning type, with
		// argument types built from type.
		addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type));
	}

	protected void addMathFunc2(K key, String method, CType type) {

		addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type, type));
	}

	/**
	 * One overload per signature row, each with purity AUTO.
	 */
	protected void addMethodCallOp(K key, Class callee, String method, CType retType,
            CType[][] argTypes) {
    for (int i = 0; i < argTypes.length; i++) {
        addMethodCallOp(key, callee, method, retType, Purity.AUTO, argTypes[i]);
    }
}

    protected void addPureMethodCallOp(K key, Class<?> callee, String method, CType retType, CType... argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.PURE, argTypes);
    }
    protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, CType... argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.AUTO, argTypes);
    }
	protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, Purity pure, CType... argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), pure, argTypes);
	}

	protected void addMethodCallOp(K key, Class callee, String method, TypeResolver resolver,
			CType... argTypes) {
	    addMethodCallOp(key, callee, method, resolver, Purity.AUTO, argTypes);
	}
	/**
	 * The core registration: a CTypedOp carrying the signature builds a MethodCallOp, resolving
	 * the return type from the actual arguments each time it is instantiated.
	 */
	protected void addMethodCallOp(K key, final Class callee, final String method, final TypeResolver resolver,
			final Purity pure, CType[] argTypes) {
		add(key, new CTypedOp(key.toString(), argTypes) {

			@Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {
				return new MethodCallOp(getFunctionName(), loc, callee, method, resolver.resolve(args), pure, args);
			}
		});
	}

	/**
	 * Searches up the parent chain, agreeing with where findOp can succeed in finding the key.
	 */
	public boolean containsKey(K key) {
		if (opMap.containsKey(key)) {
			return true;
		} else if (parent != null) {
			return parent.containsKey(key);
		}
		return false;
	}
	
    /**
     * Builds the op's body over field references to an argument tuple, checks that its type can be
     * coerced to returnType, coerces it, and wraps it in a FunctionGen with an empty environment
     * schema and fresh handles.
     */
    public FunctionGen bindToFunction(K key, Schema argTypes, CType returnType)
            throws ExprException {
        TupleHandle argumentHandle = new TupleHandle("arguments");
        CExpr body = getFunctionBody(key, argTypes, argumentHandle);
        if(!Coercer.canCoerce(body.getType(), returnType)) 
            throw new ExprException(Location.NOWHERE, Msg.format("Cannot bind builtin function {0} to function type {1}->{2} because return type {3} is incompatible with declared return type {2}", new Object[] { key, argTypes.toHumanString() , returnType.createCompleteDataType().toHumanString(), 
                        body.getType().createCompleteDataType().toHumanString()}));
        body = Coercer.coerce(body, returnType);
        return new FunctionGen(argTypes, returnType,  SchemaUtil.EMPTY_SCHEMA, body, new TupleHandle("environment"), argumentHandle, new TupleHandle("recursion"), new TupleHandle("metadata") , null, false);
    }
	/**
	 * Runs the same lookup as bindToFunction and returns the body type without any coercion, so
	 * lookup errors surface here too.
	 */
	public CType getTypeForFunction(K key, Schema argTypes)
    throws ExprException {
	    TupleHandle argumentHandle = new TupleHandle("arguments");
	    CExpr body = getFunctionBody(key, argTypes, argumentHandle);
	    return body.getType();
	}

    /**
     * Arguments follow the schema's field order, so a schema (a int, b double) is scored as a call
     * with an int and then a double argument.
     */
    private CExpr getFunctionBody(K key, Schema argTypes,
            TupleHandle argumentHandle) throws ExprException {
        TypecheckEnv outer = TypecheckEnv.getBuiltinTypecheckEnv();
        ExprContext ctxt = new ExprContext(outer);
        ctxt.addFieldReferences(argumentHandle, argTypes, "__arguments");
        List<AggregateExpr> args = new ArrayList<AggregateExpr>();
        for(Schema.Field f : argTypes.fields()) {
            args.add(new TupleFieldRef(argumentHandle, f));
        }
        return (CExpr) findOp(Location.NOWHERE, key, ctxt, args.toArray(new AggregateExpr[0]));
    }

    @Override
    public String toString() {
        return "COpTable [opMap=" + opMap + ", description=" + description
                + ", argDescription=" + argDescription + ", parent=" + parent
                + "]";
    }
    /**
     * Passed through to MethodCallOp; addMathFunc and addPureMethodCallOp use PURE, the other
     * addMethodCallOp forms without a Purity argument use AUTO, and CRandom uses IMPURE.
     */
    public enum Purity {
        PURE, IMPURE, AUTO;
    }
}
