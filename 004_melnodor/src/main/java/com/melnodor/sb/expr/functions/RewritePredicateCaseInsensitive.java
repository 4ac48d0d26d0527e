/*
 * Implements _rewrite_case_insensitive, which parses a predicate against a table schema and
 * re-renders it with lowering added where case-insensitive fields are compared. The function node
 * evaluates by calling rewritePredicate through a Java call op. That call creates a RewriteCaseIns
 * holding the field set and its own tuple handle, parses the predicate with the schema's fields
 * registered under that handle, and walks the tree. For comparisons, regex matches and
 * contains/indexof/lastindexof calls, each argument gets a YES/NO/MAYBE verdict, and the verdicts
 * are folded with Rewrite.combine. Only YES changes the node. ReuseableRewriteCaseIns runs the
 * same walk over an expression the caller has already built.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.StringFunctions;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rewrite a predicate to be case insensitive for any case insensitive fields.
 */
public class RewritePredicateCaseInsensitive {

    /**
     * Function name shared by the op and every node it instantiates.
     */
    public static final String NAME = "_rewrite_case_insensitive";

    /**
     * Positional types: predicate text, list of case-insensitive field names, a tuple whose schema
     * describes the table, and the table name.
     */
    private static final DataType[] ARGUMENT_TYPES = new DataType[] { DataType.STRING, DataType.LIST, DataType.TUPLE,
            DataType.STRING };

    /**
     * Returns the string type only when the four argument data types match ARGUMENT_TYPES exactly,
     * and null otherwise. The list's element type is not checked here; score checks it.
     */
    public static CompleteDataType rewritePredicateResolver(
            CompleteDataType exprString, CompleteDataType insensitiveFields, CompleteDataType tableSchema,
            CompleteDataType tableName) {

        if (!checkTypes(ARGUMENT_TYPES, exprString, insensitiveFields, tableSchema, tableName))
            return null;
        return CompleteDataType.forString();
    }

    /**
     * This List overload is the one named by the resolver and reached through CallJavaAliasedOp.
     * The list is copied into a HashSet, so duplicate names collapse.
     */
    @CustomFunctionResolver("rewritePredicateResolver")
    public static String rewritePredicate(String exprString, List<String> caseInsensitiveFields, Tuple tableSchema,
            String tableName) throws ExprException {

        return new RewriteCaseIns(exprString, caseInsensitiveFields, tableSchema, tableName).rewrite();
    }

    public static class CRewritePredCaseInsOp extends CFunctionOp {

        public CRewritePredCaseInsOp() {
            super(NAME);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Relies on score having accepted exactly four arguments; with assertions off, fewer
            // arguments fail at the index access.
            assert args.length == 4;
            return new CRewritePredCaseInsExpr(loc, args[0], args[1], args[2], args[3]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (!checkTypes(ARGUMENT_TYPES, args))
                return Long.MAX_VALUE;
            // The cast relies on checkTypes having just confirmed that argument 1 is a LIST.
            CListType listType = (CListType) args[1].getType();
            if (!Coercer.canCoerce(listType.getElementType(), CType.STRING)) {
                // spec that the list can be coerced into a list of string
                return Long.MAX_VALUE;
            }
            return 0;
        }
    }

    public static class CRewritePredCaseInsExpr extends AbstractAggregateExprs.InstanceNamedCFunction {

        protected CRewritePredCaseInsExpr(LocatedItem loc,
                AggregateExpr exprString, AggregateExpr caseInsensitiveFieldNames, AggregateExpr tableSchema,
                AggregateExpr tableName) {
            super(NAME, loc.getLocation(), CType.STRING, exprString, caseInsensitiveFieldNames, tableSchema, tableName);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {

            try {
                // Unlike the fixed string positions, the list and tuple parameter types are taken
                // from the actual children, so the Java call is bound with this invocation's list
                // element type and tuple schema.
                CompleteDataType[] dts = new CompleteDataType[] { CompleteDataType.forString(),
                        getChild(1).getType().createCompleteDataType(), getChild(2).getType().createCompleteDataType(),
                        CompleteDataType.forString() };
                CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
                        RewritePredicateCaseInsensitive.class,
                        "rewritePredicate", dts, CompleteDataType.forString(), false);
                return callJavaVersion
                        .instantiate(getLocation(), new ExprContext(new TypecheckEnv()), getChildrenArray())
                        .calculate(genCtxt);
            } catch (ExprException e) {
                // Checked ExprException from building or instantiating the call is rethrown
                // unchecked, because calculateImpl declares none.
                throw new RuntimeException(e);
            }
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new CRewritePredCaseInsExpr(getLocation(), children.get(0), children.get(1), children.get(2),
                    children.get(3));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    /**
     * Works on an AggregateExpr the caller has already parsed, using a caller-supplied set of
     * field names that is stored as given. Unlike RewriteCaseIns, it matches a TupleFieldRef by
     * field name alone, whatever tuple handle the reference uses, so same-named fields of any
     * tuple count as case-insensitive.
     */
    public static class ReuseableRewriteCaseIns {

        /**
         * Functions whose result counts as carrying its arguments' case: a call to one of these is
         * YES when any argument, searched recursively, is YES.
         */
        private static final Set<String> WHITE_LIST_FUNCTION_RETURN = new HashSet<String>(
                Arrays.asList("substr", "replace", "trim", "ltrim", "rtrim", "strresize", "strresizetrunc", "+",
                        "list"));
        /**
         * Functions whose arguments are all lowered when the verdict is YES, alongside comparisons
         * and regex matches.
         */
        private static final Set<String> WHITE_LIST_FUNCTION_ARGS = new HashSet<String>(
                Arrays.asList("contains", "indexof", "lastindexof"));
        private final Set<String> caseInsensitiveFields;

        public ReuseableRewriteCaseIns(Set<String> caseInsensitiveFields) {
            this.caseInsensitiveFields = caseInsensitiveFields;
        }

        /**
         * Returns the very same instance when nothing beneath it changed. The parent's reference
         * check in the NO/MAYBE branch relies on this to detect rewrites.
         */
        public AggregateExpr transformExpr(AggregateExpr expr) throws ExprException {
            AggregateExpr ret = expr;
            Rewrite rewrite = shouldLowerAllArguments(expr);
            switch (rewrite) {
                case YES:
                    // A YES regex match is replaced by its ignore-case form, with both operands
                    // still transformed recursively, rather than lowering the operands.
                    if (expr instanceof StringFunctions.RegexMatch) {
                        ret = new StringFunctions.RegexMatchIgnoreCase(expr.getLocation(),
                                transformExpr(expr.getChild(0)), transformExpr(expr.getChild(1)));
                    } else {
                        List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        for (AggregateExpr child : expr.getChildren()) {
                            // Each child is transformed first and then wrapped: STRING children in
                            // Lower, LIST children in the lower-list op. Children of any other
                            // data type are kept as they are and are not recursed into. Example:
                            // with name case-insensitive, name == "Bob" becomes roughly
                            // lower(name) == lower("Bob").
                            switch (child.getType().getDataType()) {
                                case STRING:
                                    child = new com.melnodor.sb.expr.op.StringFunctions.Lower(child.getLocation(),
                                            transformExpr(child));
                                    break;
                                case LIST:
                                    // A new context with a test typecheck environment is built for
                                    // each list child that is wrapped.
                                    ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
                                    child = CAnyListOp.LOWER_LIST.instantiate(
                                            child.getLocation(), ctxt,
                                            new AggregateExpr[] { transformExpr(child) });
                                    break;
                                default:
                                    break;
                            }
                            children.add(child);
                        }
                        ret = expr.copyWithDifferentChildren(children);
                    }
                    break;
                case NO:
                // Without YES, the node itself is kept but its children are still searched. A
                // comparison nested inside an and/or or any other expression is therefore still
                // rewritten.
                case MAYBE:
                    if (expr.getChildCount() > 0) {
                        List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        boolean somethingRewritten = false;
                        for (AggregateExpr child : expr.getChildren()) {
                            AggregateExpr transformExpr = transformExpr(child);
                            // Compares by reference: transformExpr returns the same object when it
                            // made no change, so the node is copied only when at least one child
                            // was replaced.
                            somethingRewritten |= transformExpr != child;
                            children.add(transformExpr);
                        }
                        if (somethingRewritten) {
                            ret = expr.copyWithDifferentChildren(children);
                        }
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }

        /**
         * Starts at MAYBE and folds each child's verdict through combine, but only for CRelExpr,
         * RegexMatch and CFunction nodes named in WHITE_LIST_FUNCTION_ARGS. Any other node returns
         * MAYBE without its children being looked at.
         */
        private Rewrite shouldLowerAllArguments(AggregateExpr expr) {
            Rewrite rewrite = Rewrite.MAYBE;
            boolean considerForLower;
            if (expr instanceof CRelExpr || expr instanceof StringFunctions.RegexMatch) {
                considerForLower = true;
            } else if (expr instanceof AbstractAggregateExprs.CFunction) {
                AbstractAggregateExprs.CFunction function = (AbstractAggregateExprs.CFunction) expr;
                considerForLower = WHITE_LIST_FUNCTION_ARGS.contains(function.getFunctionName());
            } else {
                considerForLower = false;
            }
            if (considerForLower) {
                for (AggregateExpr child : expr.getChildren()) {
                    rewrite = rewrite.combine(shouldLowerExpr(child));
                }
            }
            return rewrite;
        }

        /**
         * Unwraps the child first, so a wrapped field reference or function is judged by what it
         * wraps. A field ref gives YES when its name is listed and MAYBE otherwise. A whitelisted
         * function gives YES when any argument does, else MAYBE. A CFunction outside the
         * whitelist, whatever its type, gives NO, and so does any other string expression that is
         * neither constant nor coerced; a NO blocks lowering of the whole comparison.
         */
        private Rewrite shouldLowerExpr(AggregateExpr child) {
            child = child.getUnwrappedVersion();
            if (child instanceof TupleFieldRef) {
                TupleFieldRef tupleRef = (TupleFieldRef) child;
                if (caseInsensitiveFields.contains(tupleRef.getFieldName())) {
                    return Rewrite.YES;
                } else {
                    return Rewrite.MAYBE;
                }
            } else if (child instanceof AbstractAggregateExprs.CFunction) {
                final AbstractAggregateExprs.CFunction func = (AbstractAggregateExprs.CFunction) child;
                final String functionName = func.getFunctionName();
                if (WHITE_LIST_FUNCTION_RETURN.contains(functionName)) {
                    Rewrite rewrite;
                    rewrite = Rewrite.MAYBE;
                    for (AggregateExpr arg : child.getChildren()) {
                        // Only YES propagates upward; an argument verdict of NO still leaves the
                        // function at MAYBE.
                        if (shouldLowerExpr(arg) == Rewrite.YES) {
                            rewrite = Rewrite.YES;
                            break;
                        }
                    }
                    return rewrite;
                }
            } else {
                // numeric or other, so no point trying to transform
                if (!child.getType().equals(CType.STRING)) {
                    // Non-string expressions give MAYBE, so they neither trigger nor block
                    // lowering, and a YES comparison leaves them unwrapped.
                    return Rewrite.MAYBE;
                }
                // Constants and coerced expressions give MAYBE too. When another argument is YES
                // they are lowered together with it, so lower(name) == lower("Bob") compares both
                // sides in one case.
                if (child instanceof CValue || child instanceof AbstractAggregateExprs.CCoercedExpr) {
                    // can't preprocess a constant
                    // can't preprocess a coerced expr, usually from a numeric
                    return Rewrite.MAYBE;
                }
            }
            return Rewrite.NO;
        }
    }

    /**
     * Three-way verdict on whether to lower a node's arguments: YES lowers them, while NO and
     * MAYBE leave the node as it is and only recurse.
     */
    private enum Rewrite {
        YES, NO, MAYBE;
        /**
         * NO, once reached, is kept; MAYBE moves to YES on a YES; a MAYBE argument changes
         * nothing. Example: verdicts YES then MAYBE fold MAYBE→YES→YES, so arguments are lowered.
         * YES then NO fold YES→NO, and NO then YES stays NO, so the result does not depend on
         * argument order.
         */
        Rewrite combine(Rewrite other) {
            Rewrite ret = this;
            switch (other) {
                case YES:
                    if (ret == Rewrite.MAYBE) {
                        ret = other;
                    }
                    break;
                case NO:
                    ret = other;
                    break;
                default:
                    break;
            }
            return ret;
        }
    }

    /**
     * Parses the predicate text itself against the given schema and rewrites it. Each instance
     * makes its own TupleHandle and registers the schema's fields under it. Only field references
     * through that handle can give YES, so fields reached through any other tuple are never
     * lowered.
     */
    private static class RewriteCaseIns {
        /**
         * Same lists as in ReuseableRewriteCaseIns, but held separately, so an edit to one list is
         * not seen by the other class.
         */
        private static final Set<String> WHITE_LIST_FUNCTION_RETURN = new HashSet<String>(
                Arrays.asList("substr", "replace", "trim", "ltrim", "rtrim", "strresize", "strresizetrunc", "+",
                        "list"));
        private static final Set<String> WHITE_LIST_FUNCTION_ARGS = new HashSet<String>(
                Arrays.asList("contains", "indexof", "lastindexof"));
        private final String exprString;
        private final Set<String> caseInsensitiveFields;
        private final Tuple tableSchema;
        private final String tableName;
        /**
         * Handle created per instance; its identity is what shouldLowerExpr compares against.
         */
        private final TupleHandle th;

        public RewriteCaseIns(String exprString, Set<String> caseInsensitiveFields, Tuple tableSchema,
                String tableName) {
            this.exprString = exprString;
            this.caseInsensitiveFields = caseInsensitiveFields;
            this.tableSchema = tableSchema;
            this.tableName = tableName;
            th = new TupleHandle("RewritePredicateCaseIns");
        }

        public RewriteCaseIns(String exprString, List<String> caseInsensitiveFields, Tuple tableSchema,
                String tableName) {
            this.exprString = exprString;
            this.caseInsensitiveFields = new HashSet<String>(caseInsensitiveFields);
            this.tableSchema = tableSchema;
            this.tableName = tableName;
            th = new TupleHandle("RewritePredicateCaseIns");
        }

        public String rewrite() throws ExprException {
            // Parses with the schema's fields added as references under th and the table name.
            // ExprException propagates for text the context rejects.
            ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
            ctxt.addFieldReferences(th, tableSchema.getSchema(), tableName);
            CExpr expr = ctxt.parse(LocatedString.wrap(exprString));
            return transformExpr(expr).getStringRep();
        }

        public String rewriteAgg() throws ExprException {
            ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
            AggregateContext aggCtxt = new AggregateContext(ctxt);
            aggCtxt.addFieldReferences(th, tableSchema.getSchema(), tableName);
            // Every schema field is marked constant in the aggregate context before parsing, each
            // through a TupleFieldRef on the same handle th.
            for (Schema.Field field : tableSchema.getSchema().getFields()) {
                CType type = CUtil.toCType(field);
                aggCtxt.markVariableConstant(new TupleFieldRef(type, th, field.getName()));
            }
            AggregateExpr aggExpr = aggCtxt.parseAggregate(LocatedString.wrap(exprString));
            return transformExpr(aggExpr).getStringRep();
        }

        /**
         * Same walk as ReuseableRewriteCaseIns.transformExpr. The two classes differ in behaviour
         * only in the handle check inside shouldLowerExpr.
         */
        private AggregateExpr transformExpr(AggregateExpr expr) throws ExprException {
            AggregateExpr ret = expr;
            Rewrite rewrite = shouldLowerAllArguments(expr);
            switch (rewrite) {
                case YES:
                    if (expr instanceof StringFunctions.RegexMatch) {
                        ret = new StringFunctions.RegexMatchIgnoreCase(expr.getLocation(),
                                transformExpr(expr.getChild(0)), transformExpr(expr.getChild(1)));
                    } else {
                        List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        for (AggregateExpr child : expr.getChildren()) {
                            switch (child.getType().getDataType()) {
                                case STRING:
                                    child = new com.melnodor.sb.expr.op.StringFunctions.Lower(child.getLocation(),
                                            transformExpr(child));
                                    break;
                                case LIST:
                                    ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
                                    child = CAnyListOp.LOWER_LIST.instantiate(
                                            child.getLocation(), ctxt,
                                            new AggregateExpr[] { transformExpr(child) });
                                    break;
                                default:
                                    break;
                            }
                            children.add(child);
                        }
                        ret = expr.copyWithDifferentChildren(children);
                    }
                    break;
                case NO:
                case MAYBE:
                    if (expr.getChildCount() > 0) {
                        List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        boolean somethingRewritten = false;
                        for (AggregateExpr child : expr.getChildren()) {
                            AggregateExpr transformExpr = transformExpr(child);
                            somethingRewritten |= transformExpr != child;
                            children.add(transformExpr);
                        }
                        if (somethingRewritten) {
                            ret = expr.copyWithDifferentChildren(children);
                        }
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }

        /**
         * Gives MAYBE without looking at the children unless the node is a comparison, a regex
         * match, or a whitelisted argument-lowering function.
         */
        private Rewrite shouldLowerAllArguments(AggregateExpr expr) {
            Rewrite rewrite = Rewrite.MAYBE;
            boolean considerForLower;
            if (expr instanceof CRelExpr || expr instanceof StringFunctions.RegexMatch) {
                considerForLower = true;
            } else if (expr instanceof AbstractAggregateExprs.CFunction) {
                AbstractAggregateExprs.CFunction function = (AbstractAggregateExprs.CFunction) expr;
                considerForLower = WHITE_LIST_FUNCTION_ARGS.contains(function.getFunctionName());
            } else {
                considerForLower = false;
            }
            if ( considerForLower ) {
                for ( AggregateExpr child : expr.getChildren() ) {
                    rewrite = rewrite.combine(shouldLowerExpr(child));
                }
            }
            return rewrite;
        }

        private Rewrite shouldLowerExpr(AggregateExpr child) {
            child = child.getUnwrappedVersion();
            if (child instanceof TupleFieldRef) {
                TupleFieldRef tupleRef = (TupleFieldRef) child;
                // Requires both that the reference goes through this instance's handle and that
                // its name is listed. A listed name reached through another tuple yields MAYBE.
                if (tupleRef.getTupleHandle().equals(th) && caseInsensitiveFields.contains(tupleRef.getFieldName())) {
                    return Rewrite.YES;
                } else {
                    return Rewrite.MAYBE;
                }
            } else if ( child instanceof AbstractAggregateExprs.CFunction ) {
                final AbstractAggregateExprs.CFunction func = (AbstractAggregateExprs.CFunction) child;
                final String functionName = func.getFunctionName();
                // A CFunction not in this set falls through to the final NO, which vetoes lowering
                // for the enclosing comparison.
                if (WHITE_LIST_FUNCTION_RETURN.contains(functionName)) {
                    Rewrite rewrite;
                    rewrite = Rewrite.MAYBE;
                    for (AggregateExpr arg : child.getChildren()) {
                        if (shouldLowerExpr(arg) == Rewrite.YES) {
                            rewrite = Rewrite.YES;
                            break;
                        }
                    }
                    return rewrite;
                }
            } else {
                // numeric or other, so no point trying to transform
                if ( !child.getType().equals(CType.STRING)) {
                    return Rewrite.MAYBE;
                }
                // Constants and coerced expressions give MAYBE, so they neither trigger nor block
                // lowering.
                if ( child instanceof CValue || child instanceof AbstractAggregateExprs.CCoercedExpr ) {
                    // can't preprocess a constant
                    // can't preprocess a coerced expr, usually from a numeric
                    return Rewrite.MAYBE;
                }
            }
            return Rewrite.NO;
        }
    }

    /**
     * Set overload of rewritePredicate that uses the set as is; unlike the List overload, it
     * carries no resolver annotation.
     */
    public static String rewritePredicate(String exprString, Set<String> caseInsensitiveFields, Tuple tableSchema,
            String tableName) throws ExprException {

        return new RewriteCaseIns(exprString, caseInsensitiveFields, tableSchema, tableName).rewrite();
    }

    /**
     * Aggregate variants go through rewriteAgg, which marks every schema field constant before
     * parsing. This List form copies the names into a HashSet.
     */
    public static String rewriteAggPredicate(String exprString, List<String> caseInsensitiveFields, Tuple tableSchema,
            String tableName) throws ExprException {

        return new RewriteCaseIns(exprString, caseInsensitiveFields, tableSchema, tableName).rewriteAgg();
    }

    /**
     * Set form of the aggregate rewrite; the set is used without copying.
     */
    public static String rewriteAggPredicate(String exprString, Set<String> caseInsensitiveFields, Tuple tableSchema,
            String tableName) throws ExprException {

        return new RewriteCaseIns(exprString, caseInsensitiveFields, tableSchema, tableName).rewriteAgg();
    }

    /**
     * Reduces each complete type to its DataType for the array comparison.
     */
    private static boolean checkTypes(DataType[] expected, CompleteDataType... args) {
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getDataType();
        }
        return checkTypes(expected, types);
    }

    private static boolean checkTypes(final DataType[] expected, final TypedExpr[] args) {
        final DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        return checkTypes(expected, types);
    }

    /**
     * Requires equal length and an identical DataType at every position. Four types where position
     * 1 is TUPLE fail at index 1.
     */
    private static boolean checkTypes(final DataType[] expected, final DataType[] types) {
        if (types.length != expected.length)
            return false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] != expected[i])
                return false;
        }
        return true;
    }

}
