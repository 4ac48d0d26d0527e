package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.locks.Lock;

/**
 * Delivers tuples on the caller's thread, serialized by the destination parallel root's lock.
 */
class SynchronousContainerConnection extends RuntimeContainerConnection {

    private final StreamTarget downstream;

    SynchronousContainerConnection(Module destModule,
                                   StreamTarget downstream,
                                   ContainerManager.ConnectionPredicate cdc,
                                   Path connectionPath,
                                   FieldTransformer ft)
    {
        super(destModule, downstream, cdc, connectionPath, ft);
        this.downstream = downstream;
    }
    
    @Override
    protected void enqueueImpl(DataClassBase dc) throws EvalException {
        Lock lock = getDestinationModule().getParallelRoot().getLock();

        // Holding the root's lock makes the tuple-id increment and the downstream enqueue one step
        // with respect to other enqueuers on the same root.
        lock.lock();

        try{

            /*
                We want to update the parallel root as late as possible here.
                Suppose we are using FailureMode.RESUME, and this connection
                throws an EvalException during enqueue below.
                If the parallel root  has already been updated, we might have
                problems because some other thread to resume the stream into
                idle status, which means the exception is now "lost".
            */
            getDestinationModule().getParallelRoot().incrementTupleId();
            this.downstream.enqueue(dc);
            
        } finally {
            // Released in finally so that an EvalException from downstream does not leave the root
            // locked.
            lock.unlock();
        }
    }

    @Override
    public DataClassBase newDataClass() {
        // With a transformer, callers must fill the transformer's input type, because enqueue
        // transforms before forwarding.
        if(getFieldTransformer().isPresent()) {
            return getFieldTransformer().get().newInputDataClass();
        }
        // Pass along the call since multiple SynchronousContainerConnections
        // to the same downstream could potentially use its allocation pool.
        // Of course, the would-be allocation pool will not be used anyway
        // *much* more (thread safety) as it already lives on another thread.
        return downstream.newDataClass();
    }

    @Override
    public String toString() {
        return "SynchronousContainerConnection [downstream=" + downstream + "] ->" + super.toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
