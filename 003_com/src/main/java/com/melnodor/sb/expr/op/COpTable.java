/*
 * Maps each key to a list of candidate `COp` overloads, with an optional parent table for scoping.
 * Subclasses fill the table through the `add` and `addMethodCallOp` helpers, which wrap argument
 * signatures in `CClassOp` or `CTypedOp` instances. Lookup through `find`/`findOp` scores every
 * candidate under the key and instantiates the single lowest-scoring one. It falls back to the
 * parent only when the key is absent locally. `bindToFunction` and `getTypeForFunction` reuse the
 * same lookup, with arguments built from a schema's fields.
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

public abstract class COpTable <K>
{
    /**
     * Passed unchanged to `MethodCallOp`, which decides what each value implies.
     */
    public enum Purity { PURE, IMPURE, AUTO };


    /**
     * Lets the return type of a method-call op depend on the actual arguments. It is evaluated
     * only when the op is instantiated.
     */
    protected interface TypeResolver
    {
        CType resolve(AggregateExpr[] args) throws ExprException;
    }

    /**
     * A single signature with zero parameters.
     */
    protected static final CType[][] NO_ARGS                     = new CType[][]
        { {  } };
    /**
     * A single one-parameter signature whose type is null.
     */
    protected static final CType[][] UNARY_ANY_TYPES             = new CType[][]
        { { null } };

    // Create arrays of arrays for unary functions.
    protected static CType[][] toUnaryArgTypes(CType t)
    {
        return toUnaryArgTypes(Arrays.asList(t));
    }
    /**
     * Each type becomes its own one-element signature: {int, double} gives {{int}, {double}}. Row
     * order follows the collection's iteration order.
     */
    protected static CType[][] toUnaryArgTypes(Collection<CType> s)
    {
        CType[] inner = s.toArray(new CType[0]);
        CType[][] res = new CType[inner.length][1];
        for (int i = 0; i < inner.length; i++) {
            res[i][0] = inner[i];
        }
        return res;
    }

    protected static final CType[][] UNARY_ANY_LIST_TYPES;
    protected static final CType[][] UNARY_NUMERIC_TYPES;
    protected static final CType[][] UNARY_STDDEV_TYPES;
    protected static final CType[][] UNARY_LIST_TYPES;
    protected static final CType[][] BINARY_NUMERIC_TYPES;
    static {
        // Types are sorted into sets, so the row order of each derived table is whatever the
        // HashSet yields.
        Set<CType> all = CType.ALL_TYPES;
        Set<CType> numeric = new HashSet<CType>();
        Set<CType> stddev = new HashSet<CType>();
        Set<CType> lists = new HashSet<CType>();
        Set<CType> anyLists = new HashSet<CType>();

        for (CType t : all) {
            if (t.isNumeric()) { numeric.add(t); }
            if (t.isStdDevable()) {
                stddev.add(t);
                // `lists` holds only list types of stddev-capable element types, while `anyLists`
                // below takes a list type for every type.
                lists.add(CListType.forType(t));
            }
            anyLists.add(CListType.forType(t));
        }

        UNARY_NUMERIC_TYPES                      = toUnaryArgTypes(numeric);
        // Each numeric type is paired only with itself, giving {int,int} and {double,double} but
        // never {int,double}.
        BINARY_NUMERIC_TYPES                     = toBinaryArgTypes(numeric);
        UNARY_STDDEV_TYPES                      = toUnaryArgTypes(stddev);
        UNARY_LIST_TYPES                         = toUnaryArgTypes(lists);
        UNARY_ANY_LIST_TYPES                     = toUnaryArgTypes(anyLists);
    }

    // And for binary functions
    protected static CType[][] toBinaryArgTypes(CType t)
    {
        return toBinaryArgTypes(Arrays.asList(t));
    }
    /**
     * Builds two-parameter signatures, one row per type.
     */
    protected static CType[][] toBinaryArgTypes(Collection<CType> s)
    {
        CType[] inner = s.toArray(new CType[0]);
        CType[][] res = new CType[inner.length][2];
        for (int i = 0; i < inner.length; i++) {
            // Both slots hold the same type.
            res[i][0] = res[i][1] = inner[i];
        }
        return res;
    }

    /**
     * Returns a's signatures followed by b's. The inner arrays are shared, not copied.
     */
    protected static CType[][] concat(CType[][] a, CType[][] b)
    {
        List<CType[]> ret = new ArrayList<CType[]>();
        ret.addAll(Arrays.asList(a));
        ret.addAll(Arrays.asList(b));
        return ret.toArray(new CType[ret.size()][]);
    }


    /**
     * A single two-parameter signature with both types null.
     */
    protected static final CType[][] BINARY_ANY_TYPES            = new CType[][]
        { { null, null } };


    /**
     * A class that represents a specific function associated with a key
     */
    public static class Binding <T>
    {
        /**
         * Pairs a key with the op it should be registered under. `extend` consumes these pairs.
         */
        public Binding(T k, COp o)
        {
            this.key = k;
            this.operation = o;
        }

        /**
         * Keys must be equal. Two TypedOps then defer to `TypedOp.matches`, two non-TypedOps
         * always match, and a mixed pair never does.
         */
        public boolean matches(Binding<T> other)
        {
            if (!other.key.equals(this.key)) { return false; }
            if ((operation instanceof TypedOp) && (other.operation instanceof TypedOp)) {
                TypedOp op = (TypedOp)operation;
                TypedOp otherOp = (TypedOp)other.operation;
                return op.matches(otherOp);
            }
            else if (!(operation instanceof TypedOp) && !(other.operation instanceof TypedOp)) {
                return true;
            }
            else {
                return false;
            }
        }

        public T getKey() { return key; }
        public COp getOp() { return operation; }

        private final T key;
        private final COp operation;
    }



    /**
     * Candidates per key in registration order. Duplicates are kept.
     */
    private final Map<K,List<COp>> opMap = new HashMap<K, List<COp>>();
    private final String description;
    private final String argDescription;
    /**
     * Consulted only when a key has no local entry, in both `findOp` and `containsKey`.
     */
    private final COpTable<K> parent;
    
    /**
     * A child starts with an empty map and inherits the parent's message texts.
     */
    protected COpTable(COpTable<K> parent) {
        this.description = parent.description;
        this.argDescription = parent.argDescription;
        this.parent = parent;
    }
    
    protected COpTable
        (String                         description,
         String                         argDescription)
    {
        this.description = description;
        this.argDescription = argDescription;
        this.parent = null;
    }

    /**
     * Leaves this table unchanged. If a binding's key also exists here, the child's list fully
     * shadows the parent's candidates for that key, because fallback happens only on a missing
     * key.
     */
    public COpTable<K> extend(List<Binding<K>> bindings)
    {
        COpTable<K> ret = createChild();
        for (Binding<K> b : bindings) {
            ret.add(b);
        }
        return ret;
    }

    protected abstract COpTable<K> createChild();

    /**
     * Instantiate an exact expression ...
     * @param ast ONLY for error messages
     * @return CExpr a fully-resolved expression
     * @throws ExprException if anything goes wrong
     */
    public CExpr find
        (K key,
         ExprContext                 ctxt,
         AggregateExpr                 a,
         AST                         ast)
        throws ExprException
    {
        // Wraps the single argument into an array for the general lookup.
        return find(key, ctxt, new AggregateExpr[] { a }, ast);
    }

    /**
     * Instantiate an exact expression ...
     * @param ast ONLY for error messages
     * @return CExpr a fully-resolved expression
     * @throws ExprException if anything goes wrong
     */
    public CExpr find
        (K key,
         ExprContext                 ctxt,
         AggregateExpr                 a,
         AggregateExpr                 b,
         AST                         ast)
        throws ExprException
    {
        return find(key, ctxt, new AggregateExpr[] { a, b }, ast);
    }

    /**
     * Instantiate an exact expression ...
     * @param ast ONLY for error messages
     * @return CExpr a fully-resolved expression
     * @throws ExprException if anything goes wrong
     */
    public CExpr find
        (K                         key,
         ExprContext                 ctxt,
         AggregateExpr                 []args,
         AST                         ast)
        throws ExprException
    {
        // A null AST gives a null location. Sugar is never passed on this path.
        return find(ast == null ? null : LocUtil.fromAST(ast),
                    key,
                    ctxt,
                    args,
                    null);
    }

    public CExpr find
        (Location          loc,
         K                         key,
         ExprContext                     ctxt,
         AggregateExpr                   []args,
         Sugar                           sugar)
        throws ExprException
    {
        // Throws ClassCastException if the chosen op instantiates an `AggregateExpr` that is not a
        // `CExpr`.
        CExpr res = (CExpr)findOp(loc,key,ctxt,args,sugar);
        return res;
    }


    public AggregateExpr findAggregate
        (Location                        loc,
         K                               key,
         ExprContext                     ctxt,
         AggregateExpr                   []args)
        throws ExprException
    {
        AggregateExpr ret = (AggregateExpr)findOp(loc, key, ctxt, args);
        return ret;
    }

    public Object findOp
        (Location                        loc,
         K                               key,
         ExprContext                     ctxt,
         AggregateExpr                   []args)
        throws ExprException
    {
        return findOp(loc, key, ctxt, args, null);
    }

    public Object findOp
        (Location                        loc,
         K                               key,
         ExprContext                     ctxt,
         AggregateExpr                   []args,
         Sugar sugar)
        throws ExprException
    {
        // Type and lookup the types
        List<COp> list = opMap.get(key);
        if (list != null) {
            // Asked once per lookup and handed to every candidate's score.
            final boolean canCoerceallArgs = canCoerceAllArguments();
            long bestScore = Long.MAX_VALUE;
            int bestScoreCount = 0;
            COp foundOp = null;

            // One shared slot: any candidate may write a message, and a later one can overwrite
            // it. It is used only when no candidate scores below Long.MAX_VALUE.
            String[] betterMessage = new String[] { null };

            for (COp op : list) {
                // Scores of MAX, 2, 5 select the op scoring 2. Scores of 3, 1, 1 give best 1 with
                // count 2, which is ambiguous. `foundOp` stays the first op reaching the best
                // score.
                long score = op.score(args, betterMessage, canCoerceallArgs);
                if (score != Long.MAX_VALUE) {
                    if (score <= bestScore) {
                        // The first usable score always enters here because `bestScore` starts at
                        // Long.MAX_VALUE and such scores were excluded above.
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
                // With sugar, the error names the user's original operator and arguments rather
                // than the desugared form.
                if (sugar != null) {
                    errorReportingArgs = sugar.getBoundArgs();
                    opName = (K)sugar.getOriginalOpName();
                }
                if (betterMessage[0] != null) {
                    throw new ExprException(loc, betterMessage[0]);
                }
                throw new ExprException(loc,
                                        Msg.format(Messages.getString("COpTable.IncompatibleTypesException"),
                                                   description,
                                                   opName,
                                                   argDescription,
                                                   CType.formatTypeList(argTypes(errorReportingArgs))));

            case 1:
                // Exactly one best candidate, so it alone is instantiated, with the original
                // arguments.
                return foundOp.instantiate(loc, ctxt, args);

            // The ambiguity message reports the key and arguments as given, ignoring sugar.
            default:
                throw new ExprException(loc,
                                        Msg.format(Messages.getString("COpTable.AmbigiousFunctionCallException"),//$NON-NLS-1$
                                                   description,
                                                   key,
                                                   Arrays.asList(argTypes(args)),
                                                   bestScoreCount));
            }
        }
        else if (parent != null) {
            // Reached only when the key is missing here. A key that is present but matches nothing
            // raises an error without consulting the parent.
            return parent.findOp(loc, key, ctxt, args, sugar);
        }
        else {
            throw new ExprException(loc,
                                    Msg.format(Messages.getString("COpTable.UnableToFindFunctionException"), //$NON-NLS-1$
                                               description,
                                               key));
        }
    }

    /**
     * Collects each argument's type for error messages.
     */
    private static CType[] argTypes
        (AggregateExpr []args)
    {
        final int length = args.length;
        CType []argTypes = new CType[length];
        for (int i = 0; i < length; i++) {
            argTypes[i]  = args[i].getType();
        };
        return argTypes;
    }

    /**
     * A static convenience method that returns a string programming expression to convert
     * the argument "from" into a String of identical value (according to the relevant type
     * conversions).  The argument "from" must not be used elsewhere.
     */
    public static AggregateExpr coerceToString
        (AggregateExpr                    from)
    {
        // Delegates to the argument's own type.
        return from.getType().coerceToString(from);
    }

    protected void add
        (K                         key,
         Class<? extends AggregateExpr>        opClass,
         CType                           ... types)
    {
        // The key's string form becomes the op's function name.
        add(key, new CClassOp(key.toString(), opClass, types));
    }

    protected void add
        (K                         key,
         Class<? extends AggregateExpr>        opClass,
         CType                           [][]types)
    {
        // Registers one `CClassOp` per signature row, so a table of N rows adds N candidates.
        for (CType[] type : types) {
            add(key, opClass, type);
        }
    }

    protected void add(Binding<K> b) {
        add(b.getKey(), b.getOp());
    }

    /**
     * Creates the list on first use and logs registration at most once per key per table. Adding
     * the same op twice keeps both entries.
     */
    protected void add(K key, COp op) {
        List<COp> list = opMap.get(key);
        if (list == null) {
            if (CompilerProperties.getInstance().APPGEN.SHOW_FUNCTION_REGISTRATION) {
                Msg.debug("Registering {0} {1}", description, key);
            }
            opMap.put(key, list = new ArrayList<COp>());
        }
        list.add(op);
    }

    /**
     * return true if all arguments in a aggregate function need to be explicitly coerced.
     */
    protected boolean canCoerceAllArguments()
    {
        // Subclasses override this. The value is passed to every candidate's `score` in `findOp`.
        return false;
    }

    protected void addMathFunc(K key, String method, CType type) {
        // Binds a static `Math` method whose argument and return share one type.
        addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type));
    }
    protected void addMathFunc2(K key, String method, CType type) {
        addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type, type));
    }

    /**
     * Adds one op per signature row, each with AUTO purity and the same return type.
     */
    protected void addMethodCallOp(K key, Class callee, String method, CType retType, CType[][] argTypes) {
        for (int i = 0; i < argTypes.length; i++) {
            addMethodCallOp(key, callee, method, retType, Purity.AUTO, argTypes[i]);
        }
    }

    protected void addPureMethodCallOp(K key, Class<?> callee, String method, CType retType, CType...argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.PURE, argTypes);
    }
    
    protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, CType...argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.AUTO, argTypes);
    }
    
    protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, Purity pure, CType...argTypes) {
        addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), pure, argTypes);
    }

    protected void addMethodCallOp(K key, Class callee, String method, TypeResolver resolver, CType...argTypes) {
        addMethodCallOp(key, callee, method, resolver, Purity.AUTO, argTypes);
    }
    
    /**
     * `callee`, `method`, `resolver` and `pure` are captured. The resolver runs at each
     * instantiation with the actual arguments.
     */
    protected void addMethodCallOp(K key, final Class callee, final String method, final TypeResolver resolver, final Purity pure, final CType[] argTypes) {
        add(key, new CTypedOp(key.toString(), argTypes) {
                @Override
                public AggregateExpr instantiateExact
                    (Location                    loc,
                     ExprContext                 ctxt,
                     AggregateExpr[]             args)
                    throws ExprException
                {
                    return new MethodCallOp
                        (getFunctionName(),
                         loc,
                         callee,
                         method,
                         resolver.resolve(args),
                         pure,
                         args);
                }
            });
    }

    /**
     * Walks the parent chain, so it reports true for keys visible only through ancestors.
     */
    public boolean containsKey(K key) {
        if (opMap.containsKey(key)) return true;
        if (parent != null) {
            return parent.containsKey(key);
        }
        return false;
    }

    protected static class StaticTypeResolver implements TypeResolver {
        private final CType type;

        public StaticTypeResolver(CType type) {
            this.type = type;
        }

        public CType resolve(AggregateExpr[] args) {
            return type;
        }
    }



    /**
     * Binds a function specified in a COpTable
     * @param key Name of the function
     * @param argTypes Schema of the arguments
     * @param returnType The expected return type
     * @throws ExprException
     */
    public FunctionGen bindToFunction(K key, Schema argTypes, CType returnType)
        throws ExprException
    {
        // The function body reaches its arguments as fields of this tuple handle.
        TupleHandle argumentHandle = new TupleHandle("arguments");
        CExpr body = getFunctionBody(key,argTypes,argumentHandle);
        // Rejects the binding when the found body's type cannot be coerced to the declared return
        // type.
        if (!Coercer.canCoerce(body.getType(), returnType)) {
            throw new ExprException(Location.NOWHERE,Msg.format("Cannot bind builtin function {0} to function type {1}->{2} because return type {3} is incompatible with declared return type {2}",
                                                                key,
                                                                argTypes.toHumanString(),
                                                                returnType.createCompleteDataType().toHumanString(),
                                                                body.getType().createCompleteDataType().toHumanString()));
        }
        body = Coercer.coerce(body, returnType);

        // Empty schema and fresh handles are passed for the remaining slots, which the body does
        // not reference.
        return new FunctionGen(argTypes,
                               returnType,
                               SchemaUtil.EMPTY_SCHEMA,
                               body,
                               new TupleHandle("environment"),
                               argumentHandle,
                               new TupleHandle("recursion"),
                               new TupleHandle("metadata"),
                               null,
                               false);
    }


    public CType getTypeForFunction(K key, Schema argTypes)
        throws ExprException
    {
        TupleHandle argumentHandle = new TupleHandle("arguments");
        CExpr body = getFunctionBody(key,argTypes,argumentHandle);
        return body.getType();
    }

    private CExpr getFunctionBody(K key, Schema argTypes, TupleHandle argumentHandle)
        throws ExprException
    {
        // Each schema field becomes one argument, in schema order, resolved against the builtin
        // typecheck environment. Errors carry `Location.NOWHERE`.
        TypecheckEnv outer = TypecheckEnv.getBuiltinTypecheckEnv();
        ExprContext ctxt = new ExprContext(outer);
        ctxt.addFieldReferences(argumentHandle,argTypes,"__arguments");
        List<AggregateExpr> args = new ArrayList<AggregateExpr>();
        for (Schema.Field f : argTypes.fields()) {
            args.add(new TupleFieldRef(argumentHandle, f));
        }
        // Assumes the resolved op yields a `CExpr`. Any other `AggregateExpr` throws
        // ClassCastException.
        CExpr body = (CExpr)findOp(Location.NOWHERE, key, ctxt, args.toArray(new AggregateExpr[0]));
        return body;
    }

    @Override
    public String toString()
    {
        return "COpTable [opMap=" + opMap + ", description=" + description + ", argDescription="
               + argDescription + ", parent=" + parent + "]";
    }
}
