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
 * Base class for aggregate functions
 */
public abstract class AggregateFunctionBase extends AbstractAggregateExprs.AggregateFunction {
	private final boolean canUnderflow;

	private final List<CG.FieldDecl> stateDecls = new ArrayList<CG.FieldDecl>();
	private final List<CState> cStates = new ArrayList<CState>();
	/**
	 * Aggregates this function depends on. They are set up, initialised and incremented along with
	 * its children.
	 */
	private List<AggregateExpr> members = new ArrayList<AggregateExpr>(2);

	/**
	 * Null until the first setup call binds it. It is never rebound after that.
	 */
	private DataClassWrapperGen dataClass;

	/**
	 * A Handle to a piece of code-genned state
	 */
	public class CState {
		private final CType type;
		private final String comment;
		private int dataClassIndex;

		/*
		 * Use {AggregateFunctionBase#addCState} to instantiate
		 */
		private CState(final CType type, final String comment) {
			this.type = type;
			this.comment = comment;
		}

		/**
		 * To be called on the data class itself
		 * TODO: generalize to unmanaged state?
		 */
		public void assign(final GenerationContext block,
				           final CG.Expr obj,
				           final CValue value) {
			dataClass.assignValue(block, this.dataClassIndex, obj, value);
		}

		public CType getType() {
			return type;
		}

		public CLValue ref(final CG.Expr obj) {
			return dataClass.getValue(obj, this.dataClassIndex);
		}

		public int getDataClassIndex() {
			return dataClassIndex;
		}
	}

	@Override
    public final boolean canUnderflow() {
		return canUnderflow;
	}

    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
    	// Once bound to a data class, the expression is no longer simplified, because its state
    	// slots are tied to this instance.
    	if (dataClass != null) {
    		return this;
    	} else {
    		return super.simplifyImpl();
    	}
    }


	public static void setupInnerDataClass(final List<? extends AggregateExpr> aggregates,
			final DataClassWrapperGen dataClass) {
		// The counter advances only for non-simple expressions, so [simple, agg, agg] gets the
		// keys "0" and "1".
		int i = 0;
		for(AggregateExpr expr: aggregates) {
			if(!expr.isSimpleExpr()) {
				expr.setupInnerDataClass(dataClass, ""+i++);
			}
		}
	}


	public static void setupInnerDataClass(final AggregateExpr [] aggregates,
			final DataClassWrapperGen dataClass) {
		int i = 0;
		for(AggregateExpr expr: aggregates) {
			if(!expr.isSimpleExpr()) {
				expr.setupInnerDataClass(dataClass, ""+i++);
			}
		}
	}


	public int prepareHash(String keyRoot, String leafRep) {
		// For example, keyRoot "a" and leafRep "b" hash the string "a_b".
		return (keyRoot+"_"+leafRep).hashCode(); //$NON-NLS-1$
	}


	public static void setInnerDataClass(final AggregateExpr [] exprs,
			final DataClassWrapperGen dataClass) {
		int i = 0;
		for(AggregateExpr expr: exprs) {
			if(!expr.isSimpleExpr()) {
				expr.setInnerDataClass(dataClass, ""+i++);
			}
		}
	}

    @Override
    public void setInnerDataClass(final DataClassWrapperGen dataClass,
                                  final String key) {
		// Only reserves indexes without declaring fields. Indexes are handed out in addCState
		// order, so they match setupInnerDataClass only if the states were added in the same
		// order.
		if(this.dataClass == null) {
			this.dataClass = dataClass;

			for (CState state : cStates) {
				state.dataClassIndex = dataClass.pretendToAddField(state.getType());
			}

			int i = 0;
			for(AggregateExpr aggExpr: members) {
			    aggExpr.setInnerDataClass(dataClass,key+"_member"+(i++));
			}
			i = 0;
			for(AggregateExpr child: getChildren()) {
			    child.setInnerDataClass(dataClass,key+"_child"+(i++));
			}
		} else {
			// Later calls bind nothing. When assertions are enabled, they only check that the data
			// class is of the same class.
			assert this.dataClass.getClass().equals(dataClass.getClass()) : "expected "+this.dataClass.getClass()+" but got "+dataClass.getClass();
		}
	}


    @Override
    public void setupInnerDataClass(final DataClassWrapperGen dataClass,
                                    final String key) {
		if(this.dataClass == null) {
			this.dataClass = dataClass;
			dataClass.getClassDecl().addComment("expr: "+getStringRep());
			for (CState state : cStates) {
				// Each state's index follows the order of addCState calls.
				state.dataClassIndex = dataClass.addManagedField(state.getType(), state.comment);
			}

			int i = 0;
			for(AggregateExpr aggExpr: members) {
			    // Members get the keys key_member0, key_member1, and so on; children get
			    // key_child0, key_child1, and so on.
			    aggExpr.setupInnerDataClass(dataClass,key+"_member"+(i++));
			}
			i = 0;
			for(AggregateExpr child: getChildren()) {
			    child.setupInnerDataClass(dataClass,key+"_child"+(i++));
			}
			// Plain state declarations are added after members and children have set up their own
			// fields.
			dataClass.addFields(getStateDecls());
		} else {
			assert this.dataClass.getClass().equals(dataClass.getClass()) : "expected "+this.dataClass.getClass()+" but got "+dataClass.getClass();
		}
	}


	/**
     * Create an un-simplified aggregate function.
     *
     * @param functionName the name of the function
     * @param loc the location index in the input string
     * @param type the return type of the function
     * @param canUnderflow whether the function can underflow
     * @param children the child expressions of the function
     */
    public AggregateFunctionBase(final String functionName,
    		                        final Location loc,
    		                        final CType type,
    		                        final boolean canUnderflow,
    		                        AggregateExpr... children) {
        super(functionName, loc, type, children);
        this.canUnderflow = canUnderflow;

    }

    public void addMember(AggregateExpr aggregate) {
    	members.add(aggregate);
    }


	/**
	 * Get handles for the field declarations this expression needs.
	 *
	 * @return the state field declarations.
	 */
	public CG.FieldDecl [] getStateDecls() {
		return stateDecls.toArray(new CG.FieldDecl[stateDecls.size()]);
	}

	/**
	 * Called by subclasses to add a new field to this aggregate.
	 * @param field the field declaration to add
	 */
	public void addState(final CG.FieldDecl field) {
		stateDecls.add(field);
	}

	/**
	 * Add a new managed state to the underlying data class
	 * @param type the type of the item to be added
	 * @param comment the comment to attach to the state
	 */
	public CState addCState(final CType type, final String comment) {
		CState state = new CState(type, comment);
		cStates.add(state);
		return state;
	}

	/**
	 * Initialize state for storing the result.
	 * We initialize state of our children, then our members and our self
	 * @param block code block to contain the initialization code
	 */
	@Override
	public final void init(GenerationContext block) {
		// The order is children, then members (if wanted), then this function's own state.
		for(AggregateExpr child: getChildren()) {
			child.init(block);
		}

		if( shouldInitMembers() ) {
			initMembers(block);
		}

		initImpl(block);
	}


	protected final void incrMembers(final GenerationContext genCtxt) {
		for(AggregateExpr aggExpr: members) {
		    aggExpr.incr(genCtxt);
		}
	}


	protected final void decrMembers(final GenerationContext genCtxt) {
		for(AggregateExpr aggExpr: members) {
		    aggExpr.decr(genCtxt);
		}
	}


	protected final void mergeMembers(final GenerationContext genCtxt,
                                final StateRetriever retriever) {
		for(AggregateExpr aggExpr: members) {
		    aggExpr.merge(genCtxt, retriever);
		}

	}



	/**
	 * aggregate members state
	 * @param block the code blocked to contain the reset code
	 */
	protected final void initMembers(final GenerationContext block) {
		for(AggregateExpr aggExpr: members) {
		    aggExpr.init(block);
		}
	}


	@Override
	public void release(GenerationContext codeBlock) {
		// treat this as a no-op by default for building state
	}


	/**
	 * Increment this expression once per generation context.
	 * @param block the generation context
	 */
	@Override
	public final void incr(GenerationContext block) {
		// Routed through the block so that an expression shared in several places is incremented
		// only once per context.
		block.incrOnce(this);
	}


	/**
	 * Increment the members (if requested), the children and then this expression.
	 * @param genCtxt the generation context
	 */
	@Override
	public final void incrOnce(final GenerationContext genCtxt) {
		// Members first, then children, then this function, so children's updated values are ready
		// before incrImpl reads them.
		if (shouldIncrMembers()) {
		    incrMembers(genCtxt);
		}

		for(AggregateExpr child :  getChildren()) {
			child.incr(genCtxt);
		}

		incrImpl(genCtxt);
	}

	/**
	 * decrement this aggregate by removing the data element.  By default, this is not supported.
	 * @param genCtxt
	 */
	@Override
	public final void decr(final GenerationContext genCtxt) {
		// Unlike incr, this is not deduplicated per context. Members are decremented only when a
		// subclass asks, and the default is no.
		if (shouldDecrMembers()) {
		    decrMembers(genCtxt);
		}

		for(AggregateExpr child: getChildren()) {
			child.decr(genCtxt);
		}

		decrImpl(genCtxt);
	}

	protected void mergeImpl(final GenerationContext genCtxt,
							 final CG.Expr             state) {
		throw new UnsupportedOperationException(Msg.format("merge not supported for {0}", this.getClass()));
	}


	@Override
	public final void merge(final GenerationContext genCtxt,
	                        final StateRetriever    retriever) {
		if (shouldMergeMembers()) {
		    mergeMembers(genCtxt, retriever);
		}
		for(AggregateExpr child: getChildren()) {
			child.merge(genCtxt, retriever);
		}
		// Unmanaged state comes from the retriever whole; managed state is fetched by this
		// function's state index.
		if (this.usesUnmanagedState()) {
			mergeImpl(genCtxt, retriever.getUnmanagedState());
		} else {
			mergeImpl(genCtxt, retriever.getState(getStateIndex()));
		}
	}

	/**
	 * Subclasses can define whether they need to initialize their members. This
	 * is for use by sub-classes where they decide when the members get
	 * initialized.
	 */
	protected boolean shouldInitMembers() {
		return true;
	}


	/**
	 * Subclasses can define whether they need to increment their members. This
	 * is for use by sub-classes where they decide when the members get
	 * incremented.
	 */
    protected boolean shouldIncrMembers() {
		return true;
	}


	/**
	 * Subclasses can define whether they need to decerement their members. This
	 * is for use by sub-classes where they decide when the members get
	 * decremented.
	 */
    protected boolean shouldDecrMembers() {
		// Off by default; subclasses that undo member effects on removal override this.
		return false;
	}

	/**
	 * Subclasses can define whether they need to merge their members. This
	 * is for use by sub-classes where they decide when the members get
	 * merged.
	 */
    protected boolean shouldMergeMembers() {
		// Off by default; subclasses whose members carry mergeable state override this.
		return false;
	}


	/**
	 * For subclasses to implement to reset themselves
	 * @param block the code blocked to contain the reset code
	 */
	protected abstract void initImpl(final GenerationContext block);


	/**
	 * Increment ourselves with a new value
	 * @param genCtxt
	 */
	protected abstract void incrImpl(final GenerationContext genCtxt);

	/**
	 * Decrement with the removed value.  This is an optional implementation and it may optionally be able to throw
	 * underflow errors.
	 * @param genCtxt
	 */
	protected void decrImpl(final GenerationContext genCtxt) {
		// Default for functions that cannot remove a value. Subclasses that support windows with
		// removal must override it.
		throw new UnsupportedOperationException(Msg.format("Decr not supported for {0}", this.getClass()));
	}




	/**
	 * Merge an aggregate state with our own result to get an aggregate over
	 * both states.
	 * @param genCtxt
	 * @param mergeState
	 */
	protected void mergeImpl(final GenerationContext genCtxt, final CValue mergeState) {
		throw new UnsupportedOperationException(Msg.format("merge not supported for {0}", this.getClass()));
	}



	/**
	 * Generate the expression code to calculate the value of the the function
	 *
	 * @param block the code block to contain the calculation code
	 */
	@Override
	protected abstract CValue calculateImpl(GenerationContext block);



    protected final void assignState(final GenerationContext block,
    		                         final CLValue           state,
    		                         final CValue            value) {
   		state.assignFrom(block, value);
	}

}
