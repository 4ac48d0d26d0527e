package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.Optional;

/**
 * Base for connections into a container's module. It filters with the optional predicate, applies
 * the optional field transformer, and forwards only while the destination accepts tuples.
 */
abstract class RuntimeContainerConnection extends StreamTargetImpl {

    private final Module destModule;
    private final ContainerManager.ConnectionPredicate predicate;
    private final FieldTransformer fieldTransformer;

    protected RuntimeContainerConnection(Module destModule,
                                         StreamTarget downstream,
                                         ContainerManager.ConnectionPredicate predicate,
                                         Path connectionPath,
                                         FieldTransformer fieldTransformer)
    {
        super(connectionPath);
        // enqueue dereferences destModule for every tuple, so it must not be null.
        assert destModule != null : this;
        this.destModule = destModule;
        this.predicate = predicate;
        this.fieldTransformer = fieldTransformer;
    }
    
    /*
     * No InputPort.acceptFromUpstream() implementations should subclass,
     * extend, or otherwise complicate this method.
     */
    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        // A null predicate lets every tuple through. A rejected tuple is dropped silently.
        if (predicate != null && !predicate.evaluate(dc)) {
            return;
        }
        if (this.fieldTransformer != null) {
            // The transform runs after the predicate, so the predicate always sees the
            // untransformed tuple.
            dc = this.fieldTransformer.transform(dc);
        }

        // Check the enqueue status of the destination container prior to enqueueing
        // This is because a thread that has a lock on the target, is at risk of being killed by 
        // another thread that is pausing at that moment. If we check ahead of time, we can skip. 
        if ( destModule.getEnqueueStatus() == Container.StreamStatus.ENABLED && destModule.getParallelRoot().canEnqueue()) {
            // Tuples that arrive while enqueue status is not ENABLED, or while the parallel root
            // refuses, are discarded, not held for later.
            enqueueImpl(dc);
        }
    }

    /**
     * Empty when the connection was built without a transformer.
     */
    protected final Optional<FieldTransformer> getFieldTransformer() {
        return Optional.ofNullable(this.fieldTransformer);
    }
    
    protected final Module getDestinationModule() {
        return destModule;
    }
    
    /**
     * 
     * All enqueue within the StreamBase iNodes are handled by
     * the enqueue method on inputport. However, the ContainerOperator adds
     * a twist to this. Typically, it allow connections to come in only when 
     * the enqueue status of the destination container is "enabled". This is to
     * provide the ability to turn off access into a container by temporarily
     * disabling the enqueue status of the container.
     * 
     * With parallel module support which registers as multiple child containers
     * to the app, disabling calling a single enqueue does not work. We are disabling the 
     * enqueuing on one single path (the cscn). 
     * 
     * @param dc
     * @throws EvalException 
     */
    protected abstract void enqueueImpl(DataClassBase dc) throws EvalException ;

    @Override
    public String toString() {
        return "RuntimeContainerConnection [destModule=" + destModule //$NON-NLS-1$
            + ", predicate=" + predicate + ", fieldTransformer=" + fieldTransformer + "] ->" + super.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

}
