/*
 * Writes a data class into a byte buffer; IDataClassBase.serializeToBytes passes its tupleId as
 * opCode.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

public interface SerializeToBytes {
    public int transform(IDataClassBase dataClass,
            ByteOrderedDataOutput buffer, int opCode)
    throws EvalException;
}
