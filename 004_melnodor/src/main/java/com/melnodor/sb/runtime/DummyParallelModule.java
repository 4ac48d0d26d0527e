/*
 * Gives a ParallelModule over Module.DUMMY_MODULE that carries no state of its own. The
 * environment comes from the parent module, the storage, isolation, variable, constant and schema
 * getters answer null, and statistics snapshots get nothing added. Callers must attach a parent
 * before asking for the environment and must accept null from those getters.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * A placeholder parallel module built on the dummy module. It takes its
 * runtime environment from its parent and has no storage method, isolation
 * level, dynamic variables or constants.
 */
public class DummyParallelModule extends ParallelModule
{
    private static final long serialVersionUID = -9068711333280798984L;

    public DummyParallelModule(CaptureManager captureManager) throws StreamBaseException
    {
        // Fixed name strings and the shared Module.DUMMY_MODULE mean every instance is built from
        // the same arguments apart from the capture manager.
        super("Dummy parallel module", DummyParallelModule.class.getCanonicalName(),
              Module.DUMMY_MODULE, captureManager);
    }

    @Override
    public RuntimeEnv getEnv()
    {
        // Works only once a parent is set; with no parent, this line throws NullPointerException.
        return getParent().getEnv();
    }

    @Override
    public StorageMethod getStorageMethod()
    {
        return null;
    }

    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel()
    {
        return null;
    }

    @Override
    public Tuple getDynamicVariables() throws TupleException
    {
        return null;
    }

    @Override
    public Tuple getConstants() throws TupleException
    {
        return null;
    }

    @Override
    public Schema getDynvarsSchema()
    {
        return null;
    }

    @Override
    public Schema getConstantsSchema()
    {
        return null;
    }

    @Override
    public DataClassBase getConstantsAsDCB()
    {
        return null;
    }

    @Override
    protected void createStatSnapshotImpl(StatSnapshot snapshot) throws TupleException
    {
        // do nothing
    }
}
