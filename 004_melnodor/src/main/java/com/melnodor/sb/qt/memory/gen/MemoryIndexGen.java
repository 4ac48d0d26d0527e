/*
 * Generates the code for one table index of an in-memory table: a public inner index class and a
 * public field in the generated table class, both added when the generator is constructed.
 * createRuntimeIndex then gives the inner class a constructor and an override of
 * deleteOtherIndexes. It also adds statements to the table constructor that create the index and
 * register it. The remaining methods emit calls on the runtime index, which is fetched from the
 * runtime table by index number. Key lookup and removal are allowed only on the primary index,
 * number 0. Subclasses choose the runtime base class.
 */
package com.melnodor.sb.qt.memory.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.gen.HasherGen;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

public abstract class MemoryIndexGen {
    private final MemoryQueryTableGen qt;
    private final TableIndex appIndex;
    private final CG.InnerClassDecl indexClass;
    private final CG.FieldDecl indexField;

    public MemoryIndexGen(MemoryQueryTableGen memoryQueryTable, TableIndex index, CG.ClassDecl tableClass) {
        qt = memoryQueryTable;
        appIndex = index;

        String name = qt.createUniqueName("Index" + appIndex.getNumber());
        // The base class comes from the subclass, chosen by index type and by whether this is the
        // primary index.
        indexClass = new CG.InnerClassDecl(tableClass, name, java.lang.reflect.Modifier.PUBLIC, getIndexClass(appIndex.getType(), isPrimary()));
        tableClass.add(indexClass);
        
        // The field name is built from the index number, so index 2 becomes "index2"; the class
        // name is made unique through the query table.
        indexField = new CG.FieldDecl(indexClass.type, "index" + appIndex.getNumber(), java.lang.reflect.Modifier.PUBLIC);
        tableClass.add(indexField);
    }

    public void createRuntimeIndex(CG.ClassDecl tableClass, CG.MethodDecl tableCtor) {
        CG.MethodDecl cons = new CG.MethodDecl(indexClass.type.getLastComponent(), java.lang.reflect.Modifier.PUBLIC, null);
        indexClass.add(cons);

        CG.MainClassDecl mainClass = tableClass.getTopClassDecl().getMainClassDecl();
        CG.Expr keySchema = CG.literal(appIndex.getGenKeySchema());
        CG.Expr key = CG.literal(appIndex.getNumber());
        CG.Expr indexFields = appIndex.createIndexFieldArray();
        if (appIndex.getType() == IndexType.BTREE) {
            // BTREE indexes get comparators for ordering, and HASH indexes get a generated hasher;
            // any other type fails the assert.
            cons.add(new CG.CallSuper(new CG.This(tableClass.type), keySchema, key, qt.genComparators(appIndex), indexFields));
        } else {
            assert appIndex.getType() == IndexType.HASH;
            HasherGen hashGen = new HasherGen(mainClass, 
                    qt.getRowDataClass(), 
                    qt.getAppTable().getHiddenSchema());
            // The hasher is generated over the row data class and the hidden schema, keyed by this
            // index's key schema, and then instantiated.
            CG.Expr hasher = hashGen.makeHasher(appIndex.getGenKeySchema()).New();
            cons.add(new CG.CallSuper(new CG.This(tableClass.type), keySchema, key, hasher, indexFields));
        }

        CG.MethodDecl deleteOther = CG.MethodDecl.override(MemoryRuntimeIndex.class, "deleteOtherIndexes");
        indexClass.add(deleteOther);
        // The override removes the value from every index except this one, through
        // MemoryQueryTableGen.removeIndexes.
        deleteOther.add(qt.removeIndexes(deleteOther.getArg(0), this));

        // The field is assigned before registerIndex, so the index instance is registered under
        // its own number.
        tableCtor.add(indexField.assign(new CG.This(), indexClass.type.New()));
        tableCtor.add(new CG.This().call("registerIndex", key, indexField));
    }

    public boolean isPrimary() {
        return appIndex.getNumber() == 0;
    }

    protected abstract Class getIndexClass(IndexType type, boolean isPrimary);

    public CG.Expr getRuntimeIndex() {
        // The index is looked up by number on the runtime table and cast, rather than read from
        // the generated field.
        return new CG.Cast(MemoryRuntimeIndex.class, qt.getRuntimeTable().call("getIndex", CG.literal(appIndex.getNumber())));
    }

    CG.Stmt insert(CG.Expr value) {
        return getRuntimeIndex().call("add", value);
    }

    CG.Stmt removeThis(CG.Expr value) {
        return getRuntimeIndex().call("removeThis", value);
    }

    CG.Expr getRowByKey(CG.Expr key) {
        assert isPrimary();
        // Only a unique index supports getByKey, hence the assert and the cast; the result is cast
        // to the row type.
        return getRuntimeIndex().cast(UniqueRuntimeIndex.class).call("getByKey", key).cast(qt.getRowDataClass().getType());
    }

    public CG.Expr removeRowByKey(CG.Expr key) {
        assert isPrimary();
        return getRuntimeIndex().cast(UniqueRuntimeIndex.class).call("removeByKey", key).cast(qt.getRowDataClass().getType());
    }
}
