package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The target other parallel regions enqueue to when they send tuples to a stream of this region:
 * the tuple is copied (through the field transformer, if any) into the region's queue and
 * delivered to the real target by the region's drain thread.
 */
public class SequencedStreamTarget extends StreamTargetImpl {

    private final StreamTargetSequencer sequencer;
    private final StreamTarget target;
    private final FieldTransformer fieldTransformer;
    private final int id;
    private final AtomicLong queued = new AtomicLong();
    private final AtomicLong maxQueued = new AtomicLong();

    public SequencedStreamTarget(Path path, StreamTargetSequencer sequencer, StreamTarget target,
                                 FieldTransformer fieldTransformer, int id) {
        super(path);
        this.sequencer = sequencer;
        this.target = target;
        this.fieldTransformer = fieldTransformer;
        this.id = id;
    }

    /** Position of this target among the sequencer's targets. */
    public int getId() {
        return id;
    }

    public StreamTarget getTarget() {
        return target;
    }

    /** A copy of the tuple, in the form the target takes; the producer keeps reusing its own. */
    protected DataClassBase copy(DataClassBase dc) throws EvalException {
        if (fieldTransformer != null) {
            return fieldTransformer.transform(dc, fieldTransformer.newOutputDataClass());
        }
        try {
            return dc.clone_2();
        } catch (CloneNotSupportedException e) {
            throw new EvalException(e);
        }
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        publish(copy(dc));
    }

    /** Queues a tuple already in the target's form. */
    protected void publish(DataClassBase copy) {
        queued.incrementAndGet();
        sequencer.publish(new Translator(this, copy));
    }

    /** Called by the drain thread, holding the region's lock. */
    void deliver(DataClassBase dc) throws EvalException {
        queued.decrementAndGet();
        target.enqueue(dc);
    }

    @Override
    public DataClassBase newDataClass() {
        return fieldTransformer != null ? fieldTransformer.newInputDataClass() : target.newDataClass();
    }

    /** Tuples queued and not delivered yet. */
    public long getQueuedCount() {
        return Math.max(0L, queued.get());
    }

    /** Records a queue size for statistics and returns the largest recorded. */
    public long recordCountAndGetMax(long current) {
        return maxQueued.accumulateAndGet(current, Math::max);
    }

    @Override
    public String toString() {
        return "SequencedStreamTarget[" + getPath() + " -> " + target + "]";
    }
}
