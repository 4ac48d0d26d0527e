/*
 * Counts the distinct values of its single argument over a window. The values seen are kept in a
 * HashSet and a running int counter, both per-window fields of generated code. The methods emit
 * code rather than compute: initImpl clears both fields, incrImpl and decrImpl add or remove one
 * value and adjust the counter, the merges union the sets, and calculateImpl reads the counter.
 * For serialization, the set is copied into a list-typed state slot and later rebuilt from it,
 * with the counter set to the rebuilt size. Null arguments count as one value.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.HashSet;
import java.util.List;

@Deprecated
public class CountDistinctDynAgg extends AggregateFunctionBase {
    public static final String NAME = "_count_distinct";

    /**
     * instantiate wraps only the first argument, so any further arguments are dropped.
     */
    public static final COp COUNT_DISTINCT_OPS = new COp() {

        @Override
        protected String getFunctionName() {
            return CountDistinctDynAgg.NAME;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new CountDistinctDynAgg(loc, args[0]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            return args.length == 0 ? 0L : Long.MAX_VALUE;
        }
    };

    /** the counter; also the aggregation result */
    private CG.FieldDecl counter = new CG.FieldDecl(CG.Type.INT, null, 1);

    /** stores the values seen so far in the window **/
    private CG.FieldDecl seen;

    /** copy of the state (this is used for serialization) **/
    private AggregateFunctionBase.CState serialisable;

    /**
     * @param loc
     * @param args the expression whose distinct values are counted
     */
    public CountDistinctDynAgg(Location loc, AggregateExpr args) {
        // The counter and the set are registered as state fields. A list of the argument's type is
        // registered as the serialisable slot used by copyState and unCopyState.
        super(NAME, loc, CType.INT, true, args);
        addState(this.counter);
        this.seen = new CG.FieldDecl(HashSet.class, null, 1, new CG.New(HashSet.class));
        addState(this.seen);
        serialisable = addCState(CListType.forType(args.getType()), "_count_distinct - serialisable state");
    }

    @Override
    protected void initImpl(GenerationContext genCtxt) {
        // Clearing in place keeps the same HashSet object instead of allocating one per window.
        genCtxt.add(this.counter.assign(genCtxt.getWindowObj(), CG.literal(0)));
        genCtxt.add(this.seen.ref(genCtxt.getWindowObj()).call("clear"));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt) {
        CG.Expr seen = this.seen.ref(genCtxt.getWindowObj());
        CG.Expr counter = this.counter.ref(genCtxt.getWindowObj());
        // arg must be put in a temporary variable because we call methods on it immediately
        CVarDecl arg = new CVarDecl(this.getOnlyChild().getType(), CG.unique("arg"), genCtxt, this.getOnlyChild().calculate(genCtxt));
        // Example: inputs a, a, null, b. The second add of a returns false and leaves the counter
        // at 1. The null adds one null element, and b brings the counter to 3.
        genCtxt = genCtxt.startIf(CG.Op.NOT(arg.nullExpr()));
        {
            // The statement "if (seen.add(arg))" combines the membership test and the insert; the counter is
            // incremented only if the element wasn't there yet.
            genCtxt = genCtxt.startIf(seen.call("add", arg.toExternalExpression(genCtxt)));
            {
                genCtxt.add(new CG.Op.PreIncr(counter));
            }
            genCtxt = genCtxt.endIf(); // seen.add(arg)
            genCtxt = genCtxt.addElse();
            // null values are tracked as a single null element in the set
            genCtxt = genCtxt.startIf(seen.call("add", CG.Null));
            {
                genCtxt.add(new CG.Op.PreIncr(counter));
            }
            genCtxt = genCtxt.endIf(); // seen.add(null)
        }
        genCtxt = genCtxt.endIf(); // arg != null
    }

    @Override
    protected void decrImpl(GenerationContext genCtxt) {
        CG.Expr seen = this.seen.ref(genCtxt.getWindowObj());
        CG.Expr counter = this.counter.ref(genCtxt.getWindowObj());
        // arg must be put in a temporary variable because we call methods on it immediately
        CVarDecl arg = new CVarDecl(this.getOnlyChild().getType(), CG.unique("arg"), genCtxt, this.getOnlyChild().calculate(genCtxt));
        // Mirrors incrImpl: a null argument removes the single null element. In either branch, a
        // value missing from the set throws UnderflowException instead of decrementing.
        genCtxt = genCtxt.startIf(CG.Op.NOT(arg.nullExpr()));
        {
            // The counter is decremented only if the element was in the set; otherwise an underflow is thrown.
            genCtxt = genCtxt.startIf(seen.call("remove", arg.toExternalExpression(genCtxt)));
            genCtxt.add(new CG.Op.PreDecr(counter));
            genCtxt = genCtxt.addElse();
            genCtxt.add(new CG.Throw(UnderflowException.class, CG.Null, CG.literal("underflow in _count_distinct")));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.addElse();
            genCtxt = genCtxt.startIf(seen.call("remove", CG.Null));
                genCtxt.add(new CG.Op.PreDecr(counter));
            genCtxt = genCtxt.addElse();
                genCtxt.add(new CG.Throw(UnderflowException.class, CG.Null, CG.literal("underflow in _count_distinct")));
            genCtxt = genCtxt.endIf();
        }

        genCtxt = genCtxt.endIf();
     }

    @Override
    public final boolean usesUnmanagedState() {
        return true;
    }

    @Override
    public void copyState(GenerationContext genCtxt, CG.Expr obj, StateRetriever retriever) {

        // The set is copied to an Object array, which is assigned into obj's serialisable list
        // slot.
        CG.VarDecl array = new CG.VarDecl(CG.Type.OBJECT_ARRAY, CG.unique("arrayState"), this.seen.ref(obj).call("toArray"));
        genCtxt.add(array);
        retriever.getState(obj, serialisable.getDataClassIndex()).assignFrom(genCtxt, serialisable.getType(), array);
    }

    @Override
    public void unCopyState(GenerationContext genCtxt, CG.Expr obj, StateRetriever retriever) {
        CLValue list = retriever.getState(obj, serialisable.getDataClassIndex());

        CType childType = this.getOnlyChild().getType();
        // map timestamp type to the type of TIMESTAMP's Java value class.
        // Any other type we convert to its external Java representation
        CG.Type arrayType;
        // TIMESTAMP elements are rebuilt with TIMESTAMP's value class. Other types use their
        // external Java type.
        if (CType.TIMESTAMP.equals(childType)) {
            arrayType = CG.Type.forClass(childType.getValueClass()).array();
        } else {
            arrayType = childType.getExternalExpressionType().array();
        }
        CG.VarDecl stateList;
        try {
            // Resolving the array class can throw ClassNotFoundException; it is rethrown unchecked
            // because generation cannot go on without the type.
            stateList = new CG.VarDecl(arrayType, CG.unique("arrayState"), list.toExternalListElement(genCtxt,
                    EvalException.class, arrayType.toClass()));
        } catch (ClassNotFoundException e) {
            throw new StreamBaseRuntimeException("Error generating uncopy ", e);
        }
        genCtxt.add(stateList);
        // With a null list, the existing set and counter are left as they are.
        genCtxt = genCtxt.startIf(stateList.isNotNull());
        // The set is presized to the array length. The counter is then read from the set's size,
        // so duplicate array entries count once.
        genCtxt.add(this.seen.ref(obj).assign(new CG.New(HashSet.class, new CG.Expr[] { stateList.field("length") })));
        CG.For forExpr = CG.For.fromArray(genCtxt, stateList);
        forExpr.add(this.seen.ref(obj).call("add", forExpr.getElement()));
        genCtxt.add(forExpr);
        genCtxt.add(this.counter.ref(obj).assign(this.seen.ref(obj).call("size")));
        genCtxt = genCtxt.endIf(); // stateList != null
    }

    @Override
    protected void mergeImpl(GenerationContext genCtxt, CG.Expr state2) {
        CG.Expr obj = genCtxt.getWindowObj();
        // The counter is recomputed from the union's size rather than summed, because values
        // present in both windows count once. For example, {a, b} merged with {b, c} gives 3, not
        // 4.
        genCtxt.add(this.seen.ref(obj).call("addAll", this.seen.ref(state2)));
        genCtxt.add(this.counter.ref(obj).assign(this.seen.ref(obj).call("size")));
    }

    @Override
    public void mergeUnmagedState(GenerationContext genCtxt, CG.Expr source) {
        // Same union-and-recount as mergeImpl, with the source object supplied by the caller.
        CG.Expr target = genCtxt.getWindowObj();
        genCtxt.add(this.seen.ref(target).call("addAll", this.seen.ref(source)));
        genCtxt.add(this.counter.ref(target).assign(this.seen.ref(target).call("size")));
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        return CValue.simple(CType.INT, this.counter.ref(genCtxt.getWindowObj()));
    }

    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setupInnerDataClass(dataClass, key);
        // Registers this instance under a hash of the key and its string form, which
        // setInnerDataClass recomputes for the lookup.
        int hash = prepareHash(key, this.getStringRepImpl());
        dataClass.putRef(hash, this);
    }

    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setInnerDataClass(dataClass, key);
        // Adopting the registered instance's field declarations makes this aggregate's generated
        // code use the same counter and set fields.
        CountDistinctDynAgg ins = dataClass.getIns(prepareHash(key, this.getStringRepImpl()), this);
        this.counter = ins.counter;
        this.seen = ins.seen;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used, matching the single-argument constructor.
        return new CountDistinctDynAgg(this.getLocation(), children.get(0));
    }
}
