/*
 * Builds prepared queries against one runtime table. The full prepare overload takes the typecheck
 * environment from the table's module and the table's plannable form. It configures a
 * PreparedQueryGen with predicate, argument schema, order, planner flag, limit, delete, sharing
 * and aggregation, generates a plan class, and instantiates it with the table and argument schema.
 * The other overloads only fill in defaults.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PreparedQueryGen;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Util;

public class PreparedQueryFactory 
{
	private final RuntimeTable table;

	public PreparedQueryFactory(RuntimeTable table)
	{
		this.table = table;
	}
	
	public PreparedQuery prepare
	(String predicate, Schema args,
	 OrderDefinition orderBy, QueryPlanner.Flag flag, int limit,
	 boolean delete,
	 String[] aggregateExpressions,
	 String[] groupByExpressions,
	 QueryTypecheckInfo.QueryScope queryScope)
	throws StreamBaseException
	{ 
	    // Delegates with shareable set to false; every other argument passes through unchanged.
	    return prepare(predicate, args, orderBy, flag, limit, delete, false, aggregateExpressions, groupByExpressions, queryScope); 
	}
	
	public PreparedQuery prepare
	(String predicate, Schema args,
	 OrderDefinition orderBy, QueryPlanner.Flag flag, int limit,
	 boolean delete,
	 boolean shareable,
	 String[] aggregateExpressions,
	 String[] groupByExpressions,
	 QueryTypecheckInfo.QueryScope queryScope)
	throws StreamBaseException
	{
		// The typecheck environment comes from the module containing the table, not from the
		// caller.
		TypecheckEnv typecheckEnv =
		table.getContainingModule().getEnv().getTypecheckEnv();
		PlannableTable pt = table.getPlannableTable();
		PreparedQueryGen pqg = new PreparedQueryGen(typecheckEnv, pt, queryScope)
								.setDTMTable(table)
								.setArgs(args)
								.setPredicate(predicate)
								.setLimit(limit)
								.setOrder(orderBy)
								.setQueryPlannerFlag(flag)
								.setDelete(delete)
								.setAggregate(aggregateExpressions, groupByExpressions)
				                .setToBeShared(shareable)
				                .setAggregate(aggregateExpressions, groupByExpressions);
		// generate yields a class rather than an instance, so each prepare call builds a fresh
		// PreparedQuery, passing table and args as constructor arguments.
		Class<? extends PreparedQuery> plan = pqg.generate();
		return (PreparedQuery) Util.newInstanceForClass(plan, new Object[]{table, args});
    }
    
    public PreparedQuery prepare(
            String predicate,
            Schema args,
            QueryTypecheckInfo.QueryScope queryScope)
    throws StreamBaseException {
        // Plain predicate query: OrderDefinition.NONE gives no ordering, QueryPlanner.Flag.NONE no
        // flag, and -1 is the limit. It is not a delete, is not shared, and null expression arrays
        // mean no aggregation.
        return prepare(predicate, args,
                OrderDefinition.NONE,
                QueryPlanner.Flag.NONE, -1,
                false, false, null, null, queryScope);
    }
    public PreparedQuery prepare(
            String       predicate,
            Schema       args,
            boolean      shareable,
            QueryTypecheckInfo.QueryScope queryScope)
    throws StreamBaseException {
        // Same defaults as the three-argument form, but the caller chooses sharing.
        return prepare(predicate, args,
                OrderDefinition.NONE,
                QueryPlanner.Flag.NONE, -1,
                false, shareable, null, null, queryScope);
    }
    public PreparedQuery prepareAggregate(
            String predicate,
            Schema args,
            String[] aggregateExpressions,
            String[] groupByExpressions,
            QueryTypecheckInfo.QueryScope queryScope)
    throws StreamBaseException {
        // The aggregate and group-by arrays pass through, while order, flag, limit and delete take
        // the plain defaults and sharing stays off.
        return prepare(predicate, args,
                OrderDefinition.NONE,
                QueryPlanner.Flag.NONE, -1,
                false, false, aggregateExpressions, groupByExpressions, queryScope);
    }
    public PreparedQuery prepareAggregate(
            String predicate,
            Schema args,
            String[] aggregateExpressions,
            String[] groupByExpressions,
            boolean shareable,
            QueryTypecheckInfo.QueryScope queryScope)
    throws StreamBaseException {
        // As above, with sharing chosen by the caller.
        return prepare(predicate, args,
                OrderDefinition.NONE,
                QueryPlanner.Flag.NONE, -1,
                false, shareable, aggregateExpressions, groupByExpressions, queryScope);
    }
}
