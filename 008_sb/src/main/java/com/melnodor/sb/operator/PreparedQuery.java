package com.melnodor.sb.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.StreamBaseException;

/**
 * A {@link PreparedQuery} is a query that has been compiled to the internal database's jdbc query plan. Prepared queries are
 * first-class citizens and can work with any table. They identify their target table at the schema level, so it is possible for
 * operators to maintain a collection of prepared statements that can be used against different tables with the same schemas. The
 * compile function on table {@link TableAccessor} performs validation for the prepared statement. It will throw type exceptions if
 * it finds incompatibilities between the argument schema and the prepared statement.
 * 
 * Queries can be parametrized with arguments represented as question marks: e.g. {@code select * from input where groupId = ?}
 * The type of the arguments will be inferred and checked against an argument schema. The argument schema should be structured with
 * one field per argument: e.g. { groupId: int }
 * 
 * Prepared queries can be executed as either shared or unshared. When queries are unshared, parameter values are fixed and new
 * arguments cannot be set. Queries that are created with exclusiveness can be shared through actual streambase queries, jdbc
 * preparedstatements, or any concurrency primitive as long as where and how the reference is used is tracked at the use site and
 * not at the definition. Ref semantics are supported in the database providing you don't encode the reference as a parameter to a
 * prepared query (which actually defeats the purpose of streambase). So the external store table operator does not check to
 * determine sharability, it just calls {@link #isShareable()} and assigns it as the exclusive property. This way if someone
 * creates a table that doesn't support concurrency, the operator will use it correctly anyway.
 * 
 */
public interface PreparedQuery {
	/**
	 * Constructs an argument tuple for this query. The tuple will have clutter fields for type resolution in expression functions
	 * and operators.
	 * 
	 * @return an argument tuple that can be passed to execute
	 */
	CompiledTuple createArgumentTuple();

	/**
	 * Executes the query, optionally with arguments, passing each result row to the consumer
	 * 
	 * @param arguments
	 *            can be null or may be created by the createArgumentTuple method
	 * @param cursor
	 *            receives the query results
	 * @throws StreamBaseException
	 */
	void execute(CompiledTuple arguments, RowConsumer cursor) throws StreamBaseException;

	/**
	 * Executes the query, optionally with arguments, and optionally from a table, passing each result row to the consumer
	 * 
	 * @param arguments
	 *            can be null or may be created by the createArgumentTuple method
	 * @param argumentTable
	 *            can be null
	 * @param resultSet
	 *            receives the query results
	 * @throws StreamBaseException
	 */
	void execute(CompiledTuple arguments, TableAccessor argumentTable, RowConsumer resultSet) throws StreamBaseException;

	/**
	 * Indicates whether or not access to this query can be safely shared by multiple callers or must be exclusive.
	 * 
	 * @return true if reentrant.
	 */
	boolean isShareable();
}
