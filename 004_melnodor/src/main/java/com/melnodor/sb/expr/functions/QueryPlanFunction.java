/*
 * Plans equality-index lookups for a predicate. The predicate text is parsed against a schema and
 * split into disjunctive normal form, and for each term the candidate indexes are tried in order
 * until one yields an equality split. plan produces Plan objects, and findEqualityIndexes turns
 * them into tuples holding the index fields, the text of the compared expressions and the
 * remaining predicate. CQueryPlanOp exposes this as the expression function NAME, and
 * CQueryPlanExpr generates code that calls findEqualityIndexes with the expression string, a tuple
 * used only for its schema, and the index list.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class QueryPlanFunction {

    /**
     * Function name under which CQueryPlanOp is registered and which CQueryPlanExpr reports.
     */
    public static final String NAME = "_find_equality_indexes";

    /**
     * Field positions 0, 1 and 2 are written by index in findEqualityIndexes, so any reordering of
     * these fields must be matched there.
     */
    private static final Schema RESULT_SCHEMA = new Schema (null, new Schema.Field[] {
            new Schema.Field ("index", CompleteDataType.forList(CompleteDataType.forString())),
            new Schema.Field ("compare", CompleteDataType.forList(CompleteDataType.forString())),
            new Schema.Field ("remaining", CompleteDataType.forString())});
    public static final CompleteDataType RESULT_TYPE =
        CompleteDataType.forList(CompleteDataType.forTuple(RESULT_SCHEMA));
    /**
     * Each inner list names the fields of one candidate index. score requires this exact type for
     * the third argument.
     */
    public static final CompleteDataType INDEX_TYPE =
        CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forString()));

    /**
     * Result for one DNF term. In the fallback plan, index and exprs are null and extraExpr is the
     * whole parsed expression.
     */
    public static class Plan {
        public final List<String> index;
        public final List<? extends AggregateExpr> exprs;
        public final AggregateExpr extraExpr;

        public Plan (List<String> index, List<? extends AggregateExpr> exprs, AggregateExpr extra) {
            this.index = index;
            this.exprs = exprs;
            this.extraExpr = extra;
        }
    }

    public static class CQueryPlanOp extends CFunctionOp {
        public CQueryPlanOp() {
            super(NAME);
        }

        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {
            assert args.length == 3;
            return new CQueryPlanExpr(loc, args[0], args[1], args[2]);
        }

        /**
         * Score 0 accepts and Long.MAX_VALUE rejects. The third argument must equal INDEX_TYPE
         * exactly, so a list of lists of int is turned away.
         */
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 3) return Long.MAX_VALUE;
            if (args[0].getType().getDataType() != DataType.STRING) return Long.MAX_VALUE;
            if (args[1].getType().getDataType() != DataType.TUPLE) return Long.MAX_VALUE;
            if (!args[2].getType().createCompleteDataType().equals(INDEX_TYPE)) return Long.MAX_VALUE;
            return 0;
        }
    }

    public static class CQueryPlanExpr extends AbstractAggregateExprs.InstanceNamedCFunction {

        protected CQueryPlanExpr(LocatedItem loc, AggregateExpr expr, AggregateExpr type, AggregateExpr indexes) {
            super(NAME, loc.getLocation(), CUtil.toCType(RESULT_TYPE), expr, type, indexes);
        }

        /**
         * Only the type tuple is evaluated here. Children 0 and 2 are handed unevaluated to a
         * generated call of the three-argument findEqualityIndexes, and that call's result becomes
         * this expression's value.
         */
        public CValue calculateImpl(GenerationContext genCtxt) {
            final AggregateExpr[] args = new AggregateExpr[3];
            args[0] = getChild(0);

            final CValue typeTuple = getChild(1).calculate (genCtxt);
            // The schema comes from the compile-time type of child 1, so the substituted tuple of
            // nulls has the same shape.
            final Schema s = typeTuple.getType().createCompleteDataType().getSchema();

            final CVarDecl runtimeTypeTuple = new CVarDecl (
                    typeTuple.getType(),
                    JaninoUtil.makeUniqueVariable("typeTuple"),
                    genCtxt, typeTuple);

            // A null tuple would make findEqualityIndexes throw EvalException, and only the
            // tuple's schema is read. A tuple of nulls with the same schema is therefore
            // substituted.
            genCtxt = genCtxt.startIf(runtimeTypeTuple.nullExpr());
            runtimeTypeTuple.assignFrom(genCtxt, CTupleExpr.tupleOfNulls(getLocation(), s, genCtxt));
            genCtxt = genCtxt.endIf();

            args[1] = runtimeTypeTuple;

            args[2] = getChild(2);

            try {
                final CompleteDataType[] dts = {
                        CompleteDataType.forString(),
                        getChild(1).getType().createCompleteDataType(),
                        getChild(2).getType().createCompleteDataType()
                    };
                final CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
                        QueryPlanFunction.class, "findEqualityIndexes", dts, RESULT_TYPE, false);
                final AggregateExpr expr = callJavaVersion.instantiate (getLocation(), new ExprContext(new TypecheckEnv()), args);
                return expr.calculate(genCtxt);
            } catch (ExprException e) {
                throw new RuntimeException(e);
            }
        }

        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new CQueryPlanExpr(getLocation(), children.get(0), children.get(1), children.get(2));
        }
    }

    public static List<Plan> plan (String input, Schema inputSchema, List<List<String>> indexes)
            throws ExprException, EvalException, TypecheckException, StreamBaseException {
        return plan (input, inputSchema, indexes, Integer.MAX_VALUE);
    }

    /**
     * Returns one Plan per DNF term, in term order. As soon as any term matches no index, it
     * returns a single fallback plan instead. An empty term list gives an empty result.
     */
    public static List<Plan> plan (String input, Schema inputSchema, List<List<String>> indexes, int limit)
            throws ExprException, EvalException, TypecheckException, StreamBaseException {

        // Field references in the input text resolve through this handle to inputSchema, and the
        // same handle is given to splitEquality.
        TupleHandle th = new TupleHandle ("QueryPlanList");
        ExprContext ctxt = new ExprContext (TypecheckEnv.createTestTypecheckEnv());
        ctxt.addFieldReferences (th, inputSchema, "provided schema");
        AggregateExpr expr = ctxt.parse (input);
        // The expression is converted to disjunctive normal form, with BREAK_CONTAINS and limit
        // passed through. Each resulting term is planned on its own.
        List<AggregateExpr> dnf = PredicateInspector.disjunctiveNormalForm (expr, EnumSet.of (PredicateInspector.DNFOptions.BREAK_CONTAINS), limit);
        List<Plan> plans = new ArrayList<> ();
        for (AggregateExpr term : dnf) {
            PredicateInspector inspector = new PredicateInspector ((CExpr)term);
            Plan p = null;
            // i is the index number given to makeIndex and grows only on failure, so it equals the
            // candidate's position in indexes.
            int i = 0;
            for (List<String> index : indexes) {
                try {
                    List<LocatedString> lindex = LocUtil.mapWrap (index, Location.NOWHERE);
                    // Each candidate is built as a HASH index over inputSchema from its field
                    // names, without source locations.
                    TableIndex ind = TableSchema.makeIndex (inputSchema, lindex,
                            IndexType.HASH, i, true, ctxt);
                    PredicateInspector.EqSplit split =
                        inspector.splitEquality (ind, th, ind.getKeySchema().getFieldNames());
                    p = new Plan (index, Arrays.asList (split.getFieldValues ()),
                            split.getRemainingPredicate ());
                    // The first candidate that splits wins. For indexes [[x],[y]], [y] is tried
                    // only if [x] throws PlanFailedException.
                    break;
                } catch (QueryPlanner.PlanFailedException e) {
                    i++;
                }
            }
            // A single term with no usable index discards the plans made so far. With an empty
            // indexes list, every term lands here.
            if (p == null) return Arrays.asList(new Plan (null, null, expr));
            plans.add (p);
        }
        return plans;
    }

    /**
     * This returns null to reject argument types other than string, tuple and list of lists of
     * strings. The limit is not checked: only an int matches the method's int parameter.
     */
    public static CompleteDataType findEqualityIndexesResolver (CompleteDataType inputDT, CompleteDataType tupleDT, CompleteDataType indexes, CompleteDataType limit) {
        if (inputDT.getDataType() != DataType.STRING) return null;
        if (tupleDT.getDataType() != DataType.TUPLE) return null;
        // The index list must be a list of lists of strings, checked one nesting level at a time.
        if (indexes.getDataType() != DataType.LIST
                || indexes.getElementType().getDataType() != DataType.LIST
                || indexes.getElementType().getElementType().getDataType() != DataType.STRING)
            return null;
        return RESULT_TYPE;
    }

    public static List<Tuple> findEqualityIndexes (String input, Tuple inputSchema, List<List<String>> indexes)
    throws ExprException, NullValueException, TupleException, EvalException, TypecheckException, StreamBaseException {
        // Without a limit, Integer.MAX_VALUE is passed, as in the three-argument plan.
        return findEqualityIndexes (input, inputSchema, indexes, Integer.MAX_VALUE);
    }
    
    /**
     * The annotation names the resolver above, which gives the result type RESULT_TYPE for
     * accepted arguments.
     */
    @CustomFunctionResolver("findEqualityIndexesResolver")
    public static List<Tuple> findEqualityIndexes (String input, Tuple inputSchema, List<List<String>> indexes, int limit)
        throws ExprException, NullValueException, TupleException, EvalException, TypecheckException, StreamBaseException {
        List<Tuple> ret = new ArrayList<> ();
        // Only the tuple's schema is used; its field values are never read.
        if (inputSchema == null) throw new EvalException ("The tuple to give the schema may not be null");
        List<Plan> plans = plan (input, inputSchema.getSchema(), indexes, limit);
        for (Plan p : plans) {
            Tuple t = RESULT_SCHEMA.createTuple ();
            t.setList (0, p.index);

            // For the fallback plan, exprs is null and the compare field is left unset. Otherwise
            // each expression is stored as its string representation, in the order returned by
            // split.getFieldValues().
            if (p.exprs != null) {
                List<String> exprs = new ArrayList<> ();
                for (AggregateExpr ex : p.exprs)
                    exprs.add (ex.getStringRep ());
                t.setList(1, exprs);
            }

            if (p.extraExpr != null) t.setString(2, p.extraExpr.getStringRep());

            ret.add (t);
        }
        return ret;
    }
}
