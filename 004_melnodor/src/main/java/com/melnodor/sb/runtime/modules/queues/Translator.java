package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.disruptor.EventTranslator;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Writes one tuple for one target into a ring buffer slot when it is published.
 */
public final class Translator implements EventTranslator<RingBufferHolder.Slot> {

    private final SequencedStreamTarget target;
    private final DataClassBase data;

    public Translator(SequencedStreamTarget target, DataClassBase data) {
        this.target = target;
        this.data = data;
    }

    @Override
    public void translateTo(RingBufferHolder.Slot slot, long sequence) {
        slot.target = target;
        slot.data = data;
    }
}
