package com.melnodor.sb.operator;

/**
 * A typecheck exception thrown when trying to compile a query
 *
 */
public class SqlTypecheckException extends TypecheckException {
	
	/**
	 * Wrap a runtime exception thrown while trying to compile a query.
	 * 
	 * @param sql
	 *            the sql string we protested compiling
	 * @param cause
	 *            the thrown exception
	 */
	public SqlTypecheckException(String sql, Throwable cause) {
		// The SQL is inserted verbatim between single quotes; quotes inside it are not escaped.
		super("Invalid SQL expression \'" + sql + "\'", cause);
	}
}
