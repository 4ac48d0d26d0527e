/*
 * Base for types whose comparison and hashing are delegated to static compareTo and hashCode
 * methods on a per-type utility class given by getUtilClass. Both are final, so subclasses change
 * that behavior only by choosing the utility class.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Util;

public abstract class CFixedRepType extends CType {


    public CFixedRepType(Class valueClass,
						 DataType dataType,
						 Class[] classes) {
        super(valueClass, dataType, classes);
    }

    public abstract Class<?> getUtilClass();

    @Override
        public final CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // Arguments are the left value's components followed by the right's; for single-component
        // types this is compareTo(l0, r0).
        return new CG.StaticMethodCall(getUtilClass(),
                                    "compareTo",
                                    Util.concat(lft.componentRefs(),
                                           rgt.componentRefs()));
    }

    @Override
        public final CG.Expr hashExpr(CG.StmtContainer block, CValue value) {
        // All of the value's components are passed to the utility hashCode in order.
        return
            new CG.StaticMethodCall(getUtilClass(),
                                 "hashCode",
                                 value.componentRefs());
    }

	@Override
	public void setNullWithoutInitializing(CG.StmtContainer block,
			CLValue value)  {
		// For these types, setting null needs no initialization step of its own, so setNull is
		// reused.
		setNull(block, value);
	}
}
