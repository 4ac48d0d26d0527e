/*
 * At construction, creates a shared data class for the lock set's key schema and adds two fields
 * to the class being generated: a HashMap and an int size counter starting at 0. Both field names
 * are built from the mangled lock-set name.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.runtime.LockSet;

import java.util.HashMap;

public class LockSetGen {
    //
    // Code Generation smarts for manipulating locksets
    final public LockSet lockset;
    final public CG.FieldDecl sizeField;
    public CG.FieldDecl hashDecl;
    public DataClassGen keyClass;

    LockSetGen(LockSet lockset, CG.ClassDecl clazz) {
        this.lockset = lockset;

        this.keyClass = DataClassCache.createSharedDataClass(lockset.getKeySchema());

        hashDecl = new CG.FieldDecl(HashMap.class, hashFieldName(), 1, new CG.New(HashMap.class));
        clazz.add(hashDecl);

        sizeField = new CG.FieldDecl(CG.Type.INT, "ls_size_" + mangleName(), 0, CG.literal(0));
        clazz.add(sizeField);       
    }
    private final String hashFieldName() {
        return "ls_h_" + mangleName();
    }

	private final String mangleName() {
		return AppGenUtil.mangle(lockset.getName());
	}
}
