/*
 * Sets a data class's state from a tuple; IDataClassBase.populateFromTuple calls it with the data
 * class itself as thiz.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

public interface PopulateFromTuple {
	public void transform(IDataClassBase thiz, CaptureManager captureManager, 
			Tuple tuple, RuntimeEnv runtimeEnv) throws TupleException;
}
