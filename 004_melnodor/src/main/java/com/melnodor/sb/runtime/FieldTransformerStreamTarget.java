package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * Maps each tuple onto the schema of the stream behind it before passing it on.
 */
public class FieldTransformerStreamTarget implements StreamTarget {
    private final FieldTransformer transformer;
    private final StreamTarget target;

    public FieldTransformerStreamTarget(FieldTransformer transformer, StreamTarget target) {
        this.transformer = transformer;
        this.target = target;
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        target.enqueue(transformer.transform(dc));
    }

    @Override
    public Path getPath() {
        return target.getPath();
    }

    /** A data class of the schema the tuples come in with. */
    @Override
    public DataClassBase newDataClass() {
        return transformer.newInputDataClass();
    }

    @Override
    public String toString() {
        return "FieldTransformerStreamTarget -> " + target;
    }
}
