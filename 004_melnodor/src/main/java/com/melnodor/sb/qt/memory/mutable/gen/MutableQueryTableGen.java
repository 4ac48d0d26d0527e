/*
 * Generates table code on top of MutableRuntimeTable and pairs each table index with a
 * MutableIndexGen, which in turn picks the hash or range-tree index classes of the mutable runtime
 * package.
 */
package com.melnodor.sb.qt.memory.mutable.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableRuntimeTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

/**
 * Code generator for tables backed by {@link MutableRuntimeTable}.
 */
public class MutableQueryTableGen extends MemoryQueryTableGen {

    public MutableQueryTableGen(ItemGenerationContext itemGenCtxt, Relation appTable) {
        super(itemGenCtxt, appTable, MutableRuntimeTable.class);
    }

    @Override
    protected MemoryIndexGen indexGenImpl(MemoryQueryTableGen memoryQueryTable,
                                          TableIndex currIndex,
                                          CG.InnerClassDecl tableClass) {
        // Each index gets its own MutableIndexGen, sharing the owning table generator and the
        // generated table class.
        return new MutableIndexGen(memoryQueryTable, currIndex, tableClass);
    }
}
