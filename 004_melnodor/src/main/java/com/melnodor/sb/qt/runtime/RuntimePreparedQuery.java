package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Base of the query classes generated for queries prepared at run time
 * ({@link com.melnodor.sb.qt.gen.PreparedQueryGen}): the generated {@code runLoop} walks the
 * planned cursor over the table and hands each matching row to the consumer.
 */
public abstract class RuntimePreparedQuery implements PreparedQuery {

    private final RuntimeTable table;
    private final Schema argumentSchema;
    /** Tuple each matching row is shown through when the query is not shared. */
    protected DataClassTupleBase resultTuple;

    public RuntimePreparedQuery(RuntimeTable table, Schema argumentSchema) {
        this.table = table;
        this.argumentSchema = argumentSchema;
        this.resultTuple = createResultTuple();
    }

    public RuntimeTable getTable() {
        return table;
    }

    public Schema getArgumentSchema() {
        return argumentSchema;
    }

    public CaptureManager getCaptureManager() {
        return table.getCaptureManager();
    }

    /**
     * A tuple of the argument schema; generated, returning a generated tuple class (declared with
     * the interface's return type so that the generated override is the only candidate).
     */
    @Override
    public abstract CompiledTuple createArgumentTuple();

    /** The tuple rows are shown through: the table's row tuple, or the aggregate result tuple. */
    public DataClassTupleBase createResultTuple() {
        return table.createTupleAdapter();
    }

    /**
     * Runs the query: {@code args} is the data class of the argument tuple.
     */
    protected abstract void runLoop(DataClassBase args, RuntimeTable table, RowConsumer consumer)
        throws StreamBaseException;

    @Override
    public boolean isShareable() {
        return false;
    }

    @Override
    public void execute(CompiledTuple arguments, RowConsumer consumer) throws StreamBaseException {
        execute(arguments, null, consumer);
    }

    /**
     * Runs the query with the given arguments. {@code argumentTable} is the table the query was
     * prepared on, or null; queries always run on the table they were prepared for.
     */
    @Override
    public void execute(CompiledTuple arguments, TableAccessor argumentTable, RowConsumer consumer)
        throws StreamBaseException {
        runLoop(argumentData(arguments), table, consumer);
    }

    private DataClassBase argumentData(CompiledTuple arguments) throws StreamBaseException {
        if (arguments instanceof DataClassTupleBase) {
            return ((DataClassTupleBase) arguments).getDataClass();
        }
        DataClassTupleBase t = (DataClassTupleBase) createArgumentTuple();
        if (arguments != null) {
            try {
                t.assign(arguments);
            } catch (EvalException | TupleException e) {
                throw new StreamBaseException("Invalid query arguments: " + e.getMessage(), e);
            }
        }
        return t.getDataClass();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + table.getPath() + "]";
    }
}
