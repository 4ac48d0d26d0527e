/*
 * Destination identified by a path that accepts filled data-class instances through enqueue and
 * creates fresh ones; TARGET_METHODNAME holds the enqueue method's name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

public interface StreamTarget {
    public abstract void enqueue(DataClassBase dc) throws EvalException;
    
    public static final String TARGET_METHODNAME = "enqueue";

    public Path getPath();
	public abstract DataClassBase newDataClass();
    
}
