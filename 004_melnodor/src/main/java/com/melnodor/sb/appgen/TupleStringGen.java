/*
 * Declares the output formats for tuple strings and builds a declaration for a
 * `createTupleStringSafe` method that returns a String, takes a String and a Format, and is bound
 * to the input schema and the generation context's containing module.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;

public class TupleStringGen {
    public static enum Format {
        LEGACY_ERROR,
        JSON,
        CSV
    }
    /**
     * The declaration's module comes from the generator's item generation context, so the result
     * is tied to whichever module that context currently holds.
     */
    public static CMethodDecl getTupleStringMethod(AppGenerator appGen, Schema inputSchema) {
    	ItemGenerationContext itemGenCtxt = appGen.getItemGenCtxt();
        return MethodFactory.newDecl(String.class, "createTupleStringSafe",
            0,
            new CG.Type[] {CG.Type.forClass(String.class), CG.Type.forClass(Format.class)},
            inputSchema, itemGenCtxt.getContainingModule());
    }
}
