/*
 * Generates, compiles and loads a Java class extending SimpleExprsCalculator that evaluates a list
 * of projection expressions over one input row and writes the non-null results into a new output
 * tuple. The constructor fixes the projection text and a hash-based class name. preGenSetup then
 * binds the expressions, checks them against an optional function blacklist and, unless
 * alwaysRefresh is set, records which input fields each expression reads. generate then emits the
 * overriding methods, and Builder runs these two steps in that order for the artifact manager. At
 * run time a changed-field bitmap decoded by toSet lets the generated doCalculate skip expressions
 * whose inputs did not change.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.unique;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.IllegalFunctionInProjectionException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.appgen.BinDirManager.ArtifactBuilder;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.ClassInitializerBlock;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Op.ArrayRef;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.visitor.FunctionsSearchVisitor;
import com.melnodor.sb.expr.visitor.IndicesReturningNeededFieldsSearch;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class SimpleExprsCalculatorGen
{

    /**
     * Argument positions in the generated doCalculate: argument 0 is the input row, 1 the
     * changed-field bitmap, 2 the module set on each expression context, 3 the dynamic variables
     * and 4 the constants handed to the populator.
     */
    static final int MOD_IDX = 2;
    static final int DYNVAR_IDX = 3;
    static final int CONST_IDX = 4;

    public static final String DEFAULT_PACKAGE = "com.tibco.calculator";
    public static final String DEFAULT_NAME = "SimpleExprsCalculator";

    /**
     * Exposes the input schema as the row the expressions read: a shared data class for the schema
     * gives the generated row type, and a tuple handle named after the schema lets field
     * references bind to it. The physical-row methods return null or do nothing, so no separate
     * physical row is defined.
     */
    private class VariableDefinerBase implements VariableDefiner
    {

        final DataClassGen argsDC;
        final TupleHandle  argsTH;
        final TupleItem    argsTupleItem;

        VariableDefinerBase()
        {
            argsDC = DataClassCache.createSharedDataClass(inputSchema);
            argsTH = new TupleHandle("SimpleExprsCalculator" + inputSchema.toHumanString());
            argsTupleItem = TupleItemFactory.create(argsTH, inputSchema);
        }

        @Override
        public CG.Type getArgumentType()
        {
            return argsDC.getType();
        }

        @Override
        public void defineValues(GenerationContext genCtxt, CG.Expr rowInstance)
        {
            // Binds the data class fields to rowInstance in the generation context, so expressions
            // that refer to the args tuple item read from the cast input row.
            genCtxt.defineFields(argsTH, argsDC, rowInstance);
        }

        @Override
        public Schema getRowSchema()
        {
            return inputSchema;
        }

        @Override
        public TupleItem getArgsTupleItem()
        {
            return argsTupleItem;
        }

        @Override
        public CG.Type getPhysicalArgumentType()
        {
            return null;
        }

        @Override
        public void definePhysicalValues(GenerationContext genCtxt, CG.Expr physicalRowInstance)
        {
        }

        @Override
        public Schema getPhysicalRowSchema()
        {
            return null;
        }

        @Override
        public TupleItem getPhysicalArgsTupleItem()
        {
            return null;
        }

    }

    /**
     * Callback that encode uses to ask whether the field at a given index changed.
     */
    public interface FieldChecker
    {
        boolean hasChanged(int index);
    }

    /**
     * Optional source of extra names for the projection: populate adds them to the bind context,
     * and defineValues binds them in generated code to the dynamic-variable and constant
     * arguments. Its type-check environment and hash also feed binding and the class name.
     */
    public interface ContextPopulator
    {
        void populate(ExprContext expContext) throws StreamBaseException;

        void defineValues(GenerationContext genCtxt, CG.Expr dynVarExpr, CG.Expr constExpr);

        TypecheckEnv getTypecheckEnv();

        String getMD5Hash();

    }

    /**
     *
     * @param bitmap a bitmap of SHORT fields, with 1 bit per field.
     *        If a bit is set, the field has changed.
     * @return the set of all changed tuple indices.
     */
    public final static Set<Integer> toSet(ByteArrayView bitmap, int nFields)
    {
        // A null bitmap gives null, which the generated doCalculate treats as every field having
        // changed.
        if (bitmap == null) {
            return null;
        }

        byte[] bArray = bitmap.copyBytes();

        return decode(bArray, nFields);
    }

    /**
     *
     * @param bArray
     *            a bitmap of SHORT fields, with 1 bit per field. If a bit is
     *            set, the field has changed.
     * @param nFields
     * @return the set of all changed tuple indices.
     */
    public final static Set<Integer> decode(byte[] bArray, int nFields)
    {

        // Bits are read least significant first, so field k is bit k % 8 of byte k / 8. With
        // nFields 10 and bytes {0x05, 0x02}, byte 0 gives fields 0 and 2 and bit 1 of byte 1 gives
        // field 9, so the result is {0, 2, 9}. The array needs at least (nFields + 7) / 8 bytes or
        // indexing fails; nFields 0 returns an empty set without reading.
        final Set<Integer> ret = new HashSet<Integer>();
        int checkedFields = 0;
        // Both loops stop once nFields bits have been checked, so the unused high bits of the last
        // byte are ignored.
        for (int byteIdx = 0; checkedFields < nFields; byteIdx++) {
            for (int bitIdx = 0; bitIdx < 8 && checkedFields < nFields; checkedFields++, bitIdx++) {
                int bit = bArray[byteIdx] & (1 << bitIdx);
                if (bit != 0) {
                    ret.add(checkedFields);
                }
            }
        }

        return ret;
    }

    /**
     * Encodes the set of changed tuple fields in a byte[].
     *
     * @param nFields
     * @param checker
     */
    public static byte[] encode(int nFields, FieldChecker checker)
    {
        // Allocates one byte per eight fields plus one, so 10 fields take 2 bytes and 8 fields
        // also take 2 bytes with the last left zero. The bit layout matches decode, so
        // decode(encode(n, c), n) yields exactly the indices c reports. For example, fields 0, 2
        // and 9 of 10 encode as {0x05, 0x02}.
        byte[] deltaBitMask = new byte[nFields / 8 + 1];
        int bitOffset = 0;
        for (int i = 0; i < nFields; i++) {
            if (checker.hasChanged(i)) {
                deltaBitMask[bitOffset / 8] |= 1 << (bitOffset % 8);
            }
            bitOffset++;
        }
        return deltaBitMask;
    }

    static final int[] masks = { 0x81, 0x82, 0x84, 0x88, 0x90, 0xA0, 0xC0, 0x80 };

    private final String proj;
    /**
     * When non-null, these pre-bound expressions are used in place of parsing proj.
     */
    final List<SBExpr> projExprs;
    private final Schema inputSchema;
    /**
     * Fully qualified name of the generated class; it is also the builder hash and the name that
     * createCalculatorWithCaching loads.
     */
    private final String projMD5Hash;
    private final ClassDecl clazz;
    private final int nTableFields;
    private final ContextPopulator populator;
    private final boolean alwaysRefresh;
    private final String blacklistedFunctions;
    /**
     * outputSchema, exprs and rowDefiner are set by preGenSetup and read by the generate methods,
     * so generate must run after it.
     */
    private Schema outputSchema;
    private AggregateExpr[] exprs;
    private VariableDefiner rowDefiner;

    /**
     * Holds, per expression and indexed like exprs, the set of input field indices that expression
     * reads; it is declared only when alwaysRefresh is false.
     */
    CG.FieldDecl neededFieldsDecl;// Set<Integer>[]

    public static class Builder implements ArtifactBuilder<SimpleExprsCalculatorGen>
    {

        private final SimpleExprsCalculatorGen privateGen;

        /**
         *
         * @param projectionString a non-null projection (iff projection is
         *            null).
         * @param projection a list of 'bound' {@link SBExpr} expressions (iff
         *            projectionString is null).
         * @param tblSchema (see {code nTableFields} constructor doc
         * @param nTableFields (see {code nTableFields} constructor doc
         * @param populator (see {code exprContextPopulator} constructor doc
         * @param alwaysRefresh (see {code alwaysRefresh} constructor doc
         * @param blacklistedFunctions comma-separated list of functions that
         *            aren't allowed (optional)
         */
        public Builder(
                String projectionString, List<SBExpr> projection, Schema tblSchema, int nTableFields,
                ContextPopulator populator, boolean alwaysRefresh, String blacklistedFunctions)
        {
            privateGen = new SimpleExprsCalculatorGen(
                    projectionString, projection, tblSchema, nTableFields, populator,
                    alwaysRefresh, blacklistedFunctions);
        }

        public boolean hasMultipleArtifacts()
        {
            return false;
        }

        public List<TopClassDecl> buildArtifacts()
        {
            return null;
        }

        @Override
        public TopClassDecl buildArtifact()
        {
            // Setup must come first, because generation reads the bound expressions, the output
            // schema and the deps field.
            privateGen.preGenSetup();
            privateGen.generate();
            return (MainClassDecl) privateGen.clazz;
        }

        @Override
        public String getHash()
        {
            return privateGen.projMD5Hash;
        }

        @Override
        public SimpleExprsCalculatorGen getHeader(Future<?> buildPromise)
        {
            privateGen.clazz.type.setTypePromise(buildPromise);
            return privateGen;
        }

    } // Builder

    /**
     * A calc that caches previous values and is (possibly) able to indicate
     * should re-use previous values.
     *
     * @param projection The projection the calc evaluates.
     * @param projExprs the parsed projection expressions
     * @param inputSchema the input schema
     * @param nTableFields number of fields in the table that this calculator is
     *            on top. Note: the first n field indices in the input schema
     *            are the 'table fields', i.e idx \in {@code [0, this.nTableFields-1] } . Other
     *            fields are other inputs (e.g. in an update statement, "WHERE n
     *            IN [select ... ]" )
     * @param exprContextPopulator an optional ClassGen builder which populates
     *            next (or dynamic) variables and constants in the projection
     *            and populator, respectively.
     * @param alwaysRefresh true iff this calc always re-calculates
     *            (never re-using previous values)
     * @param blacklistedFunctions comma-separated list of function names
     *            that aren't allowed (can be null)
     */
    public SimpleExprsCalculatorGen(
            String projection, List<SBExpr> projExprs, Schema inputSchema, int nTableFields, ContextPopulator populator,
            boolean alwaysRefresh, String blacklistedFunctions)
    {
        // Table fields are a prefix of the input schema, so there cannot be more of them than
        // input fields; this is checked only when assertions are enabled.
        assert nTableFields <= inputSchema.getFieldCount() : "table has "
                + nTableFields + "field(s), while input only has "
                + inputSchema.getFieldCount();

        this.projExprs = projExprs;

        this.populator = populator;

        // When pre-bound expressions are given, their string form replaces the projection
        // argument, so the class comment, getProjection and the name hash all use it.
        if (projExprs != null) {
            this.proj = ExprUtil.toString(projExprs);
        }
        else {
            this.proj = projection;
        }

        this.inputSchema = inputSchema;
        this.nTableFields = nTableFields;

        this.alwaysRefresh = alwaysRefresh;
        this.blacklistedFunctions = blacklistedFunctions;

        // The generated class name comes from the projection text, the input schema hash, the
        // populator hash, the refresh mode and the table field count. Equal values of these
        // therefore map to the same class name.
        final String signature = proj
                + inputSchema.getHashString()
                + (populator == null ? "" : populator.getMD5Hash())
                + "|" + alwaysRefresh
                + "|" + nTableFields;
        // Appending the MD5 of the signature to the fixed package and base name gives the fully
        // qualified class name that loadClass later uses.
        projMD5Hash = DEFAULT_PACKAGE + "." + DEFAULT_NAME + CGUtil.getMD5(signature);

        clazz = new MainClassDecl(
                CG.Type.forName(projMD5Hash), 1,
                SimpleExprsCalculator.class);
        clazz.addComment(proj);
    }
    
    /**
     * Rejects the expressions if any of them calls a function named in the comma-separated
     * blacklist. Names are split on commas without trimming, so spaces around a comma stay part of
     * the name. The visitor is reset after each expression so that a match is not carried over,
     * and the first match throws IllegalFunctionInProjectionException naming the function.
     */
    public static void validateExpr(AggregateExpr[] exprs, String blacklisted) throws ExprException
    {
        // Start by splitting by comma
        String[] functions = blacklisted.split(",");
        Set<String> functionsSet = new HashSet<String>(functions.length);
        for (String f: functions) {
            functionsSet.add(f);
        }
        FunctionsSearchVisitor visitor = new FunctionsSearchVisitor(functionsSet);
        for (AggregateExpr expr : exprs) {
            expr.accept(visitor);
            if (visitor.found()) {
                throw new IllegalFunctionInProjectionException(
                        "Calling " + visitor.getName() + "() in a query projection is not allowed");
            }
            visitor.reset();
        }
    }

    /**
     * Must run once before generate. It binds each expression in a context where the input fields
     * are referenced under "input", along with whatever the populator adds, and derives the output
     * schema from the bound expressions. Parse and bind failures, as well as populator failures,
     * are rethrown as StreamBaseRuntimeException.
     */
    protected void preGenSetup()
    {
        rowDefiner = new VariableDefinerBase();

        TypecheckEnv typCheckEnv = populator == null ? TypecheckEnv.getStaticBuiltinTypecheckEnv()
                : (populator.getTypecheckEnv());
        ExprContext ctxt = new ExprContext(typCheckEnv);
        ctxt.addFieldReferences(rowDefiner.getArgsTupleItem(), inputSchema, "input");

        try {
            if (populator != null) {
                // Populating comes before binding so that the expressions can refer to the
                // populator's variables and constants.
                populator.populate(ctxt);
            }

            AggregateExpr[] rawExprs = projExprs != null ? ExprUtil.bindExprs(projExprs, ctxt, false)
                    : ExprUtil.parseAndBindProjection(proj, ctxt, false);
            
            if (blacklistedFunctions != null) {
                validateExpr(rawExprs, blacklistedFunctions);
            }
            
            exprs = rawExprs;
            
            outputSchema = ExprUtil.createSchema(exprs);

        }
        catch (EvalException | ExprException e) {
            throw new StreamBaseRuntimeException(
                "error parsing projection \"" + proj + "\": " + e.getMessage(), e);
        }
        catch (StreamBaseException e) {
            throw new StreamBaseRuntimeException(
                "error populating context: " + e.getMessage(), e);
        }

        if (!alwaysRefresh) {
            // The expressions must already be bound here, since their
            // field dependencies are queried.
            try {
                // The deps field gets one slot per expression, filled in a class initializer block
                // with Sets.newHashSet of literal field indices. For an expression reading fields
                // 0 and 3, deps[i] becomes {0, 3}, and doCalculate recomputes that expression only
                // when the changed set shares an index with {0, 3}.
                this.neededFieldsDecl = new FieldDecl(Set[].class, unique("deps"), 16);
                clazz.add(neededFieldsDecl);

                ClassInitializerBlock initBlock = new ClassInitializerBlock(false);
                clazz.add(initBlock);
                initBlock.add(neededFieldsDecl.assign(new NewArray(Set.class, literal(exprs.length))));

                IndicesReturningNeededFieldsSearch visitor = new IndicesReturningNeededFieldsSearch(inputSchema);
                Set<Integer> idx;
                int i = 0;
                for (AggregateExpr expr : exprs) {
                    expr.accept(visitor);
                    idx = visitor.getIndices();
                    CG.Expr[] indicesExpr = new CG.Expr[idx.size()];
                    int j = 0;
                    for (Iterator<Integer> iter = idx.iterator(); iter.hasNext();) {
                        indicesExpr[j] = literal(iter.next().intValue());
                        j++;
                    }
                    initBlock.add(new ArrayRef(neededFieldsDecl, literal(i++)).assign(
                            new StaticMethodCall(Sets.class, "newHashSet", indicesExpr)));
                    // Reset so that indices found in one expression do not leak into the next
                    // expression's set.
                    visitor.reset();
                }
            }
            catch (ExprException e) {
                throw new StreamBaseRuntimeException("error computing fields-dependencies", e);
            }

        }

    }

    /**
     * Emits the four overrides of SimpleExprsCalculator into the class, using the state that
     * preGenSetup left.
     */
    protected void generate()
    {
        generateCalculate();
        generateGetProjection();
        generateCreateInputRowDCB();
        genereatecreateOutputTuple();
    }

    private void generateGetProjection()
    {
        MethodDecl meth = MethodDecl.override(
                SimpleExprsCalculator.class, "getProjection");
        meth.add(new Return(literal(proj)));
        clazz.add(meth);
    }

    /**
     * The generated doCalculate creates the output tuple, casts argument 0 to the input row data
     * class and binds its fields, and lets the populator bind dynamic variables and constants. It
     * then evaluates each expression in order and sets its value at the same index in the output.
     */
    private void generateCalculate()
    {
        final MethodDecl method = MethodDecl.override(
                SimpleExprsCalculator.class, "doCalculate");
        clazz.add(method);
        GenerationContext genCtxt = new GenerationContext(method, clazz);

        VarDecl out = new VarDecl(Tuple.class, unique("out"), new MethodCall("createOutputTuple"));
        genCtxt.add(out);

        Type rowType = rowDefiner.getArgumentType();

        VarDecl row = rowType.VarDecl(unique("inputRow"), method.getArg(0).cast(rowType)).addTo(genCtxt);
        rowDefiner.defineValues(genCtxt, row);

        if (populator != null) {
            populator.defineValues(genCtxt, method.getArg(DYNVAR_IDX), method.getArg(CONST_IDX));
        }

        // Changed-field tracking is only needed when the calc is not always-refresh.
        VarDecl changed;
        if (alwaysRefresh) {
            changed = null;
        }
        else {
            // Decodes the bitmap in argument 1 over the table fields only.
            changed = new VarDecl(Set.class, unique("changed"),
                    new StaticMethodCall(SimpleExprsCalculatorGen.class,
                            "toSet", method.getArg(1), literal(nTableFields)));
            genCtxt.add(changed);
        }

        // changedAll is true when always refreshing, when the bitmap was null, or when the decoded
        // set's size equals the input schema's field count. The ternary keeps the generator from
        // touching changed, which is null when always refreshing.
        VarDecl changedAll = new VarDecl(Type.BOOLEAN, unique("changedAll"),
                alwaysRefresh ? BOOL_TRUE :
                    Op.OR(changed.isNull(),
                        Op.EQ(changed.call("size"), literal(inputSchema.getFieldCount()))));
        changedAll.setFinal();
        genCtxt.add(changedAll);

        int i = 0;
        for (AggregateExpr expr : exprs) {

            // Unless always refreshing, expression i is wrapped in an if that runs when changedAll
            // holds or when its deps set shares an index with changed. Otherwise its output field
            // is left as createOutputTuple made it.
            GenerationContext ctxt = alwaysRefresh ? genCtxt : genCtxt.startIf(
                    Op.OR(changedAll, Op.NOT(new StaticMethodCall(
                            Sets.class, "intersection",
                            changed, new ArrayRef(neededFieldsDecl, literal(i))).call("isEmpty"))));
            ctxt.setModule(method.getArg(MOD_IDX));
            // Null results are skipped and leave the output field unset; inside the if, the value
            // is computed again to convert it to its external form.
            GenerationContext notNullCtxt = ctxt.startIf(Op.NOT(expr.calculate(ctxt).nullExpr()));

            notNullCtxt.add(
                    new StaticMethodCall(
                            expr.getType().getEvalBaseClass(),
                            "setValue", literal(i),
                            expr.calculate(notNullCtxt).toExternalExpression(notNullCtxt), out));

            notNullCtxt = notNullCtxt.endIf();
            i++;
        }
        genCtxt.add(new Return(out));
    }

    /**
     * The generated createInputRowDCB returns the data class for the input schema, taken from
     * DataClassFactories.
     */
    private void generateCreateInputRowDCB()
    {
        MethodDecl method = MethodDecl.override(
                SimpleExprsCalculator.class, "createInputRowDCB");
        clazz.add(method);

        method.add(new Return(new StaticMethodCall(
                DataClassFactories.class, "getDataClass",
                literal(inputSchema))));
    }

    /**
     * The generated createOutputTuple builds a new tuple from the output schema that preGenSetup
     * computed, so each doCalculate call fills a fresh tuple.
     */
    private void genereatecreateOutputTuple()
    {
        MethodDecl method = MethodDecl.override(
                SimpleExprsCalculator.class, "createOutputTuple");
        clazz.add(method);
        method.add(new Return(literal(outputSchema).call("createTuple")));
    }

    /**
     * Builds, compiles and instantiates a calculator in one step. The class is loaded by its hash
     * name from the compilation results' loader, or from the manager's loader when
     * compileImmediately returns null, and is created through its public no-argument constructor.
     */
    public static SimpleExprsCalculator createCalculatorWithCaching(
            String projection,
            List<SBExpr> projExprs,
            Schema inputSchema,
            int nTableFields,
            ContextPopulator populator,
            boolean alwaysRefresh,
            String blacklistedFunctions)
            throws CompilationException,
            StreamBaseException,
            IOException,
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException,
            NoSuchMethodException,
            SecurityException,
            ClassNotFoundException
    {
        Builder builder = new Builder(
                projection, projExprs, inputSchema, nTableFields, populator, alwaysRefresh,
                blacklistedFunctions);
        CGCompilationResults results = BinDirManager.getManager().compileImmediately(
                BinDirManager.getManager().getClassLoader(), builder, true);
        String fullClassName = builder.getHash();
        ClassLoader loader = results != null ? results.getClassLoader()
                : BinDirManager.getManager().getClassLoader();
        assert loader != null : "expected non-null classloader";
        Class<?> klass = loader.loadClass(fullClassName);
        return (SimpleExprsCalculator) klass.getConstructor().newInstance();

    }

}
