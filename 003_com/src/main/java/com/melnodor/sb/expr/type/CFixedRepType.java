/*
 * Base for types whose comparison and hashing are delegated to static compareTo and hashCode
 * methods on a per-type utility class, which receive the value's component expressions.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Util;

/**
 * Extension to CType for those that have fixed representations
 *
 */
public abstract class CFixedRepType extends CType {

    public CFixedRepType(Class valueClass, DataType dtype, Class[] interfaces) {
        super(valueClass, dtype, interfaces);
    }

    public abstract Class<?> getUtilClass();

    @Override
    public final CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // Left components come before right ones, so a two-component type emits compareTo(l0, l1,
        // r0, r1).
        return new CG.StaticMethodCall(getUtilClass(), "compareTo",
                Util.concat(lft.componentRefs(), rgt.componentRefs()));
    }

    public final CG.Expr hashExpr(CG.StmtContainer block, CValue value) {
        return new CG.StaticMethodCall(getUtilClass(), "hashCode", value.componentRefs());
    }

    @Override
    public void setNullWithoutInitializing(CG.StmtContainer block, CLValue value) {
        // For these types, resetting without initializing is the same as the normal setNull.
        setNull(block, value);
    }
}
