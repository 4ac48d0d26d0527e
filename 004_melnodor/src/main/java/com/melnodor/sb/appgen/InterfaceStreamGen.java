/*
 * Holds a method declaration and schema pair as the stream description of an interface, set once
 * at construction and returned unchanged through the IStreamGen getters.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

public class InterfaceStreamGen implements IStreamGen {
    
    private CMethodDecl methodDecl;
    private Schema schema;
    
    public InterfaceStreamGen(CMethodDecl methodDecl,
                              Schema schema) {
        this.methodDecl = methodDecl;
        this.schema = schema;
    }
    
    @Override
    public CMethodDecl getMethodDecl() {
        return methodDecl;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

}
