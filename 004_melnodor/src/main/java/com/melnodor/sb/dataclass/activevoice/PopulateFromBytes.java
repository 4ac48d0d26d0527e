/*
 * Fills a data class from a byte array; IDataClassBase.populateFromBytes passes its position as
 * opCode and returns this result.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.ByteArrayUtils;

public interface PopulateFromBytes {
    public int transform(IDataClassBase dataClass, byte array[],
            ByteArrayUtils bau, int opCode, RuntimeEnv env)
    throws StreamBaseException;
}
