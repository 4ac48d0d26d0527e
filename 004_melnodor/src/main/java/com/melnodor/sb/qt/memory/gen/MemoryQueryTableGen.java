/*
 * Extends ConcreteQueryTableGen for in-memory tables. After the base generation, it adds a
 * generated table constructor that passes the hidden and visible schemas and the table settings to
 * the superclass, then lets each index generator add its index setup and registration. Index
 * generators are created lazily, one for each application table index in index order, by the
 * subclass's indexGenImpl. The same list serves both constructor generation and removeIndexes.
 */
package com.melnodor.sb.qt.memory.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.gen.ConcreteQueryTableGen;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MemoryQueryTableGen extends ConcreteQueryTableGen {
    /**
     * This stays null until getIndexes first runs.
     */
    private List<MemoryIndexGen> indexes = null;

    public MemoryQueryTableGen(ItemGenerationContext itemGenCtxt, Relation appTable, Class<? extends RuntimeTableImpl<?>> tableClass) {
        super(itemGenCtxt, appTable, tableClass);
    }

    @Override
    public void generate() {
        super.generate();
        // The constructor is added only after the base generate has run.
        tableClass.add(createTableClassCtor());
    }

    private List<MemoryIndexGen> getIndexes() {
        // Index generators are created once and cached. Each MemoryIndexGen constructor adds an
        // inner class and a field to tableClass, so building them twice would add them twice.
        if (indexes == null) {
            List<MemoryIndexGen> indices = new ArrayList<MemoryIndexGen>(getAppTable().getIndexCount());
            for (int i = 0; i < getAppTable().getIndexCount(); i++) {
                TableIndex currIndex = getAppTable().getIndex(i);
                indices.add(indexGenImpl(this, currIndex, tableClass));
            }
            indexes = Collections.unmodifiableList(indices);
        }

        return indexes;
    }

    protected abstract MemoryIndexGen indexGenImpl(MemoryQueryTableGen memoryQueryTable, TableIndex cur, CG.InnerClassDecl tableClass);

    private CG.MethodDecl createTableClassCtor() {
        CG.VarDecl moduleVar =  new CG.VarDecl(Module.class, "containingModule");
        CG.VarDecl pathVar =  new CG.VarDecl(Path.class, "path");

        CG.MethodDecl tableCtor = new CG.MethodDecl(tableClass.name, java.lang.reflect.Modifier.PUBLIC, CG.Type.NULL, new CG.VarDecl[] { moduleVar, pathVar });

        CG.Expr hiddenSchema = CG.literal(getHiddenSchema());
        CG.Expr visibleSchema = CG.literal(getVisibleSchema());
        CG.Expr truncateOnStartup = CG.literal(getAppTable().truncateOnStartup());
        CG.Expr description = CG.literal(getAppTable().getDescription());
        CG.Expr isShared = CG.literal(getAppTable().isShared());
        CG.Expr dataLocation = CG.literal(getAppTable().getDataLocation());
        CG.Expr isReadOnly = CG.literal(getAppTable().isReadOnly());
        // The super call is added first, ahead of every index registration statement that follows.
        tableCtor.add(new CG.CallSuper(moduleVar,
                pathVar,
                 hiddenSchema,
                 visibleSchema,
                 truncateOnStartup,
                description,
                isShared,
                dataLocation,
                isReadOnly));

        for (MemoryIndexGen index : getIndexes()) {
            index.createRuntimeIndex(tableClass, tableCtor);
        }

        return tableCtor;
    }

    CG.Stmt removeIndexes(CG.Expr value, MemoryIndexGen skipIndex) {
        CG.Block block = new CG.Block();
        for (MemoryIndexGen currIndex : getIndexes()) {
            // MemoryIndexGen defines no equals, so this is identity, and only the calling
            // generator's own index is skipped.
            if (currIndex.equals(skipIndex)) {
                continue;
            }
            block.add(currIndex.removeThis(value));
        }
        return block;
    }

    @Override
    protected CG.Expr createNewTableExpr() {
        // The table is created with the current object and a child path named after this table.
        return new CG.New(tableClass.type, new CG.This(), new CG.This().call("getPath").call("child", CG.literal(getName())));
    }
}
