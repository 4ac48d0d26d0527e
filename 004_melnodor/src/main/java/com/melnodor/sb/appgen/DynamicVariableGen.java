/*
 * Pairs a field declaration with the object expression that owns it, so callers can get an
 * assignable reference to that field on the default object or on another one.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;

class DynamicVariableGen {
    private final CFieldDecl currentValue; // the current value, if there is one
    private final CG.Expr obj;

    DynamicVariableGen(CFieldDecl currentValue, CG.Expr obj) {
        this.currentValue = currentValue;
        this.obj = obj;
    }
    
    CLValue fieldRef() {
        return currentValue.select(obj);
    }
    
    CLValue fieldRef(CG.Expr containingObj) {
        return currentValue.select(containingObj);
    }
}
