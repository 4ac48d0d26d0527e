package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * Class for use with streams that will throw away their data.
 */
public class NullStreamTarget extends StreamTargetImpl {

    protected NullStreamTarget(Path path) {
        super(path);
    }

    /**
     * Every tuple is dropped here without being queued, checked or reported.
     */
    @Override
    public void enqueue(DataClassBase dc) throws EvalException {}

    @Override
    public DataClassBase newDataClass() {
        // No data class is ever produced, so callers always get null.
        return null;
    }
}
