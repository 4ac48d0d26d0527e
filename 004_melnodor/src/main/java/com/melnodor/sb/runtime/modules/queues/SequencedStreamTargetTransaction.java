package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

/**
 * The queue target of a parallel region whose queue uses transactional memory: with a data
 * distribution policy, every queued tuple is also kept as a managed object ({@link HAQueue}), so
 * that the node taking over a partition can enqueue what was left when the node failed.
 */
public class SequencedStreamTargetTransaction extends SequencedStreamTarget {

    private final HAQueue haQueue;

    public SequencedStreamTargetTransaction(Path path, StreamTargetSequencer sequencer, StreamTarget target,
                                            FieldTransformer fieldTransformer, int id) {
        super(path, sequencer, target, fieldTransformer, id);
        String policy = sequencer.DISTRIBUTION_POLICY_NAME;
        this.haQueue = Util.isEmpty(policy) ? null : new HAQueue(this, path, policy);
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        DataClassBase copy = copy(dc);
        if (haQueue != null) {
            haQueue.createManagedInstance(copy);
        }
        publish(copy);
    }

    /**
     * Queues a tuple recovered from the managed objects of a failed node; its managed object
     * exists already.
     */
    public void transactionalEnqueue(DataClassBase dc) throws EvalException {
        publish(dc);
    }

    @Override
    void deliver(DataClassBase dc) throws EvalException {
        super.deliver(dc);
        if (haQueue != null) {
            haQueue.deleteManagedInstance(dc);
        }
    }
}
