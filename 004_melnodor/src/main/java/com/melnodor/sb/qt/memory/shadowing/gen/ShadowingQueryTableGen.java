/*
 * Configures memory table generation for shadowing tables: the parent generator is told to use
 * ShadowingRuntimeTable, and each index is given a ShadowingIndexGen.
 */
package com.melnodor.sb.qt.memory.shadowing.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRuntimeTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

/**
 * Manages the creation of the index generators for
 * a {@link ShadowingRuntimeTable}.
 */
public class ShadowingQueryTableGen extends MemoryQueryTableGen {
    public ShadowingQueryTableGen(ItemGenerationContext itemGenCtxt, Relation appTable) {
        super(itemGenCtxt, appTable, ShadowingRuntimeTable.class);
    }
    
    @Override
    protected MemoryIndexGen indexGenImpl(MemoryQueryTableGen memoryQueryTable, TableIndex currIndex,
            CG.InnerClassDecl tableClass) {
        // Delegates the choice of index class for currIndex to ShadowingIndexGen.
        return new ShadowingIndexGen(memoryQueryTable, currIndex, tableClass);
    }
}
