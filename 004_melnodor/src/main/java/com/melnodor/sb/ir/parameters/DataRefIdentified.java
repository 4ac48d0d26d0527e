package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;

/**
 * IR elements that support this interface return a DataRefId.
 */
public interface DataRefIdentified extends IrObj {

    /**
     * @return The reference ID.
     */
    public String getDataRefId();
}
