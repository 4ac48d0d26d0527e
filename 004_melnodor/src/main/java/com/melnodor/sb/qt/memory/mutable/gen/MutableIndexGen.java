/*
 * Chooses the runtime index class behind each index of a generated mutable in-memory table. The
 * choice depends on the index type and on whether keys must be unique, and is made by overriding
 * getIndexClass from MemoryIndexGen.
 */
package com.melnodor.sb.qt.memory.mutable.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeSetIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

class MutableIndexGen extends MemoryIndexGen {

    public MutableIndexGen(MemoryQueryTableGen memoryQueryTable,
                           TableIndex index,
                           CG.ClassDecl tableClass) {
        super(memoryQueryTable, index, tableClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Class getIndexClass(IndexType type, boolean requireUniqueKeys) {
        // HASH with unique keys gives HasherSetIndex, and BTREE without unique keys gives
        // RangeTreeMultiSetIndex. Any other constant falls through to the exception, and a null
        // type throws NullPointerException at the switch itself.
        switch (type) {
            case HASH:  return requireUniqueKeys ? HasherSetIndex.class : HasherMultiSetIndex.class;
            case BTREE: return requireUniqueKeys ? RangeTreeSetIndex.class : RangeTreeMultiSetIndex.class;
        }
        throw new IllegalArgumentException("TableIndex type "+type+" is invalid.");
    }
}
