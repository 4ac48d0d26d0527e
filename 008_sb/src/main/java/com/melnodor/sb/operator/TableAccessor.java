package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * A TableAccessor instance is a connection to a hosted table instance and represents a one-to-one relationship between accessor
 * and table. All operations on underlying data are performed through the TableAccessor instance which is obtained from the
 * TableManager. Accessors are constructed at this level and always belong to a particular table.
 * 
 * We assume that indexes are important when using this class, some of the accessors perform functionality that basically require
 * them.
 * 
 */
public interface TableAccessor {
	/** for convenience */
	String QUERY_ARGUMENT_QUALIFIER = "input";

	/**
	 * @return the row schema supported by the table
	 */
	Schema getSchema();

	/**
	 * These are the key fields that readPrimary and delete read from their key tuple. A tuple
	 * missing any of them cannot identify a single row.
	 */
	List<Schema.Field> getPrimaryKeyFields();

	/**
	 * Creates a new row with the fields defined in getSchema. All fields are initialized to null. Not necessarily needed, but
	 * frequently convenient.
	 * 
	 * @return a tuple copy of the row schema
	 */
	Tuple createRow();

	/**
	 * Probe for single object match in table. If the table does not support indexing this will probably fail for exception "table
	 * does not support this operation"
	 * 
	 * @param key
	 *            a tuple specifying values for all key (primary key or unique index) fields of the table
	 * 
	 * @return copy of first found row of the table or null if no entries are found.
	 * @throws StreamBaseException all unsupported exceptions should be defined here, but there are too many
	 */
	Tuple readPrimary(Tuple key) throws StreamBaseException;

	/**
	 * Compiles a query statement using the row schema, returns an instance that can be used to execute the compiled sql statement.
	 * 
	 * @param sql
	 *            a statement
	 * @param argumentSchema
	 *            arguments accessible in the query expression (e.g., {@link #QUERY_ARGUMENT_QUALIFIER}.foo).
	 * @return a prepared statement instance, optionally saved for reentrant use
	 * @see ExternalStorePreparedQuery
	 */
	PreparedQuery prepare(String sql, Schema argumentSchema) throws StreamBaseException;

	/**
	 * Inserts a row to the table. Convert to replace for data stores with upsert semantics rather than throwing on duplicate keys
	 * 
	 * @param value
	 *            a tuple copy of the row
	 * @throws StreamBaseException all unsupported exceptions should be defined here, but there are too many
	 */
	void insert(Tuple value) throws StreamBaseException;

	/**
	 * Replaces a row in the table. If no key matches then the effect is the same as an insert. This is definitely overloading the
	 * term replace, but standard.
	 * 
	 * @param value
	 *            a tuple copy of the row
	 * @return a tuple copy of the replaced row, or null if no match was found
	 * @throws StreamBaseException all unsupported exceptions should be defined here, but there are too many
	 */
	Tuple replace(Tuple value) throws StreamBaseException;

	/**
	 * Removes the specified row. Needs key values for all ColumnDefs identified with the KEY attribute. If the table does not have
	 * any keys at this point we will throw a StreamBaseException stating deletes are not supported without a key.
	 * 
	 * @param key
	 *            a tuple with key fields identified
	 * @return a tuple copy of the deleted row, or null if no match was found
	 * @throws StreamBaseException all unsupported exceptions should be defined here, but there are too many
	 */
	Tuple delete(Tuple key) throws StreamBaseException;

	/**
	 * Clears the table of its elements. This should operate as if you were scanning and deleting all rows, but does so more
	 * conveniently.
	 * 
	 * @throws StreamBaseException all unsupported exceptions should be defined here, but there are too many
	 */
	void truncate() throws StreamBaseException;

	/**
	 * Returns a count of all rows in the table. The exact flag indicates that the count should be accurate. Since this could
	 * mean performing a index scan of the table, by default a TableManager implementation may offer an approximate. If
	 * implementation of a data store needs a separate algorithm for computing an accurate value it should expose it here. Engine
	 * invocations of this method always set the exact bit low, to minimize unexpected resource consumption by the runtime. These
	 * may cause exceptions if they are not supported.
	 * 
	 * @return row count, maybe an approximation
	 */
	long size(boolean exact);
}
