package com.melnodor.sb.runtime;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Evaluator {

    /**
     * Shared empty argument array for expressions compiled without arguments.
     */
    private static final Object[] NO_ARGS = new Object[0];

    private Evaluator() {}

    /**
     * The base abstract class we will be creating subclasses of.
     */
    public static abstract class Evaluable {
        /**
         * The runtime environment the generated code runs in.
         */
        protected final RuntimeEnv runtimeEnv;

        public Evaluable(RuntimeEnv runtimeEnv) {
            this.runtimeEnv = runtimeEnv;
        }

        /**
         * To be called at startup time.
         * @throws EvalException
         */
        public void init() throws EvalException {}

        /**
         * To be called each incoming tuple if an incremental aggregate
         * @param args
         * @throws StreamBaseException
         */
        public void incr(Object[] args) throws StreamBaseException {}
        /**
         * To be called each incoming tuple
         * @throws StreamBaseException
         */
        public abstract void calculate(Object[] args) throws StreamBaseException;
        /**
         * To be called at shutdown time
         * @throws EvalException
         */
        public void release() throws EvalException {}
        /**
         * The result of the last calculate
         * @return
         */
        public abstract Object getResult();

        /**
         * The runtime environment under which this evaluator is running
         * @return
         */
        public RuntimeEnv getEnv() {
            return runtimeEnv;
        }
    }

    /**
     * The result of evaluating an expression.
     */
    public static class Result {
        private final Object value;
        private final CType type;
        private final List<Warning> warnings;

        /**
         * Failure result: the Throwable is stored as the value and the type is null.
         */
        public Result(Throwable th, List<Warning> warnings) {
            value = th;
            type = null;
            this.warnings = warnings;
        }
        public Result(Object value, CType type, List<Warning> warnings) {
            this.value = value;
            this.type = type;
            this.warnings = warnings;
        }

        /**
         * True whenever the stored value is a Throwable, whichever constructor was used.
         */
        public boolean isThrowable() {
            return value instanceof Throwable;
        }
        public Throwable getThrowable() {
            return (Throwable) value;
        }
        public Object getValue() {
            return value;
        }
        public CType getType() {
            return type;
        }
        @Override
        public String toString() {
            return "(" + type + ") " + value;
        }
        public boolean hasWarning() {
            return warnings != null && !warnings.isEmpty();
        }
        public List<Warning> getWarnings() {
            return warnings;
        }
    }

    /**
     * Collects warnings for one expression at a time. The list is null until the first warning, so
     * getWarnings returns null, not an empty list, when there are none.
     */
    public static class EvalWarningCollector implements WarningCollector {
        public List<Warning> warnings = null;
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem, String message) {
            if (warnings == null) {
                warnings = new ArrayList<Warning>();
            }
            warnings.add(new Warning(kind, locItem, message));
        }
        public List<Warning> getWarnings() {
            return warnings;
        }

        public boolean hasWarnings() {
            // True once any warning has been added since the last clear.
            return warnings != null;
        }

        public void clear() {
            warnings = null;
        }

        @Override
        public boolean clearWarnings() {
            clear();
            // Always succeeds, since clearing only drops the list reference.
            return true;
        }
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation we will be able to extract an instantiated instance of
     * {@link Evaluable}
     */
    public static Holder prepare(String expr, ExprContext ctxt, CType... argTypes) {
        // Checked only when assertions are enabled. A null context otherwise fails in the Holder
        // constructor at setWarningCollector.
        assert ctxt != null;
        List<CVarDecl> vars = CUtil.toVarDecls(argTypes);
        return new Holder(expr, ctxt, vars, null);
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation we will be able to extract an instantiated instance of
     * {@link Evaluable}
     */
    public static HolderWithModule prepare(Module mod, String expr, ExprContext ctxt, CType... argTypes) {
        assert ctxt != null;

        // The holder gets no schema, so its arguments are bound as var0, var1 and so on. The
        // module goes in ahead of them at MODULE_INDEX.
        return new HolderWithModule(expr, ctxt, null, argTypes);
    }

    /**
     * Build an AggregateExpr from a string
     *
     * @param expr A string representing an expression
     * @param type Expected data type of the expression
     * @return
     */
    public static AggregateExpr createAggExpr(String expr, final CType type) throws ExprException {
        ExprContext exprContext = new ExprContext(new TypecheckEnv());
        exprContext.parse(expr);
        return Coercer.coerce(exprContext.parse(expr), type);
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation we will be able to extract an instantiated instance of
     * {@link Evaluable}
     *
     * @see #prepare(String, ExprContext, CType...)
     * @param expr
     * @param ctxt
     * @param argTypes
     * @return
     */
    public static Holder prepareAggregate(String expr, AggregateContext ctxt, CType... argTypes) {
        // Unlike the Schema overload, a null context is replaced by a new aggregate context over a
        // new TypecheckEnv.
        if(ctxt == null) {
            ctxt = new AggregateContext(new ExprContext(new TypecheckEnv()));
        }
        return prepare(expr, ctxt, argTypes);
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation, we will be able to extract an instantiated instance of
     * {@link Evaluable}
     *
     * @param expr
     * @param ctxt
     * @param args
     * @return
     */
    public static Holder prepareAggregate(String expr, AggregateContext ctxt, Schema args) {
        if(ctxt == null) throw new RuntimeException("Please provide a valid aggregate context");
        List<CVarDecl> vars = new ArrayList<CVarDecl>();
        // Field order defines argument order: field i becomes argument i and keeps its name.
        // Fields (price, qty) make price the first element of the args array.
        for (Schema.Field f : args) {
            vars.add(new CVarDecl(CUtil.toCType(f), f.getName()));
        }
        return new Holder(expr, ctxt, vars, args);
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation, we will be able to extract an instantiated instance of {@link Evaluable}.
     * @param expr
     * @param ctxt
     * @param args
     * @return
     */
    public static Holder prepare(String expr, ExprContext ctxt, Schema args) {
        if(ctxt == null) throw new RuntimeException("Please provide a valid aggregate context");
        List<CVarDecl> vars = new ArrayList<CVarDecl>();
        for (Schema.Field f : args) {
            vars.add(new CVarDecl(CUtil.toCType(f), f.getName()));
        }
        return new Holder(expr, ctxt, vars, args);
    }

    /**
     * A holder for information kept while we are still compiling this. This does not use run-time values.
     *
     * @param expr String containing the expression
     * @param ctxt ExprContext to parse everything
     * @param argTypes CTypes for the expression
     * @return A holder object that can be extracted to an executable object.
     */
    public static Holder prepareSimple(String expr, ExprContext ctxt, CType... argTypes) {
        // A null context is replaced by one over a new TypecheckEnv.
        if(ctxt == null) {
            ctxt = new ExprContext(new TypecheckEnv());
        }
        return prepare(expr, ctxt, argTypes);
    }

    /**
     * A holder for information kept while we are still compiling this. This does not use run-time values.
     *
     * @param expr String containing the expression
     * @param ctxt ExprContext to parse everything
     * @param argTypes CTypes for the expression
     * @return A holder object that can be extracted to an executable object.
     */
    public static HolderWithModule prepareSimple(Module mod, String expr, ExprContext ctxt, CType... argTypes) {
        if(ctxt == null) {
            ctxt = new ExprContext(new TypecheckEnv());
        }
        return prepare(mod, expr, ctxt, argTypes);
    }

    /**
     * Compile a array of holders using a custom classloader. This does not use run-time values.
     * @param holders array of holders.
     * @param loader Custom ClassLoader to use, if applicable.
     * @throws CompilationException
     * @see Evaluator#compileHolders(Holder[])
     */
    public static void compileHolders(Holder[] holders, ClassLoader loader)
            throws CompilationException {
        // All holders are compiled as one batch into a single class loader. Null entries and
        // holders with an error add nothing and are not instantiated. When nothing was added, no
        // compilation happens and every holder is left uninstantiated.
        AppGenResults genResults = new AppGenResults();
        for (Holder h : holders) {
            if (h != null) {
                h.addToGenResults(genResults);
            }
        }
        if (!genResults.isEmpty()) {
            ClassLoader classLoader = genResults.compile(loader,
                    CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
            for (Holder h : holders) {
                if (h != null) {
                    h.instantiate(classLoader);
                }
            }
        }
    }

    /**
     * Compile and instantiate the contents of each holder without a custom classloader.  This does not use
     * run-time values.
     * @param holders array of holders.
     * @throws CompilationException
     * @see Evaluator#compileHolders(Holder[], ClassLoader)
     */
    public static void compileHolders(Holder... holders)
            throws CompilationException {
        compileHolders(holders, null);
    }

    /**
     * Evaluate a single expression with a module. This DOES use run-time values.
     *
     * @param mod Module whose variables are available
     * @param expr expression to parse
     * @param env RuntimeEnv for the expression
     * @return a run-time value.
     */
    public static Result evaluateWithModule(Module mod, String expr, RuntimeEnv env) throws CompilationException {
        // The expression is type-checked against env's typecheck environment, and it runs in the
        // module's own environment.
        return evaluateWithModule( mod, expr,new ExprContext( env.getTypecheckEnv() ) );
    }

    /**
     * Evaluate a single expression with a module. This DOES use run-time values.
     *
     * @param mod Module whose variables are available
     * @param expr expression to parse
     * @param ctxt ExprContext to parse everything
     * @return a run-time value.
     * @throws CompilationException
     */
    public static Result evaluateWithModule(Module mod, String expr, ExprContext ctxt) throws CompilationException {
        HolderWithModule holder = prepareSimple(mod, expr, ctxt);
        AppGenResults genResults = new AppGenResults();
        holder.addToGenResults(genResults);
        // A null parent loader is passed to the compiler, as in compileHolders(Holder[]).
        ClassLoader classLoader = genResults.compile(null,
                                                     CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
        holder.instantiate(classLoader);
        return evaluate(mod, holder);
    }

    /**
     * Evaluate a single expression without a module. This DOES use run-time values.
     *
     * @param expr The expression to be parsed, checked, compiled and run.
     * @param env RuntimeEnv in which to run
     * @return a run-time value.
     */
    public static Result evaluate(String expr, RuntimeEnv env)
            throws CompilationException {
        // Unlike the array version, the environment's NowImpl is used as is.
        ExprContext ctxt = new ExprContext(env.getTypecheckEnv());
        Holder holder = prepareSimple(expr, ctxt);
        AppGenResults genResults = new AppGenResults();
        holder.addToGenResults(genResults);
        ClassLoader classLoader = genResults.compile(null,
                                                     CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
        holder.instantiate(classLoader);
        return evaluate(holder);
    }

    /**
     * Evaluate a set of expressions and return their results. This DOES use run-time values.
     *
     * @param expressions Expressions to parse and evaluate.
     * @param env RuntimeEnv in which to run.
     * @return All the results without warnings.
     */
    public static String[] evalAsStrings(String[] expressions, RuntimeEnv env) {
        String[] results = new String[expressions.length];
        Result[] evalresults;
        try {
            evalresults = Evaluator.evaluate(expressions, new ExprContext( env.getTypecheckEnv() ));
        } catch (CompilationException e) {
            // A compilation error affects the whole batch, so the same message is reported for
            // every expression. Newlines are flattened so each entry stays on one line.
            String s = "(error) " + ("Compilation error: " + e.getCompilerOutput()).replace('\n', ' ');
            for (int i = 0; i < expressions.length; i++)
                results[i] = s;
            return results;
        }
        for (int i = 0; i < evalresults.length; i++) {
            Result result = evalresults[i];
            if (result.isThrowable()) {
                results[i] = "error: " + ErrorFormatter.format(result.getThrowable());
            } else {
                // Same "(type) value" form as Result.toString.
                results[i] = '(' + result.getType().toString() + ") " + result.getValue();
            }
        }
        return results;
    }

    /**
     * Array version of evaluate.
     * @param exprs
     * @param ctxt
     * @return
     * @throws CompilationException
     */
    public static Result[] evaluate(String[] exprs, ExprContext ctxt)
            throws CompilationException {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        // TimeService cannot serve these expressions without a module, so now() is switched to the
        // system clock for them and set back afterwards.
        if ( currentNowImpl ==  NowImplementation.IMPL_TIME_SERVICE ) {
            Msg.warn( "dynamically compiled expressions without a reference to a module will NOT be able to use TimeService" );
            ctxt.getTypecheckEnv().setNowImpl( NowImplementation.IMPL_SYSTEM );
        }
        Holder[] holders = new Holder[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            holders[i] = prepareSimple(exprs[i], ctxt);
        }
        Result[] ret;
        try {
            compileHolders(holders);
            ret = evaluate(holders);
        } finally {
            ctxt.getTypecheckEnv().setNowImpl( currentNowImpl );
        }
        return ret;
    }

    /**
     * Evaluates a set of expressions after simplifying them.
     *
     * @param exprs
     * @param ctxt
     * @return
     * @throws CompilationException
     */
    public static Result[] evaluateSimplified(String[] exprs, ExprContext ctxt)
            throws CompilationException {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if ( currentNowImpl ==  NowImplementation.IMPL_TIME_SERVICE ) {
            Msg.warn( "dynamically compiled expressions without a reference to a module will NOT be able to use TimeService" );
            ctxt.getTypecheckEnv().setNowImpl( NowImplementation.IMPL_SYSTEM );
        }
        Holder[] holders = new Holder[exprs.length];
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {

            try {
                AggregateExpr expr = ctxt.parse(exprs[i]);
                expr = expr.simplify();
                // Holder(CExpr) has no argument declarations, so the simplified expression is
                // compiled with an empty argument list.
                holders[i] = new Holder((CExpr) expr);
                // Warnings are copied in only when some were raised. addWarnings asserts the
                // holder has none yet, which holds because this constructor does not parse.
                if (wc.hasWarnings())
                    holders[i].addWarnings(wc.getWarnings());
            } catch (ExprException e) {
                // A parse failure fills ret[i] now and leaves holders[i] null. evaluate skips null
                // holders, and the merge below keeps this failure because it only fills empty
                // slots.
                ret[i] = new Result(e, wc.getWarnings());
            } finally {
                // clear() drops the reference instead of emptying the list. The list already
                // handed to addWarnings or to a failure Result keeps its warnings, while the next
                // expression starts with none.
                wc.clear();
            }

        }
        ctxt.setWarningCollector(null);
        try {
            compileHolders(holders);
            Result[] evaluated = evaluate(holders);
            for (int i = 0; i < exprs.length; i++) {
                if(ret[i] == null) {
                    ret[i]= evaluated[i];
                }
            }
        } finally {
            ctxt.getTypecheckEnv().setNowImpl( currentNowImpl );
        }
        return ret;
    }

    /**
     * Evaluate a set of expressions that can be statically determined.
     *
     * @param exprs
     * @param ctxt
     * @return
     */
    public static Result[] evaluateStatically(String[] exprs, ExprContext ctxt) {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if ( currentNowImpl ==  NowImplementation.IMPL_TIME_SERVICE ) {
            Msg.warn( "dynamically compiled expressions without a reference to a module will NOT be able to use TimeService" );
            ctxt.getTypecheckEnv().setNowImpl( NowImplementation.IMPL_SYSTEM );
        }
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {
            try {
                // Cleared at the start of each pass so each Result carries only its own
                // expression's warnings.
                wc.clear();
                CExpr expr = ctxt.parse(exprs[i]);
                // No code is generated here; each value comes from getStaticValue. Evaluation
                // errors become failure Results instead of aborting the batch.
                Object res = expr.getStaticValue();
                ret[i] = new Result(res, expr.getType(), wc.getWarnings());
            } catch (ExprException e) {
                ret[i] = new Result(e, wc.getWarnings());
            } catch (EvalException e) {
                ret[i] = new Result(e, wc.getWarnings());
            }
        }
        ctxt.getTypecheckEnv().setNowImpl( currentNowImpl );
        return ret;
    }

    /**
     * Evaluate a set of expressions using their current values in the default static environment.
     *
     * @param exprs
     * @param ctxt
     * @return
     */
    public static Result[] evaluateCurrentValue(String[] exprs, ExprContext ctxt) {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if ( currentNowImpl ==  NowImplementation.IMPL_TIME_SERVICE ) {
            Msg.warn( "dynamically compiled expressions without a reference to a module will NOT be able to use TimeService" );
            ctxt.getTypecheckEnv().setNowImpl( NowImplementation.IMPL_SYSTEM );
        }
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {
            try {
                wc.clear();
                CExpr expr = ctxt.parse(exprs[i]);
                // Values are read through the default static runtime environment, without
                // compiling.
                Object res = expr.getCurrentValue(RuntimeEnv.DEFAULT_STATIC);
                ret[i] = new Result(res, expr.getType(), wc.getWarnings());
            } catch (ExprException e) {
                ret[i] = new Result(e, wc.getWarnings());
            } catch (EvalException e) {
                ret[i] = new Result(e, wc.getWarnings());
            }
        }
        ctxt.getTypecheckEnv().setNowImpl( currentNowImpl );
        return ret;
    }

    /**
     * Null holders yield null results at the same index, keeping results aligned with the input.
     */
    private static Result[] evaluate(Holder[] h) {
        Result[] r = new Result[h.length];
        for (int i = 0; i < h.length; i++) {
            if (h[i] != null) {
                r[i] = evaluate(h[i]);
            }
        }
        return r;
    }

    private static Result evaluate(Module mod, HolderWithModule h) {
        assert h != null : "Holder not present";
        // A holder that failed to parse or compile is reported through its stored error without
        // running anything.
        Object res = h.getThrowable();
        if (res == null) {
            try {
                Evaluable e = h.createEvaluable( mod.getEnv() );
                // The module is the only element, at MODULE_INDEX, which is what the generated
                // wrapper checks for a holder with no argument types.
                e.calculate(new Object[] { mod } );
                res = e.getResult();
            } catch (Throwable t) {
                // Whatever checkForTransactionException returns for the failure becomes the
                // Result's value.
                res = DtmUtils.checkForTransactionException(t);
            }
        }
        return new Result(res, h.getType(), h.getWarnings());
    }

    /**
     * This DOES use run-time values.
     * SHOULD NOT BE USED WHEN INVOKING FROM WITHIN A MODULE IF THERE IS A POSSIBILITY OF USING TIMESERVICE
     * @param h
     * @return
     */
    private static Result evaluate(Holder h) {
        assert h != null : "Holder not present";
        Object res = h.getThrowable();
        if (res == null) {
            try {
                Evaluable e = h.createEvaluable(RuntimeEnv.DEFAULT_STATIC);
                // Holders reaching here are built without argument types, so the generated wrapper
                // expects an empty array.
                e.calculate( NO_ARGS );
                res = e.getResult();
            } catch (Throwable t) {
                res = DtmUtils.checkForTransactionException(t);
            }
        }
        return new Result(res, h.getType(), h.getWarnings());
    }

    /**
     * Whether the expression can be evaluated statically and its static value equals the given one.
     *
     * @param expr
     * @param eq
     * @return
     */
    public static boolean isStaticallyEqual(CExpr expr, Object eq) {
        // Expressions that cannot be evaluated statically, or whose evaluation throws, never count
        // as equal.
        try {
            if ( !expr.isStaticallyEvaluatable() )
                return false;
            return  Util.equals(eq, expr.getStaticValue());
        } catch (EvalException t) {
            return false;
        } catch (ExprException t) {
            return false;
        }
    }

    /**
     * Prepares an expression for compilation into an {@link Evaluable}.
     */
    public static class Holder implements WarningCollector{
        private Class<? extends Evaluable> compiled = null;
        private Throwable error = null;
        private List<Warning> warnings = null;
        private final int arity;
        private final String unparsed;
        private final List<CVarDecl> decls;
        private final CG.MainClassDecl genned;
        private final CMethodDecl incr;
        private final CMethodDecl calc;
        private final AggregateExpr parsed;
        private final Schema schema;
        private DataClassWrapperGen inner;

        public Holder(String expr, ExprContext ctxt, List<CVarDecl> decls, Schema schema) {
            this.unparsed = expr;
            this.decls = decls;
            arity = decls.size();
            this.schema = schema;
            CType[] types = CUtil.toCTypes(decls);
            // The class name is made unique from test.Eval, so many holders can share one class
            // loader.
            genned = new CG.MainClassDecl(CG.Type.unique("test.Eval"), Modifier.PUBLIC,  CG.Type.forClass(Evaluable.class));
            genned.addSuperConstructorCall();
            genned.setDescription(unparsed);
            genned.addComment("Expression " + expr);
            calc = MethodFactory.newDecl("calculateImpl",Modifier.PUBLIC, types, genned);
            incr = MethodFactory.newDecl("incrImpl",Modifier.PUBLIC, types, genned);
            // Get the warnings collected
            try {
                // The holder collects the warnings raised while parsing. The finally block
                // detaches it so later use of the context does not add to this holder.
                ctxt.setWarningCollector(this);
                // When refactoring is allowed, parsing and variable binding happen in a child
                // context created from ctxt. Otherwise the argument variables are added to ctxt
                // itself.
                parsed = parse(CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING
                               ? ctxt.createChidContext(false, true, true) : ctxt, calc);
            } finally {
                ctxt.setWarningCollector(null);
            }
            // Order matters. The "state" field and its inner data class must exist before any
            // method is generated, because every generation context pushes a window onto
            // this.state and genIncrImpl reuses inner.
            generateTopClassDecl();
            genMethods(ctxt);
        }

        public Holder(CExpr expr, List<CVarDecl> decls, Schema schema) {
            this.unparsed = expr.getStringRep();
            this.decls = decls;
            arity = decls.size();
            this.schema = schema;
            genned = new CG.MainClassDecl(CG.Type.unique("test.Eval"), Modifier.PUBLIC, CG.Type.forClass(Evaluable.class));
            genned.addSuperConstructorCall();
            genned.addComment("Expression string rep " + unparsed);
            CType[] types = CUtil.toCTypes(decls);
            calc = MethodFactory.newDecl("calculateImpl",Modifier.PUBLIC, types, genned);
            incr = MethodFactory.newDecl("incrImpl",Modifier.PUBLIC, types, genned);
            this.parsed = expr;
            generateTopClassDecl();
            genMethods(null);
        }

        public Holder(CExpr expr) {
            this.unparsed = expr.getStringRep();
            this.decls = Collections.emptyList();
            this.arity = decls.size();
            this.schema = null;
            genned = new CG.MainClassDecl(CG.Type.unique("test.Eval"), Modifier.PUBLIC, CG.Type.forClass(Evaluable.class));
            genned.addSuperConstructorCall();
            genned.addComment("Expression string rep " + expr.getStringRep());
            CType[] types = CUtil.toCTypes(decls);
            calc = MethodFactory.newDecl("calculateImpl",Modifier.PUBLIC, types, genned);
            incr = MethodFactory.newDecl("incrImpl",Modifier.PUBLIC, types, genned);
            this.parsed = expr;
            generateTopClassDecl();
            genMethods(null);
        }
        public boolean isSimple() {
            return parsed != null && parsed.isSimpleExpr();
        }
        public String getUnparsed() {
            return unparsed;
        }

        public Throwable getThrowable() {
            return error;
        }

        public int getArity() {
            return arity;
        }
        public CType getType() {
            return parsed == null ? null : parsed.getType();
        }

        public void addWarnings(List<Warning> warnings) {
            // Only valid before any warning was collected into this holder, since the given list
            // replaces the field.
            assert (this.warnings == null );
            this.warnings = warnings;
        }

        /**
         * Requires a successful instantiate; until then compiled is null.
         */
        public Evaluable createEvaluable(RuntimeEnv env) {
            return Util.newInstanceForClassUnchecked(compiled, env);
        }

        @Override
        public String toString() {
            return MessageFormat.format("Holder({0}) - arity {1}", unparsed, arity);
        }

        private AggregateExpr parseImpl(ExprContext ctxt, boolean isAggregate) {
            try {
                if (isAggregate) {
                    return ((AggregateContext) ctxt).parseAggregate(LocatedString.wrap(unparsed));
                } else {
                    AggregateExpr ret = ctxt.parse(unparsed);
                    assert ret.getStringRep() != null;
                    return ret;
                }
            } catch (ExprException e) {
                // A parse error is recorded and null is returned. The later generation steps check
                // error first and skip their work, so they never read a null parsed.
                error = e;
                return null;
            }
        }

        /**
         * Generate the inner data class and the "state" field holding the state of
         * expressions that are not simple.
         */
        private void generateTopClassDecl() {
            // Skipped after a parse error, when parsed is null. Any failure while building the
            // data class is stored as the holder's error instead of thrown, so the constructor
            // still completes.
            if(error != null) return;
            try {
                if(!parsed.isSimpleExpr()) {
                    inner = DataClassWrapperGen.createDataClassWrapper(genned, null);
                    parsed.setupInnerDataClass(inner, "");
                    inner.populate();
                    CG.FieldDecl stateDecl = new CG.FieldDecl(inner.getType(), "state",
                            Modifier.FINAL, inner.New());
                    genned.add(stateDecl);
                }
            } catch (Throwable e) {
                error = e;
            }
        }

        private AggregateExpr parse(ExprContext ctxt, CMethodDecl meth) {
            CValue[] vals = meth.getCArgs();
            // hook up the variables
            for (int i = 0; i < vals.length; i++) {
                // Argument i is named after field i of the schema when one is given, else "var" +
                // i. The schema's field order must therefore match the declaration order; a schema
                // (price, qty) binds price to the first argument.
                if(schema == null) {
                    ctxt.addVariable("var" + i, vals[i]);
                }
                else {
                    ctxt.addVariable(schema.getField(i).getName(), vals[i]);
                }
            }
            return parseImpl(ctxt, ctxt instanceof AggregateContext);
        }

        private void genMethods(ExprContext ctxt) {
            // A holder with an error generates no methods. storeResult is generated before
            // calculateImpl because calculateImpl ends with a call to it. init, release and incr
            // are generated only for expressions that are not simple, matching the state field
            // built in generateTopClassDecl.
            if (error != null) return;
            // generate the public result getter
            CMethodDecl storeRes = genResultMethods(genned);
            // generate the calculate logic
            genCalcImpl(genned, storeRes);
            // and a way to get to it
            genWrapper(genned, "calculate", calc);

            if(!parsed.isSimpleExpr()) {
                genInit(genned);
                genRelease(genned);
                genIncrImpl(genned, ctxt);
                genWrapper(genned, "incr", incr);
            }
        }

        /**
         * For pushing the names of all the parameters onto the context
         * @param method
         * @param clazz
         * @return
         */
        private GenerationContext getGenContext(CMethodDecl method, CG.TopClassDecl clazz) {
            GenerationContext ctxt = newGenerationContext(method.getBody(), clazz);
            CValue[] values = method.getCArgs();
            // Arguments are exposed to the generated code as fields var0 to varN-1 of a tuple
            // schema. A type that yields no field gets an INT field of the same name, so later
            // positions keep their numbers.
            if (values.length > 0) {
                List<Schema.Field> fields = new ArrayList<Schema.Field>(values.length);
                for (int i = 0; i < values.length; i++) {
                    Schema.Field f = values[i].getType().createField("var" + i);
                    if (f == null) {
                        f = new Schema.Field("var" + i, CType.INT.createCompleteDataType());
                    }
                    fields.add(f);
                }

                Schema schema = new Schema(null, fields);
                TupleHandle handle = new TupleHandle("EvaluatorContext");
                method.defineFields(ctxt, TupleItemFactory.create(handle, schema));
            }
            return ctxt;
        }

        private GenerationContext newGenerationContext(CG.StmtContainer block,
                                                       CG.TopClassDecl clazz) {
            // Every generated method sees this.state as its window. The field exists only for
            // expressions that are not simple.
            return new GenerationContext(block, clazz).pushWindow(new CG.FieldRef(new CG.This(), "state"));
        }

        private void genInit(CG.TopClassDecl clazz) {
            CG.MethodDecl init = new CG.MethodDecl("init", Modifier.PUBLIC, CG.Type.VOID);
            init.addThrows(EvalException.class);
            clazz.add(init);
            parsed.init(newGenerationContext(init, clazz));
        }

        private void genRelease(CG.TopClassDecl clazz) {
            CG.MethodDecl release = new CG.MethodDecl("release", Modifier.PUBLIC, CG.Type.VOID);
            release.addThrows(EvalException.class);
            clazz.add(release);
            parsed.release(newGenerationContext(release, clazz));
        }

        /**
         * Generates the incremental method, reparsing in a child context if refactoring is allowed.
         * @param clazz
         * @return
         */
        private CMethodDecl genIncrImpl(CG.TopClassDecl clazz, ExprContext ctxt) {
            incr.addThrows(EvalException.class);
            clazz.add(incr);
            AggregateExpr parsed = this.parsed;
            if(ctxt != null && CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING ) {
                // Reparsing binds the expression to incrImpl's own parameters, because the first
                // parse bound it to calculateImpl's. Reusing the inner data class makes both
                // methods work on the same "state" field instead of a second layout.
                parsed = parse(ctxt.createChidContext(false, true, true), incr);
                if (!parsed.isSimpleExpr()) {
                    parsed.setInnerDataClass(inner, "");
                }
            }
            GenerationContext genCtxt = getGenContext(incr, clazz);
            genCtxt.setIsParkingSpot(true);
            parsed.incr(genCtxt);

            return incr;
        }

        /**
         * Our users don't know about these C types so we need to create an accessors
         * that is user friendly
         * @param clazz
         * @param wrapped
         * @return
         */
        private CG.MethodDecl genWrapper(CG.TopClassDecl clazz,
                                         String name,
                                         CMethodDecl wrapped) {
            CG.VarDecl external = new CG.VarDecl(Object[].class, "args");
            CG.MethodDecl wrapper = new CG.MethodDecl(name, Modifier.PUBLIC, CG.Type.VOID, new CG.VarDecl[] { external });
            wrapper.addThrows(StreamBaseException.class);
            clazz.add(wrapper);
            CValue[] cargs = wrapped.getCArgs();

            GenerationContext genCtxt = newGenerationContext(wrapper, clazz);
            // The generated code checks that args has exactly one element per typed argument
            // before reading it. For arity 2, calculate(new Object[] { 5, null }) passes the check
            // and leaves the second argument null.
            genCtxt.add(new CG.Assert(CG.Op.EQ(new CG.Length(external), CG.literal(cargs.length)),
                                      new CG.MsgFormat("Expected {0} arguments got {1}: {2}",
                                                       CG.literal(cargs.length),
                                                       new CG.Length(external),
                                                       external)));
            CVarDecl[] internal = new CVarDecl[cargs.length];
            for (int i = 0; i < internal.length; i++) {
                CType type = cargs[i].getType();
                internal[i] = new CVarDecl(type, genCtxt);
                CG.Expr obj = new CG.Op.ArrayRef(external, CG.literal(i));
                // A null element becomes a null value of the argument's type. Only non-null
                // elements go through fromJavaObject.
                CG.If nullCheck = new CG.If().addTo(genCtxt);
                internal[i].setNull(nullCheck.addCondition(CG.Op.EQ(obj, CG.Null)));
                GenerationContext elseCtxt = genCtxt.push(nullCheck.elseBlock);
                internal[i].assignFrom(elseCtxt, type.fromJavaObject(elseCtxt, obj, null));
            }
            // Now we pretend we are calling the function that takes CValues
            genCtxt.add(wrapped.callCopyArgs(genCtxt, new CG.This(), internal));
            return wrapper;
        }

        private void genCalcImpl(CG.TopClassDecl clazz, CMethodDecl resultMethod) {
            // create the method declaration
            calc.addThrows(EvalException.class);
            clazz.add(calc);
            // Create a gen context for it
            GenerationContext genCtxt = getGenContext(calc, clazz);
            CValue expr = parsed.calculate(genCtxt, false);
            // Checked only with assertions enabled. The generated value must have the type that
            // getType reports, since storeResult is declared with that type.
            assert expr.getType().equals( getType() ) : MessageFormat.format("Type mismatch: Expected {0} got {1}", getType(), expr.getType());
            // Delegate to storeResult to put that value into the field
            genCtxt.add(resultMethod.callCopyArgs(genCtxt, new CG.This(), new CValue[] { expr }));
        }

        private CMethodDecl genResultMethods(CG.TopClassDecl clazz) {
            CType resType = parsed.getType();
            // field holding the calculated result
            CFieldDecl res = new CFieldDecl(resType, Modifier.PUBLIC);
            res.add(clazz);
            CLValue resVal = res.select(new CG.This());
            // Now generate the getResult call that simply wraps around the result field
            // getResult are always public methods
            CG.MethodDecl getResult = new CG.MethodDecl("getResult", Modifier.PUBLIC, Object.class);
            clazz.add(getResult);
            GenerationContext body = newGenerationContext(getResult, clazz);
            // getResult returns null for a null result, otherwise the external form passed through
            // EvalUtil.wrap.
            body.add(new CG.Return(new CG.Op.Ternary(resVal.nullExpr(), CG.Null,
                new CG.StaticMethodCall(EvalUtil.class, "wrap",
                        resVal.toExternalExpression(body)))));
            // now the method that takes the result of
            // evaluation as a CValue and stores it
            CMethodDecl storeRes = MethodFactory.newDecl("storeResult", Modifier.PUBLIC,
                    Util.asArray(new CType[] { resType }), clazz);
            clazz.add(storeRes);
            CValue[] args = storeRes.getCArgs();
            GenerationContext storeBody = newGenerationContext(storeRes.getBody(), clazz);
            // storeResult copies its single argument into the public result field that getResult
            // reads.
            resVal.assignFrom(storeBody, args[0]);
            return storeRes;
        }

        /**
         * Adds the generated main class to the artifacts to be compiled
         * @param appGen
         */
        public void addToGenResults(AppGenResults appGen) {
            // A failed holder adds no artifact, so one bad expression does not stop the others in
            // the same batch from compiling.
            if(error != null) return;
            appGen.addCompilableArtifact(genned);
        }

        public void instantiate(ClassLoader loader) {
            // Class.forName with initialize true runs the generated class's static initialization
            // now. A missing class is kept as the holder's error rather than thrown.
            if(error != null) return;
            try {
                compiled = (Class<? extends Evaluable>) Class.forName(genned.type.getName(),
                                                                       true,
                                                                       loader);
            } catch (ClassNotFoundException e) {
                // Not legal at this stage but report anyhow
                error = e;
            }
        }

        @Override
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem, String message) {
            if (warnings == null  ) warnings = new ArrayList<Warning>();
            warnings.add(new Warning(kind, locItem, message));
        }

        @Override
        public List<Warning> getWarnings() {
            // Returns an empty list rather than null, unlike EvalWarningCollector, whose
            // getWarnings may return null.
            if( warnings == null ) {
                return Collections.emptyList();
            }
            return warnings;
        }

        @Override
        public boolean clearWarnings() {
            // False only when no warning list was ever created. An existing list is emptied in
            // place, which also empties it for anyone holding the same list.
            if(warnings == null) return false;
            warnings.clear();
            return true;
        }
    }

    /**
     * A holder for information kept while we are still compiling this.  After
     * creation we will be able to extract an instantiated instance of
     * {@link Evaluable} that takes a module as its first argument
     */
    public static class HolderWithModule implements WarningCollector {
        /**
         * Position of the module in the args array passed to the generated calculate and incr.
         */
        public static final int MODULE_INDEX = 0;
        private Class<? extends Evaluable> compiled = null;
        private Throwable error = null;
        private List<Warning> warnings = null;
        private final int arity;
        private final String unparsed;
        private final CG.MainClassDecl genned;
        private final CMethodDecl incr;
        private final CMethodDecl calc;

        private final AggregateExpr parsed;
        private final Schema schema;

        public HolderWithModule(String expr, ExprContext ctxt, Schema extraContext, CType[] types) {
            this.unparsed = expr;
            arity = types.length;
            this.schema = extraContext;
            genned = new CG.MainClassDecl(CG.Type.unique("test.Eval"), Modifier.PUBLIC,  CG.Type.forClass(Evaluable.class));
            genned.addSuperConstructorCall();
            genned.addComment("Expression " + expr);
            // calculateImpl and incrImpl take the module as an extra parameter ahead of the typed
            // arguments.
            calc = MethodFactory.newDecl(void.class, "calculateImpl", Modifier.PUBLIC, new CG.Type[] {CG.Type.forClass(Module.class)}, types, genned, false);
            incr = MethodFactory.newDecl(void.class,"incrImpl",Modifier.PUBLIC, new CG.Type[] {CG.Type.forClass(Module.class)}, types, genned, false);
            // Get the warnings collected
            try {
                ctxt.setWarningCollector(this);
                parsed = parse(ctxt);
            } finally {
                ctxt.setWarningCollector(null);
            }
            generateTopClassDecl();
            genMethods();
        }
        public boolean isSimple() {
            return parsed != null && parsed.isSimpleExpr();
        }
        public String getUnparsed() {
            return unparsed;
        }

        public Throwable getThrowable() {
            return error;
        }

        public int getArity() {
            return arity;
        }
        public CType getType() {
            return parsed == null ? null : parsed.getType();
        }

        public void addWarnings(List<Warning> warnings) {
            assert (this.warnings == null );
            this.warnings = warnings;
        }

        public Evaluable createEvaluable(RuntimeEnv env) {
            return Util.newInstanceForClassUnchecked(compiled, env);
        }

        @Override
        public String toString() {
            return MessageFormat.format("HolderWithModule({0}) - arity {1}", unparsed, arity);
        }

        private AggregateExpr parseImpl(ExprContext ctxt, boolean isAggregate) {
            try {
                if (isAggregate) {
                    return ((AggregateContext) ctxt).parseAggregate(LocatedString.wrap(unparsed));
                } else {
                    AggregateExpr ret = ctxt.parse(unparsed);
                    assert ret.getStringRep() != null;
                    return ret;
                }
            } catch (ExprException e) {
                error = e;
                return null;
            }
        }

        /**
         * Generate the inner data class and the "state" field holding the state of
         * expressions that are not simple.
         */
        private void generateTopClassDecl() {
            // Skipped after a parse error, when parsed is null. Failures building the data class
            // become the holder's error.
            if(error != null) return;
            try {
                if(!parsed.isSimpleExpr()) {
                    DataClassWrapperGen inner = DataClassWrapperGen.createDataClassWrapper(genned, null);
                    parsed.setupInnerDataClass(inner, "");
                    inner.populate();
                    CG.FieldDecl stateDecl = new CG.FieldDecl(inner.getType(), "state",
                            Modifier.FINAL, inner.New());
                    genned.add(stateDecl);
                }
            } catch (Throwable e) {
                error = e;
            }
        }

        private AggregateExpr parse(ExprContext ctxt) {
            CValue[] vals = calc.getCArgs();
            // hook up the variables
            for (int i = 0; i < vals.length; i++) {
                if(schema == null) {
                    ctxt.addVariable("var" + i, vals[i]);
                }
                else {
                    ctxt.addVariable(schema.getField(i).getName(), vals[i]);
                }
            }
            return parseImpl(ctxt, ctxt instanceof AggregateContext);
        }

        private void genMethods() {
            if (error != null) return;
            // generate the public result getter
            CMethodDecl storeRes = genResultMethods(genned);
            // generate the calculate logic
            genCalcImpl(genned, storeRes);
            // and a way to get to it
            genWrapper(genned, "calculate", calc);

            if(!parsed.isSimpleExpr()) {
                genInit(genned);
                genRelease(genned);
                genIncrImpl(genned);
                genWrapper(genned, "incr", incr);
            }
        }

        /**
         * For pushing the names of all the parameters onto the context
         * @param method
         * @param clazz
         * @return
         */
        private GenerationContext getGenContext(CMethodDecl method, CG.TopClassDecl clazz) {
            GenerationContext ctxt = newGenerationContext(method.getBody(), clazz);
            CValue[] values = method.getCArgs();
            if (values.length > 0) {
                List<Schema.Field> fields = new ArrayList<Schema.Field>(values.length);
                for (int i = 0; i < values.length; i++) {
                    Schema.Field f = values[i].getType().createField("var" + i);
                    if (f == null) {
                        f = new Schema.Field("var" + i, CType.INT.createCompleteDataType());
                    }
                    fields.add(f);
                }

                Schema schema = new Schema(null, fields);
                TupleHandle handle = new TupleHandle("EvaluatorContext");
                method.defineFields(ctxt, TupleItemFactory.create(handle, schema));
            }

            return ctxt;
        }

        private GenerationContext newGenerationContext(CG.StmtContainer block,
                                                       CG.TopClassDecl clazz) {
            return new GenerationContext(block, clazz).pushWindow(new CG.FieldRef(new CG.This(), "state"));
        }

        private void genInit(CG.TopClassDecl clazz) {
            CG.MethodDecl init = new CG.MethodDecl("init", Modifier.PUBLIC, CG.Type.VOID);
            init.addThrows(EvalException.class);
            clazz.add(init);
            parsed.init(newGenerationContext(init, clazz));
        }

        private void genRelease(CG.TopClassDecl clazz) {
            CG.MethodDecl release = new CG.MethodDecl("release", Modifier.PUBLIC, CG.Type.VOID);
            release.addThrows(EvalException.class);
            clazz.add(release);
            parsed.release(newGenerationContext(release, clazz));
        }

        /**
         * Generates the incremental method.
         * @param clazz
         * @return
         */
        private CMethodDecl genIncrImpl(CG.TopClassDecl clazz) {
            incr.addThrows(EvalException.class);
            clazz.add(incr);
            // Unlike Holder, the incremental method reuses the expression parsed for calculateImpl
            // rather than reparsing.
            GenerationContext genCtxt = getGenContext(incr, clazz);
            genCtxt.setIsParkingSpot(true);
            parsed.incr(genCtxt);

            return incr;
        }

        /**
         * Our users don't know about these C types so we need to create an accessors
         * that is user friendly
         * @param clazz
         * @param wrapped
         * @return
         */
        private CG.MethodDecl genWrapper(CG.TopClassDecl clazz,
                                         String name,
                                         CMethodDecl wrapped) {
            CG.VarDecl external = new CG.VarDecl(Object[].class, "args");
            CG.MethodDecl wrapper = new CG.MethodDecl(name, Modifier.PUBLIC, CG.Type.VOID, new CG.VarDecl[] { external });
            wrapper.addThrows(StreamBaseException.class);
            clazz.add(wrapper);
            CValue[] cargs = wrapped.getCArgs();

            GenerationContext genCtxt = newGenerationContext(wrapper, clazz);
            // The generated calculate and incr expect the module at MODULE_INDEX, followed by the
            // declared arguments. So args must hold one element more than the wrapped method's
            // typed arguments. With no argument types, only new Object[] { mod } passes, which is
            // what evaluate(Module, HolderWithModule) supplies.
            genCtxt.add(new CG.Assert(CG.Op.EQ(new CG.Length(external), CG.literal(cargs.length + 1)),
                                      new CG.MsgFormat("Expected {0} arguments got {1}: {2}",
                                                       CG.literal(cargs.length + 1),
                                                       new CG.Length(external),
                                                       external)));
            CVarDecl[] internal = new CVarDecl[cargs.length ];
            for (int i = 0; i < internal.length; i++) {
                CType type = cargs[i].getType();
                internal[i] = new CVarDecl(type, genCtxt);
                CG.Expr obj = new CG.Op.ArrayRef(external, CG.literal(i + 1));
                CG.If nullCheck = new CG.If().addTo(genCtxt);
                internal[i].setNull(nullCheck.addCondition(CG.Op.EQ(obj, CG.Null)));
                GenerationContext elseCtxt = genCtxt.push(nullCheck.elseBlock);
                internal[i].assignFrom(elseCtxt, type.fromJavaObject(elseCtxt, obj, null));
            }
            // Now we pretend we are calling the function that takes CValues
            // The module reference is taken from the first argument
            genCtxt.add(wrapped.callCopyArgs(genCtxt, new CG.This(), internal,
                                             external.arrayElement( CG.literal(MODULE_INDEX) ).cast(Module.class)));
            return wrapper;
        }

        private void genCalcImpl(CG.TopClassDecl clazz, CMethodDecl resultMethod) {
            // create the method declaration
            calc.addThrows(EvalException.class);
            clazz.add(calc);
            // Create a gen context for it
            GenerationContext genCtxt = getGenContext(calc, clazz);
            // The module is the first parameter of calculateImpl, and the expression resolves
            // module references against it.
            genCtxt.setModule(calc.getSimpleDecl(MODULE_INDEX));
            CValue expr = parsed.calculate(genCtxt, false);
            assert expr.getType().equals( getType() ) : MessageFormat.format("Type mismatch: Expected {0} got {1}", getType(), expr.getType());
            // Delegate to storeResult to put that value into the field
            genCtxt.add(resultMethod.callCopyArgs(genCtxt, new CG.This(), new CValue[] { expr }));
        }

        private CMethodDecl genResultMethods(CG.TopClassDecl clazz) {
            CType resType = parsed.getType();
            // field holding the calculated result
            CFieldDecl res = new CFieldDecl(resType, Modifier.PUBLIC);
            res.add(clazz);
            CLValue resVal = res.select(new CG.This());
            // Now generate the getResult call that simply wraps around the result field
            // getResult are always public methods
            CG.MethodDecl getResult = new CG.MethodDecl("getResult", Modifier.PUBLIC, Object.class);
            clazz.add(getResult);
            GenerationContext body = newGenerationContext(getResult, clazz);
            body.add(new CG.Return(new CG.Op.Ternary(resVal.nullExpr(), CG.Null,
                new CG.StaticMethodCall(EvalUtil.class, "wrap",
                        resVal.toExternalExpression(body)))));
            // now the method that takes the result of
            // evaluation as a CValue and stores it
            CMethodDecl storeRes = MethodFactory.newDecl("storeResult", Modifier.PUBLIC,
                    Util.asArray(new CType[] { resType }), clazz);
            clazz.add(storeRes);
            CValue[] args = storeRes.getCArgs();
            GenerationContext storeBody = newGenerationContext(storeRes.getBody(), clazz);
            resVal.assignFrom(storeBody, args[0]);
            return storeRes;
        }

        public void addToGenResults(AppGenResults appGen) {
            if(error != null) return;
            appGen.addCompilableArtifact(genned);
        }

        public void instantiate(ClassLoader loader) {
            if(error != null) return;
            try {
                compiled = (Class<? extends Evaluable>) Class.forName(genned.type.getName(),
                                                                       true,
                                                                       loader);
            } catch (ClassNotFoundException e) {
                // Not legal at this stage but report anyhow
                error = e;
            }
        }

        @Override
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem, String message) {
            if (warnings == null  ) warnings = new ArrayList<Warning>();
            warnings.add(new Warning(kind, locItem, message));
        }

        @Override
        public List<Warning> getWarnings() {
            if( warnings == null ) {
                return Collections.emptyList();
            }
            return warnings;
        }

        @Override
        public boolean clearWarnings() {
            if(warnings == null) return false;
            warnings.clear();
            return true;
        }
    }
}
