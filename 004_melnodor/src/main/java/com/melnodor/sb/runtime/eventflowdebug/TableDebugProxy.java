package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Instances of this class provide easy access to a table resource inside
 * a module for StreamBase Debugger.
 *
 */
public class TableDebugProxy
    {

    private final RuntimeTable fRuntimeTable;

    /**
     * The checked StreamBaseException is wrapped unchecked, so a failed table lookup surfaces here
     * as a RuntimeException.
     */
    public TableDebugProxy(Module module, String tableName) {
        try {
            fRuntimeTable = module.getTable(tableName, CaptureTransformStrategy.NEST);
        } catch (StreamBaseException exc) {
            throw new RuntimeException(exc);
        }
    }


    public int getSize() {
        return fRuntimeTable.size(true);
    }


    public Schema getSchema() {
        return fRuntimeTable.getVisibleSchema();
    }


    /**
     * Returns rows from the table, starting at offset firstRowIndex.
     * @param firstRowIndex the offset of the first row
     * @param size the number of rows requested
     * @return the rows read from the table
     * @throws EvalException if the rows cannot be read
     */
    public Tuple[] getRangeOfRows(int firstRowIndex, int size) throws EvalException {
        return fRuntimeTable.unsafeGetRows(firstRowIndex, size);
    }


    public Tuple[] getRows() throws EvalException {
        // Reads the whole table in one call, sized by getSize taken just before the read.
        return getRangeOfRows(0, getSize());
    }


    public Tuple getRow(int offset) throws EvalException {
        // Reads a one-row range and returns its only element. An empty result throws
        // ArrayIndexOutOfBoundsException.
        return getRangeOfRows(offset, 1)[0];
    }

}
