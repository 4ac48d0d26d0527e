/*
 * Generates index code for shadowing tables by choosing the runtime index class from the index
 * kind and from whether keys must be unique.
 */
package com.melnodor.sb.qt.memory.shadowing.gen;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingHashMultiSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingHashSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRangeTreeSetIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

class ShadowingIndexGen extends MemoryIndexGen {
    static {
        // The static initializer runs UnsafeClojureUtil.forceLoad once, when this class is first
        // initialized.
        UnsafeClojureUtil.forceLoad();
    }

    public ShadowingIndexGen(MemoryQueryTableGen memoryQueryTable, TableIndex index, CG.ClassDecl tableClass) {
        super(memoryQueryTable, index, tableClass);
    }

    @Override
    protected Class getIndexClass(IndexType type, boolean requireUniqueKeys) {
        // HASH maps to a hash set or hash multiset, and BTREE maps to a range tree set or
        // multiset, with the set form used when keys must be unique. Any other kind throws
        // IllegalArgumentException.
        switch (type) {
            case HASH:
                return requireUniqueKeys ? ShadowingHashSetIndex.class : ShadowingHashMultiSetIndex.class;
            case BTREE:
                return requireUniqueKeys ? ShadowingRangeTreeSetIndex.class : ShadowingRangeTreeMultiSetIndex.class;
            default:
                throw new IllegalArgumentException("TableIndex type " + type + " is invalid.");
        }
    }
}
