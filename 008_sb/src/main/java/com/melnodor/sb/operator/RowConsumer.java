package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * This is a super simple callback for returning query results to the caller one row at a time. If possible it should be reentrant,
 * but for casual callers this is less restrictive than passing an enumeration since the overhead of extracting the items you want
 * from a large cursor is not guaranteed and preferrable.
 * 
 */
public interface RowConsumer {
	/**
	 * Called for each row in a result set
	 * 
	 * @param row
	 *             the current result row
	 * @throws StreamBaseException
	 *             any streambase exception will be raised to the invoking query. Any other Throwable class will be logged and
	 *             rethrown within the hosted system.
	 */
	void consume(Tuple row) throws StreamBaseException;
}
