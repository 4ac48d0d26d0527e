/*
 * Holds the typecheck result for a read, write or delete query on a StreamSQL table. Both public
 * constructors pass through the private one, which plans the where clause with QueryPlanner and
 * checks the storage license. Each public constructor then stores either plain output expressions
 * or aggregate targets with group-by expressions. The generator reads the operation, plan and
 * expressions back through the getters, and createGenerator builds one only for read and delete.
 * rewriteThis rewrites every stored expression between tuple handles, and setOuterJoin turns on
 * no-match fallback values.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.license.LicenseHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The type-check info for a query on a StreamSQL table.
 */
public class  SSQLQueryTypecheckInfo extends QueryTypecheckInfoBase {

    /** Whether fallback no-match values are produced (outer join) */
    private boolean outer = false;

    /**
     * This constructor will create the plan query without an aggeregate being
     * created on the query.
     */
    public SSQLQueryTypecheckInfo(final Schema outputSchema,
                                  final String operation,
                                  final SSQLTable qt,
                                  final CExprList exprs,
                                  final CExpr whereClause,
                                  final OrderDefinition orderDef)
            throws TypecheckException {
        // Non-aggregate form: aggTargets and groupByExprs stay null, so isAggregate returns false.
        this(outputSchema, operation, qt, whereClause, orderDef);
        outputExprs = exprs;
    }

    public SSQLQueryTypecheckInfo(final Schema outputSchema,
            final String operation,
            final SSQLTable qt,
            final List<TargetedExpr> aggs,
            final CExpr whereClause,
            final CExprList groupbys,
            final OrderDefinition orderDef)
    		throws TypecheckException {
    	// Aggregate form: a non-null aggTargets makes isAggregate return true, while outputExprs
    	// stays null.
    	this(outputSchema, operation, qt, whereClause, orderDef);
		this.groupByExprs = groupbys;
		aggTargets = aggs;
	}

    private SSQLQueryTypecheckInfo(Schema outputSchema, final String operation,
			SSQLTable qt, final CExpr whereClause,
			final OrderDefinition orderDef) throws TypecheckException {
		super(new Schema[] { outputSchema }, qt.getTable());
		this.operation = operation;
		// Only the exact, case-sensitive string "write" counts as an update, whereas doDelete
		// compares case-insensitively.
		boolean update = operation.equals("write");
		// A write with no where clause gets no plan, so plannedQuery stays null and getPlan
		// returns null.
		if (update && whereClause == null)
			plannedQuery = null;
		else {
			QueryPlanner.Flag flag = update ? QueryPlanner.Flag.UPDATE
					: QueryPlanner.Flag.NONE;
			try {
				plannedQuery = QueryPlanner.plan(qt.getTable(), whereClause,
						orderDef, flag,
						QueryTypecheckInfo.QueryScope.LOCAL_NODE);
				// The query is still planned when the score is zero or below, but a TABLE_PLANNING
				// warning naming the chosen plan is added to the owning app, unless the where
				// clause is statically the constant true.
				if (whereClause != null && plannedQuery.score() <= 0L
						&& !Evaluator.isStaticallyEqual(whereClause, Boolean.TRUE)) {
					qt.getTable().getOwnerApp().addWarning(
							Warning.WarningKind.TABLE_PLANNING,
							whereClause.getLocation(),
							MessageFormat.format(
									"{0} query on {1} is planned using {2}.",
									operation, qt.getName(), plannedQuery));
				}
			} catch (QueryPlanner.NoQueryPlanException e) {
				// A planning failure becomes a typecheck error at the where clause; the message
				// gains " and ordering constraint" when orderDef is non-null.
				throw new TypecheckException(
						whereClause,
						Msg.format(
								"No plan available for where clause{0}.",
								new Object[] { (orderDef != null) ? " and ordering constraint"
										: "" }), e);
			}
		}

		// This check runs after planning, so a planning warning may already have been added before
		// the license error is thrown.
		if (qt.getTable().getStorageMethod() == StorageMethod.DISK
				&& !LicenseHolder.allowFeature("disk query tables")) {
			throw new TypecheckException(qt,
					"Can't use Disk Query Tables with this license");
		}
	}

    @Override
	public void rewriteThis(TupleHandle fromTuple, TupleHandle toTuple,
			Map<String, String> typeParamMap) throws ExprException {
		// The base state is rewritten first, then each non-null expression set; aggregate targets
		// are rebuilt into a new list rather than changed in place.
		super.rewriteThis(fromTuple, toTuple, typeParamMap);
		if (outputExprs != null)
			outputExprs = outputExprs.rewrite(fromTuple, toTuple, typeParamMap);
		if (groupByExprs != null)
			groupByExprs = groupByExprs.rewrite(fromTuple, toTuple, typeParamMap);
		if (aggTargets != null) {
			ArrayList<TargetedExpr> newAggTargets = new ArrayList<TargetedExpr>();
			for (TargetedExpr agg: aggTargets)
				newAggTargets.add(agg.rewrite(fromTuple, toTuple, typeParamMap));
			aggTargets = newAggTargets;
		}
	}

	@Override
    public OpGenerator createGenerator() {
        // The constructor accepts "write", but here only "read" and "delete" get a generator and
        // every other operation throws.
        if (!operation.equals("read") && !operation.equals("delete"))
            throw new RuntimeException(Msg.format("Unsupported operation {0}",
                                                        new Object[] { operation }));

        return new CursorQueryGen(this);
    }

    /**
     * This typecheck info has a single output schema.
     */
    @Override
    public Schema getOutputSchema() {
        return getOutputSchema(0);
    }

    /**
     * Return true if this is an aggregate.
     */
    @Override
    public boolean isAggregate() {
        return aggTargets != null;
    }

    /**
     * Should this query delete its results?
     * @return true if the operation is a delete
     */
    @Override
    public boolean doDelete() {
        // The comparison ignores case, so "DELETE" also deletes.
        return "delete".equalsIgnoreCase(operation);
    }

    /**
     * Returns the null values to read out of the query if no match is
     * found, when this is an outer join.
     * @return The generated fallback values, or null if not an outer join
     */
    @Override
    public NamedSimpleExprBindings getFallbackValues() {
        // outer is false unless setOuterJoin(true) was called, and each call builds new bindings.
        if (outer)
        	return new NamedSimpleExprBindings(QueryTypecheckInfo.createNoMatchNulls(qt));
        return null;
    }

    /**
     * Operators created from StreamSQL cannot be converted back to StreamSQL.
     *
     * @param rep The SQL representation object
     * @throws NoSQLRepException Always
     */
    @Override
	protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        throw new NoSQLRepException("Tried to convert an operator " +
                                    "that was created from StreamSQL");
    }
    
    public void setOuterJoin(boolean outer) {
        this.outer = outer;
    }
    
    @Override
    public String getExplanation() {
        return plannedQuery.toString();
    }

    /**
     * Set once in the private constructor; it chooses the planner flag, the generator check,
     * doDelete and modifiesTable.
     */
    private final String operation;

    private CExprList outputExprs;
    private CExprList groupByExprs;
    private List<TargetedExpr> aggTargets;

    /**
     * Null only for a write without a where clause.
     */
    private final QueryPlan plannedQuery;

    @Override
    public void setLimit(CExpr expr) {
    	// limits are only supported for read and delete
    	assert operation.equals("read") ||
    			operation.equals("delete");
    	// The assert above only fires when assertions are enabled; otherwise the limit is stored
    	// for any operation.
    	super.setLimit(expr);
    }

	@Override
	public CExprList getOutputExprs() {
		return outputExprs;
	}

	@Override
	public List<TargetedExpr> getAggTargets() {
		return aggTargets;
	}

	@Override
	public CExprList getGroupByExprs() {
		return groupByExprs;
	}

	@Override
	public QueryPlan getPlan() {
		return plannedQuery;
	}

	@Override
	public StorageMethod getDataStorageMethod() {
		// Always HEAP, whatever storage method the table itself uses.
		return StorageMethod.HEAP;
	}

	@Override
	public boolean modifiesTable() {
		// Any operation other than "read", including "write" and "delete", reports that it changes
		// the table.
		return !"read".equals(operation);
	}

}
