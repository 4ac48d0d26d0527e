/*
 * Abstract base for parameter nodes that are both BaseIr objects and DataRefIdentified, so each
 * reports a reference ID.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.util.LocatedItem;

public abstract class DataParamsIr extends BaseIr implements DataRefIdentified {

    public DataParamsIr(final LocatedItem location) {
        super(location);
    }

}
