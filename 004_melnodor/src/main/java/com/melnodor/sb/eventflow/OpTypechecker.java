package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.ir.parameters.IStorageMethodParamOwner;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base class for per-operator typecheckers. Errors collect in this instance's own list and are
 * copied out by the typecheck entry points.
 */
public abstract class OpTypechecker implements LocatedItem {
    /**
     * Type names match case-insensitively. Every lookup creates a new instance, so no two contexts
     * share ctxt or error state.
     */
    private static final TypeCheckersRegistry registry = new TypeCheckersRegistry() {
        @Override
        public OpTypechecker getTypechecker(String type) {
            OpTypechecker typechecker = null;
            if (type.equalsIgnoreCase("lock"))
                typechecker = new LockTypechecker();
            else if (type.equalsIgnoreCase("aggregate"))
                typechecker = new AggregateTypechecker();
            else if (type.equalsIgnoreCase("bsort"))
                typechecker = new BSortTypechecker();
            else if (type.equalsIgnoreCase("delay"))
                typechecker = new DelayTypechecker();
            else if (type.equalsIgnoreCase("filter"))
                typechecker = new FilterTypechecker();
            else if (type.equalsIgnoreCase("gather"))
                typechecker = new GatherTypechecker();
            else if (type.equalsIgnoreCase("heartbeat"))
                typechecker = new HeartbeatTypechecker();
            else if (type.equalsIgnoreCase("java"))
                typechecker = new JavaTypechecker();
            else if (type.equalsIgnoreCase("jdbc"))
                typechecker = new JDBCTypechecker();
            else if (type.equalsIgnoreCase("join"))
                typechecker = new JoinTypechecker();
            else if (type.equalsIgnoreCase("map"))
                typechecker = new MapTypechecker();
            else if (type.equalsIgnoreCase("merge"))
                typechecker = new MergeTypechecker();
            else if (type.equalsIgnoreCase("materializedwindow:operator"))
                typechecker = new MaterializedWindowTypechecker();
            else if (type.equalsIgnoreCase("metronome"))
                typechecker = new MetronomeTypechecker();
            else if (type.equalsIgnoreCase("pattern"))
                typechecker = new PatternTypechecker();
            else if (type.equalsIgnoreCase("split"))
                typechecker = new SplitTypechecker();
            else if (type.equalsIgnoreCase("union"))
                typechecker = new UnionTypechecker();
            else if (type.equalsIgnoreCase("unlock"))
                typechecker = new UnlockTypechecker();
            else if (type.equalsIgnoreCase("query"))
                typechecker = new QueryTypechecker();
            else if (type.equalsIgnoreCase("seqnum"))
                typechecker = new SeqNumTypechecker();
            else if (type.equalsIgnoreCase("erroroutput"))
                typechecker = new ErrorOutTypechecker();
            else if (type.equalsIgnoreCase("iterate"))
                typechecker = new IterateOpTypechecker();
            else if (type.equalsIgnoreCase("decision-table"))
                typechecker = new DecisionTableTypechecker();
            else if (type.equalsIgnoreCase("tibco-ams"))
                typechecker = new TibcoAMSTypechecker();
            // Null means the type name matched none of the entries above.
            return typechecker;
        }
    };
    protected TypecheckingContext ctxt;
    private TypecheckErrors errors = new TypecheckErrors();

    protected OpTypechecker() {}

    public static OpTypechecker createTypechecker(LocatedString type, TypecheckingContext ctxt,
            TypecheckErrors errors) {
        // For an unknown type, the error goes to the caller's errors and null is returned, so
        // callers must check for null.
        OpTypechecker typechecker = registry.getTypechecker(type.getString());
        if (typechecker == null) {
            errors.error(type, Msg.format("Unrecognized operator type {0}", Util.quote(type)));
        }
        else {
            // ctxt is set only here. A typechecker obtained any other way has a null ctxt, and
            // getLocation would then fail.
            typechecker.ctxt = ctxt;
        }
        return typechecker;
    }

    /**
     * Entry point for typechecking operator. Will typecheck and then insert resulting errors into
     * the app errors list.
     *
     * @param app the app being typechecked
     * @param monitor typechecker progress monitor
     * @return typecheck info for port.
     */
    public final TypecheckInfo typecheck(App app, IProgressMonitor monitor) {
        // Earlier errors are not cleared here, unlike the context overload. The result must be
        // non-null, because it is used without a check.
        TypecheckInfo info = doTypecheck(app, monitor);
        app.getErrors().addAll(getErrors());
        info.setHasErrors(!getErrors().isEmpty());

        return info;
    }

    public final TypecheckInfo typecheck(TypecheckingContext ctxt, IProgressMonitor monitor, TypecheckErrors errors) {
        // Clearing first means only this run's errors are copied out and counted in hasErrors.
        getErrors().clear();
        TypecheckInfo info = doTypecheck(ctxt, monitor);

        errors.addAll(getErrors());
        // The base doTypecheck(TypecheckingContext) returns null, so a null result passes through
        // unchanged.
        if (info != null) {
            info.setHasErrors(!getErrors().isEmpty());
        }

        return info;
    }

    /**
     * Uses the operator's own storage method. If that is NONE, it falls back to the module's
     * method, which requires an OpTypecheckContext. Parameters without a storage method give NONE
     * with no fallback.
     */
    protected StorageMethod getStorageMethod() {
        OpParamsIr params = this.ctxt.getOperatorIr().getOpParams();
        if (!(params instanceof IStorageMethodParamOwner))
            return StorageMethod.NONE;
        IStorageMethodParamOwner storageMethodParam = (IStorageMethodParamOwner) params;
        StorageMethod storageMethod = Loc.unwrap(storageMethodParam.getAttrStorageMethod().getLocated());
        if (storageMethod == StorageMethod.NONE) {
            assert this.ctxt instanceof OpTypecheckContext : this.ctxt;
            OpTypecheckContext context = (OpTypecheckContext) this.ctxt;
            storageMethod = context.getApp().getModuleStorageMethod();
        }
        return storageMethod;
    }

    /**
     * Entry point for typechecking operator.
     *
     * @param monitor typechecker progress monitor
     * @return typecheck info for port.
     */
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // Default for typecheckers that only implement the App overload. Through this path they
        // yield null.
        return null;
    }

    protected abstract TypecheckInfo doTypecheck(App app, IProgressMonitor monitor);

    protected final TypecheckingContext getContext() {
        return this.ctxt;
    }

    /**
     * INPUT and OUTPUT return the index unchanged. They only mark which kind of port an index
     * refers to.
     */
    protected static final int INPUT(int i) {
        return i;
    }

    protected static final int OUTPUT(int i) {
        return i;
    }

    /**
     * A mismatch is recorded as an error and typechecking continues. Nothing is thrown.
     */
    protected final void requireInputs(int count) {
        getErrors().errorIfTrue(ctxt.getInputCount() != count, getLocation(),
                Msg.format("Operator requires {0} inputs but has {1}", count, ctxt.getInputCount()));
    }

    protected final void requireOutputs(int count) {
        // As with inputs, the mismatch is only recorded, so the caller keeps going.
        if (count != ctxt.getOutputCount()) {
            getErrors().error(new PortMismatchException(getLocation(), ctxt.getName(), (byte) 2,
                    ctxt.getOutputCount(), count));
        }
    }

    protected Schema[] getInputSchemas() {
        int count = this.ctxt.getInputCount();
        Schema[] inputSchemas = new Schema[count];
        for (int i = 0; i < count; ++i) {
            inputSchemas[i] = this.ctxt.getInputSchema(INPUT(i));
        }
        return inputSchemas;
    }

    /**
     * The result is one-based: input 0 is named "input1". PatternTypechecker parses names in this
     * form back into port indexes.
     */
    public static final String defaultInputName(int input) {
        return "input" + (input + 1);
    }

    /**
     * Check duplicate fields from the list of schema fields. Error reporting is done automatically
     * for any duplicate name to the TypecheckErrors of this typechecker.
     *
     * @param fields list of fields to check
     */
    protected final void checkDuplicateFields(List<Schema.Field> fields) {
        // The first occurrence of a name is kept, and each later repeat is reported. For example,
        // fields a, b, a give one error.
        Set<String> names = new HashSet<String>();

        for (Schema.Field field : fields) {
            if (!names.add(field.getName())) {
                getErrors().error(getLocation(), Msg.format("Duplicate field name {0}", Util.quote(field.getName())));
            }
        }
    }

    /*
     * Convenience method can be used by subclasses which do not have the concept of input
     * pass through to generate the output schema
     */
    protected final Schema makeOutputSchema(ParamMap param, CExprList exprs) {
        // Fields line up with positions in param. A null expression, which means a failed parse,
        // adds no field, so the schema can have fewer fields than param.
        ArrayList<Schema.Field> outputFields = new ArrayList<Schema.Field>(param.size());
        for (int i = 0; i < param.size(); i++) {
            try {
                if (exprs.get(i) != null) {
                    Schema.Field field = exprs.get(i).getType().toField(param.getKey(i));
                    outputFields.add(field);
                }
            }
            catch (ApplicationValidationException e) {
                // A type that cannot become a field is reported, and that field is left out.
                getErrors().error(e);
            }
        }

        // Duplicates are reported, but the schema is still built with them.
        checkDuplicateFields(outputFields);

        return new Schema(null, outputFields);
    }

    public TypecheckErrors getErrors() {
        return this.errors;
    }

    public boolean errorIfTrue(boolean condition, LocatedItem loc, String msg, Object... params) {
        return getErrors().errorIfTrue(condition, loc, msg, params);
    }

    /**
     * Parse a list of expressions while additionally adding its index number to a parse descriptor.
     * If exceptions would be thrown on any of the parsed expressions, this indicator is placed in
     * errors, and this exception is eaten.
     *
     * @param type type of the expressions in the list
     * @return list of cexpressions, will always have the same size as the parameter list, filling
     *         in null for expressions that failed to parse
     */
    protected final CExprList makeExpressions(ExprContext ctxt, ParseDescriptor type, ParamMap expr) {
        CExpr[] exprs = new CExpr[expr.size()];
        for (int i = 0; i < expr.size(); i++) {
            exprs[i] = parseExpr(ctxt, type, expr.getValue(i), i);
        }

        return new CExprList(exprs);
    }

    /**
     * Parse a list of expressions while additionally adding its index number to a parse descriptor.
     * Note: This behaves the same as the above method 'makeExpressions'.
     *
     * @param type type of the expressions in the list
     * @return list of cexpressions, will always have the same size as the parameter list, filling
     *         in null for expressions that failed to parse
     */
    protected final CExprList makeExpressionsNoThrow(ExprContext ctxt, ParseDescriptor type, ParamMap expr) {
        CExpr[] exprs = new CExpr[expr.size()];
        for (int i = 0; i < expr.size(); i++) {
            exprs[i] = parseExpr(ctxt, type, expr.getValue(i), i);
        }

        return new CExprList(exprs);
    }

    private CExpr parseExpr(ExprContext ctxt, ParseDescriptor type, LocatedString exprString, int i) {
        CExpr expr;
        try {
            ParseDescriptor desc = type.cloneDescriptor();
            desc.setIndex(i);
            expr = ctxt.parse(exprString, desc);
        }
        catch (ExprException e) {
            // A parse failure is recorded and null is returned, so one bad expression does not
            // stop the rest of the list.
            getErrors().error(e);
            expr = null;
        }
        return expr;
    }

    @Override
    public Location getLocation() {
        // @see com.melnodor.sb.util.LocatedItem#getLocation()
        return this.ctxt.getLocation();
    }

    @Override
    public String toString() {
        return "OpTypechecker [ctxt=" + ctxt + ", errors=" + errors + "]->" + super.toString();
    }

}
