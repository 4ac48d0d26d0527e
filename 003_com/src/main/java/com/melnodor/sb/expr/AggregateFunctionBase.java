/*
 * Generates code for an aggregate function whose running state lives in fields of a shared
 * generated data class. Subclasses register state with addCState or addState and nested aggregates
 * with addMember before binding. setupInnerDataClass or setInnerDataClass then binds this
 * expression, its members and its children to one data class, and gives each CState its field
 * index. The final init, incr, decr and merge methods walk members and children in a fixed order
 * and then call the subclass hooks initImpl, incrImpl, decrImpl and mergeImpl. The should*Members
 * methods decide whether members take part in each step.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Super class for aggregate functions.
 */
public abstract class AggregateFunctionBase extends AbstractAggregateExprs.AggregateFunction {

    /**
     * Extra field declarations collected by addState; setupInnerDataClass copies them into the
     * data class only after states, members and children have registered their own fields.
     */
    private final List<CG.FieldDecl> stateDecls = new ArrayList<CG.FieldDecl>();

    /**
     * States registered by addCState; each gets its field index only during the first binding, so
     * states must be added before setupInnerDataClass or setInnerDataClass runs.
     */
    private final List<CState> cStates = new ArrayList<CState>();

    /**
     * Nested aggregates from addMember; they are bound with keys ending in "_memberN" and are
     * visited before the children in init and incr.
     */
    private List<AggregateExpr> members = new ArrayList<AggregateExpr>(2);

    private final boolean canUnderflow;

    /**
     * Null until the first binding call; a non-null value both marks this expression as bound and
     * supplies the data class that CState reads and writes through.
     */
    private DataClassWrapperGen dataClass;


    @Override
    public final boolean canUnderflow() {
        return canUnderflow;
    }
    
    /**
     * Simplifies {@link AggregateExpr}.
     * <p>Our logic depends on groups of exprs and their members sharing the same dataClass
     */
    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // Once bound, this instance is returned unchanged, so the CState indices recorded on it
        // stay in use instead of going to a simplified copy that lacks them.
        if (dataClass != null) {
            return this; // already simplified
        } else {
            return super.simplifyImpl();
        }
    }

    /**
     * Only non-simple expressions are numbered, so for [simple, complex, complex] the keys are "0"
     * and "1" and the simple one gets no data-class setup.
     */
    public static void setupInnerDataClass(List<? extends AggregateExpr> list, DataClassWrapperGen dataClass) {
        int k = 0;
        for (AggregateExpr e : list) {
            if (!e.isSimpleExpr()) {
                e.setupInnerDataClass(dataClass, "" + k++);
            }
        }
    }

    /**
     * Same numbering as the List overload, applied to an array.
     */
    public static void setupInnerDataClass(AggregateExpr[] arr, DataClassWrapperGen dataClass) {
        int k = 0;
        for (AggregateExpr e : arr) {
            if (!e.isSimpleExpr()) {
                e.setupInnerDataClass(dataClass, "" + k++);
            }
        }
    }

    /** Prepare hash for memoization */
    public int prepareHash(String keyRoot, String leafRep) {
        // Joins the two parts with an underscore before hashing, so keyRoot "a" and leafRep "b"
        // hash the string "a_b".
        return (keyRoot + "_" + leafRep).hashCode();
    }

    /**
     * Array counterpart that calls setInnerDataClass on each non-simple expression with keys "0",
     * "1" and so on.
     */
    public static void setInnerDataClass(AggregateExpr[] arr, DataClassWrapperGen dataClass) {
        int k = 0;
        for (AggregateExpr e : arr) {
            if (!e.isSimpleExpr()) {
                e.setInnerDataClass(dataClass, "" + k++);
            }
        }
    }

    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        // Only the first call binds anything; later calls just assert that the data class has the
        // same runtime class.
        if (this.dataClass == null) {
            this.dataClass = dataClass;
            for (CState state : cStates) {
                // Keeps the index reported by pretendToAddField; unlike setupInnerDataClass, this
                // path adds no managed fields, no class comment and no state declarations.
                state.dataClassIndex = dataClass.pretendToAddField(state.getType());
            }
            int i = 0;
            for (AggregateExpr aggExpr : members) {
                // Keys extend the caller's key, so with key "0" the members become "0_member0",
                // "0_member1" and the children below "0_child0" and so on.
                aggExpr.setInnerDataClass(dataClass, new StringBuilder(key).append("_member").append(i++).toString());
            }
            i = 0;
            for (AggregateExpr child : getChildren()) {
                child.setInnerDataClass(dataClass, new StringBuilder(key).append("_child").append(i++).toString());
            }
        } else {
            assert (this.dataClass.getClass().equals(dataClass.getClass())) :
                    "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        if (this.dataClass == null) {
            this.dataClass = dataClass;
            dataClass.getClassDecl().addComment("expr: " + getStringRep());
            for (CState state : cStates) {
                // Each state becomes a managed field and keeps the returned index, which
                // CState.assign and CState.ref later use.
                state.dataClassIndex = dataClass.addManagedField(state.getType(), state.comment);
            }
            int i = 0;
            for (AggregateExpr aggExpr : members) {
                aggExpr.setupInnerDataClass(dataClass, new StringBuilder(key).append("_member").append(i++).toString());
            }
            i = 0;
            for (AggregateExpr child : getChildren()) {
                child.setupInnerDataClass(dataClass, new StringBuilder(key).append("_child").append(i++).toString());
            }
            // State declarations go in last, after members and children have added their fields.
            dataClass.addFields(getStateDecls());
        } else {
            assert (this.dataClass.getClass().equals(dataClass.getClass())) :
                    "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    /**
     * canUnderflow is fixed here and returned unchanged by canUnderflow().
     */
    public AggregateFunctionBase(String functionName, Location loc, CType type, boolean canUnderflow, AggregateExpr... children) {
        super(functionName, loc, type, children);
        this.canUnderflow = canUnderflow;
    }

    public void addMember(AggregateExpr aggregate) {
        members.add(aggregate);
    }

    public CG.FieldDecl[] getStateDecls() {
        // Returns a fresh array on each call, so changing it leaves the registered list as it is.
        return stateDecls.toArray(new CG.FieldDecl[stateDecls.size()]);
    }

    public void addState(CG.FieldDecl field) {
        stateDecls.add(field);
    }

    public CState addCState(CType type, String comment) {
        CState state = new CState(type, comment);
        cStates.add(state);
        return state;
    }

    @Override
    public final void init(GenerationContext block) {
        // Order is children first, then members unless shouldInitMembers returns false, then the
        // subclass's own initImpl.
        for (AggregateExpr child : getChildren()) {
            child.init(block);
        }
        if (shouldInitMembers()) {
            initMembers(block);
        }
        initImpl(block);
    }

    protected final void incrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.incr(genCtxt);
        }
    }

    protected final void decrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.decr(genCtxt);
        }
    }

    protected final void mergeMembers(GenerationContext genCtxt, StateRetriever retriever) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.merge(genCtxt, retriever);
        }
    }

    protected final void initMembers(GenerationContext block) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.init(block);
        }
    }

    
    /**
     * Default emits nothing.
     */
    @Override
    public void release(GenerationContext block) {
        // by default don't release
    }

    @Override
    public final void incr(GenerationContext genCtxt) {
        // Passes this expression to the context's incrOnce instead of incrementing directly; the
        // actual steps are in incrOnce below.
        genCtxt.incrOnce(this);
    }

    @Override
    public final void incrOnce(GenerationContext genCtxt) {
        // Members are incremented by default because shouldIncrMembers returns true; children
        // follow, then incrImpl.
        if (shouldIncrMembers()) {
            incrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.incr(genCtxt);
        }
        incrImpl(genCtxt);
    }

    @Override
    public final void decr(GenerationContext genCtxt) {
        // Members are skipped by default because shouldDecrMembers returns false; decrImpl throws
        // unless overridden, so decr fails for a function that does not implement removal.
        if (shouldDecrMembers()) {
            decrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.decr(genCtxt);
        }
        decrImpl(genCtxt);
    }

    /**
     * Overload that takes a raw code expression; like the CValue overload, it throws until a
     * subclass overrides it.
     */
    protected void mergeImpl(GenerationContext genCtxt, CG.Expr state) {
        throw new UnsupportedOperationException(Msg.format("merge not supported for {0}", getClass()));
    }

    @Override
    public final void merge(GenerationContext genCtxt, StateRetriever retriever) {
        if (shouldMergeMembers()) {
            mergeMembers(genCtxt, retriever);
        }
        for (AggregateExpr child : getChildren()) {
            child.merge(genCtxt, retriever);
        }
        // The retriever supplies either the unmanaged state or the managed state at
        // getStateIndex(); the static type of that result decides which mergeImpl overload is
        // called.
        if (usesUnmanagedState()) {
            mergeImpl(genCtxt, retriever.getUnmanagedState());
        } else {
            mergeImpl(genCtxt, retriever.getState(getStateIndex()));
        }
    }

    /**
     * Default hook values: members take part in init and incr, but not in decr or merge.
     */
    protected boolean shouldIncrMembers() {
        return true;
    }

    protected boolean shouldDecrMembers() {
        return false;
    }

    protected boolean shouldMergeMembers() {
        return false;
    }

    protected boolean shouldInitMembers() {
        return true;
    }

    protected abstract void initImpl(GenerationContext genCtxt);

    protected abstract void incrImpl(GenerationContext genCtxt);

    protected void decrImpl(GenerationContext genCtxt) {
        throw new UnsupportedOperationException(Msg.format("Decr not supported for {0}", getClass()));
    }

    protected void mergeImpl(GenerationContext genCtxt, CValue mergeState) {
        throw new UnsupportedOperationException(Msg.format("merge not supported for {0}", getClass()));
    }

    @Override
    protected abstract CValue calculateImpl(GenerationContext genCtxt);

    /**
     * Delegates to the lvalue's assignFrom, which emits the assignment into block.
     */
    protected final void assignState(GenerationContext block, CLValue state, CValue value) {
        state.assignFrom(block, value);
    }

    /**
     * Expression state implementation
     */
    public class CState {

        /**
         * Field index in the bound data class; it stays 0 until setupInnerDataClass or
         * setInnerDataClass assigns it.
         */
        private int dataClassIndex;

        private final CType type;

        private final String comment;

        private CState(CType type, String comment) {
            this.type = type;
            this.comment = comment;
        }

        public void assign(GenerationContext block, CG.Expr obj, CValue value) {
            // As an inner class, CState uses the enclosing expression's dataClass, so assign and
            // ref need that expression to be bound first.
            dataClass.assignValue(block, dataClassIndex, obj, value);
        }

        public CType getType() {
            return type;
        }

        public CLValue ref(CG.Expr obj) {
            return dataClass.getValue(obj, dataClassIndex);
        }

        public int getDataClassIndex() {
            return dataClassIndex;
        }
    }
}
