/*
 * Exposes a runtime table through the TableAccessor interface. Single-row reads, inserts,
 * replacements, deletes and truncation go straight to the table, while query preparation is handed
 * to a PreparedQueryFactory created on first use. Each direct row operation registers the shared
 * lock cursor with the table before touching it and unregisters it in a finally block, so the
 * registration ends with the call even when the operation throws. Rows enter as tuples that must
 * come from createRow, and rows leave as cloned read-only copies.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.QueryPlanner.Flag;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table accessor implementation that wraps a normal Runtime Table.
 */
public class TableAccessorImpl implements TableAccessor
{
    /**
     * Marks an unbounded query limit; the shorter prepare overloads pass the same value, -1, as a
     * literal.
     */
    public static final int NO_LIMIT = -1;

    private final RuntimeTable table;
    private PreparedQueryFactory preparedQueryFactory;
    private List<Schema.Field> primaryKeyFields;
    /**
     * Row-less cursor from createLockCursor that only records the deadlock node of the thread that
     * last reset it. One instance is created per accessor and is registered as reader or modifier
     * around every direct operation.
     */
    private RuntimeCursor lockCursor;

    public TableAccessorImpl(RuntimeTable table, RuntimeEnv env)
    {
        this.lockCursor = SynchronizedMaterializationManager.createLockCursor();
        this.table = table;
    }

    /**
     * getSchema returns the table's visible schema, while getPhysicalSchema returns its hidden
     * schema instead.
     */
    @Override
    public Schema getSchema() { return table.getVisibleSchema(); }
    public Schema getPhysicalSchema() { return table.getHiddenSchema(); }
    @Override
    public long size(boolean slowAndAccurate) { return table.size(slowAndAccurate); }

    @Override
    public List<Schema.Field> getPrimaryKeyFields()
    {
        // Built on the first call and then cached. It takes the key schema of index 0 and looks up
        // each key field by name in the visible schema, so the list holds the visible schema's own
        // Field objects in key order. A failure to get the index, or a key field missing from the
        // visible schema, becomes an unchecked RuntimeException. The cache is filled without
        // locking, so two threads may each build an equal list.
        if (primaryKeyFields == null)
        {
            Schema keySchema;
            try
            {
                keySchema = table.getIndex(0).getKeySchema();
            }
            catch (EvalException e)
            {
                throw new RuntimeException("Error while finding key fields", e);
            }
            List<Schema.Field> list;
            Schema schema = table.getVisibleSchema();
            list = new ArrayList<Schema.Field>(keySchema.getFieldCount());
            for (Schema.Field f : keySchema)
            {
                try
                {
                    list.add(schema.getField(f.getName()));
                }
                catch (TupleException e)
                {
                    throw new RuntimeException(Msg.format("Key field {0} missing from schema {1}", f, schema.toHumanString()), e);
                }
            }
            primaryKeyFields = Collections.unmodifiableList(list);
        }
        return primaryKeyFields;
    }

    /**
     * The result is an adapter wrapping a fresh table row; only tuples made this way pass
     * checkDowncast in readPrimary, insert, replace and delete.
     */
    @Override
    public Tuple createRow()
    {
        DataClassTupleBase tuple = table.createTupleAdapter();
        tuple.setDataClass(table.createRow());
        return tuple;
    }

    @Override
    public Tuple readPrimary(Tuple pkey) throws StreamBaseException
    {
        // Looks the row up on the local node only, with the lock cursor registered as a reader for
        // the duration of the lookup.
        DataClassBase pk = checkDowncast(pkey);
        try
        {
            table.registerReadCursor(lockCursor);
            DataClassBase row = table.getPrimary(pk, QueryScope.LOCAL_NODE);
            return protectForReturn(row);
        }
        catch (EvalException e)
        {

            throw new StreamBaseException("Unexpected error while finding row", e);
        }
        finally
        {
            table.unregisterReadCursor(lockCursor);
        }
    }

    /**
     * The short overloads fill in defaults: no ordering, no planner flag, limit -1, not a delete,
     * and local-node scope unless one is given. The seven-argument form then adds shareable =
     * false.
     */
    @Override
    public PreparedQuery prepare(String predicate, Schema args) throws StreamBaseException
    {
        return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, QueryScope.LOCAL_NODE);
    }

    public PreparedQuery prepare(String predicate, Schema args, QueryScope queryScope) throws StreamBaseException
    {
        return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, queryScope);
    }


    public PreparedQuery prepare(String predicate, Schema args, OrderDefinition orderBy, Flag flag, int limit, boolean isDelete,QueryScope queryScope)
	throws StreamBaseException
    {
        return prepare(predicate, args, orderBy, flag, limit, isDelete, false, queryScope);
    }

    /**
     * The factory is built on first use and reused afterwards, so an accessor that never prepares
     * a query never creates one.
     */
    private PreparedQueryFactory getFactory()
    {
        if (preparedQueryFactory == null)
        {
            preparedQueryFactory = new PreparedQueryFactory(table);
        }
        return preparedQueryFactory;
    }

    public PreparedQuery prepare(String predicate, Schema args, OrderDefinition orderBy,
                                 Flag flag, int limit, boolean delete, boolean shareable,QueryScope queryScope)

	throws StreamBaseException
    {
        return getFactory().prepare(predicate, args, orderBy, flag, limit, delete, shareable, null, null,queryScope);
    }

    public PreparedQuery prepareAggregate(String predicate, Schema args,
            String[] aggregateExpressions, String[] groupByExpressions,QueryScope queryScope) throws StreamBaseException
    {
        return getFactory().prepareAggregate(predicate, args, aggregateExpressions, groupByExpressions, queryScope);
    }

    public PreparedQuery prepareAggregate(String predicate, Schema args, String[] aggregateExpressions,
	                                      String[] groupByExpressions, boolean shareable,QueryScope queryScope) throws StreamBaseException
	{
    	return getFactory().prepareAggregate(predicate, args, aggregateExpressions, groupByExpressions, shareable, queryScope);
	}

    /**
     * Unwraps the row data behind an adapter tuple. Any other Tuple implementation is rejected
     * with a StreamBaseException instead of being converted.
     */
    private DataClassBase checkDowncast(Tuple pkey)
        throws StreamBaseException
    {
        if (pkey instanceof DataClassTupleBase)
            return ((DataClassTupleBase)pkey).getDataClass();
        else
        throw new StreamBaseException("Key tuple must come from TableAccessor.createRow()");
    }

    /**
     * Null passes through as null. Otherwise the row is cloned and wrapped read-only, so the
     * caller cannot alter the stored row through the returned tuple.
     */
    private Tuple protectForReturn(DataClassBase row)
    {
        if (row == null)
            return null;
        try
        {
            // copy the tuple to protect the caller
            DataClassTupleBase adapter = table.createTupleAdapter();
            adapter.setDataClass(row.clone_2());
            return adapter.createReadOnlyTuple();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Clone is supported", e);
        }
    }

    @Override
    public void insert(Tuple row) throws StreamBaseException
    {
        // Each write checks ensureWritable first, so a read-only table fails before the lock
        // cursor is registered.
        ensureWritable();
        DataClassBase rowData = checkDowncast(row);
        try
        {
            table.registerModifyCursor(lockCursor);
            table.insert(null, rowData);
        }
        catch (EvalException e)
        {
            throw new StreamBaseException("Unexpected error while inserting row", e);
        }
        finally
        {
            table.unregisterModifyCursor(lockCursor);
        }
    }

    private void ensureWritable() throws StreamBaseException
    {
        if (table.isReadOnly())
        {
            throw new StreamBaseException("Read only table");
        }
    }

    @Override
    public Tuple replace(Tuple row) throws StreamBaseException
    {
        ensureWritable();
        // newRow also serves as the primary key: its key fields find the current row. Both the
        // lookup and insert(oldRow, newRow) run under one modify registration. The previous row is
        // returned as a read-only copy, or null when the lookup returned null.
        DataClassBase newRow = checkDowncast(row);
        DataClassBase oldRow;
        try
        {
            table.registerModifyCursor(lockCursor);
            oldRow = table.getPrimary(newRow,QueryScope.LOCAL_NODE);
            table.insert(oldRow, newRow);
        }
        catch (EvalException e)
        {
            throw new StreamBaseException("Unexpected error while replacing row: " + e.toString(), e);
        }
        finally
        {
            table.unregisterModifyCursor(lockCursor);
        }
        return protectForReturn(oldRow);
    }

    @Override
    public Tuple delete(Tuple pkey) throws StreamBaseException
    {
        ensureWritable();
        DataClassBase pk = checkDowncast(pkey);
        DataClassBase oldRow;
        try
        {
            table.registerModifyCursor(lockCursor);
            // Unlike readPrimary and replace, which use LOCAL_NODE scope, the delete is issued
            // CLUSTER_WIDE. The removed row comes back as a read-only copy, and a null from the
            // table stays null.
            oldRow = table.delete(pk,QueryScope.CLUSTER_WIDE);
        }
        catch (EvalException e)
        {
            throw new StreamBaseException("Unexpected error while deleting row", e);
        }
        finally
        {
            table.unregisterModifyCursor(lockCursor);
        }
        return protectForReturn(oldRow);
    }

    public RuntimeTable getRuntimeTable()
    {
        return table;
    }

	@Override
    public void truncate() throws StreamBaseException
	{
        // Clears the table cluster-wide under a modify registration. Unlike the other writes there
        // is no catch block, so exceptions from deleteAll propagate unchanged.
        ensureWritable();
		try
		{
            table.registerModifyCursor(lockCursor);
			table.deleteAll(QueryScope.CLUSTER_WIDE);
		}
		finally
		{
            table.unregisterModifyCursor(lockCursor);
		}
	}

	@Override
	public String toString() {
		return "TableAccessorImpl [table=" + table
				+ ", preparedQueryFactory=" + preparedQueryFactory
				+ ", primaryKeyFields=" + primaryKeyFields + ", lockCursor="
+ lockCursor + "]";
	}
}
