/*
 * Base for generated in-memory tables whose indexes are mutable. It passes every construction
 * setting up to MemoryRuntimeTable and settles only two policies: which materialization manager to
 * use, and the absence of read transactions.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.Path;

/**
 * A RuntimeTable implementation using mutable indexes.
 * 
 * These tables do not support a read transaction.
 *
 */
public abstract class MutableRuntimeTable extends MemoryRuntimeTable<MemoryRuntimeIndex> {

    public MutableRuntimeTable(Module containingModule,
                               Path path,
                               Schema hiddenSchema,
                               Schema visibleSchema,
                               boolean truncateOnStartUp,
                               String description, 
                               boolean isShared,
                               String dataLocation,
                               boolean readOnly) {
        super(containingModule, path, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, dataLocation, readOnly);
    }

    @Override
    protected MaterializationManager matManImpl() {
        // Each call creates a new SynchronizedMaterializationManager bound to this table.
        return new SynchronizedMaterializationManager(this);
    }

    @Override
    public ReadTransaction openReadTransaction() {
        // Null stands for no transaction; MutableCursor.register asserts it receives exactly this
        // null.
        return null;
    }
}
