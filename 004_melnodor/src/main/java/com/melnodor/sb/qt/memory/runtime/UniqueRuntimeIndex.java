package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;

/** 
 * Additional operations on a runtime index that returns a single record. 
 */
public interface UniqueRuntimeIndex extends RuntimeIndex {

    /** Retrieve a row by its primary key, or return null.
     */
    DataClassBase getByKey(DataClassBase key);

    /** Delete a row matching the given primary key.
     * @return the deleted row for the given key, or null.
     */
    DataClassBase removeByKey(DataClassBase key);

}
