/*
 * Builds a new tuple from a data class, as called by IDataClassBase.serializeToTupleImpl.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.CaptureManager;

public interface SerializeToTuple {
    public Tuple transform(IDataClassBase source, CaptureManager captureManager)
    	throws TupleException;
}
