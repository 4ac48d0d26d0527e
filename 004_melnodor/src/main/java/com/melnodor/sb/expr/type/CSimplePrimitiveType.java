/*
 * Models a primitive type stored in a single component, where null is encoded as one reserved
 * value of that component rather than a separate flag. Null tests compare the component with
 * nullRepresentation, setNull writes that value, and the null value object returns it. External
 * expressions pass through unchanged in both directions.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

/**
 * Primitive type whose null value is a reserved value of its single component.
 */
public abstract class CSimplePrimitiveType extends CFixedRepType {

    protected static final int VALUE_INDEX = 0;

    /**
     * The stored class may differ from valueClass; the two-argument constructor uses valueClass
     * for both.
     */
    public CSimplePrimitiveType(Class<?> valueClass, DataType dataType, Class<?> repClass) {
        super(valueClass, dataType, new Class[]{repClass});
    }

    public CSimplePrimitiveType(Class<?> valueClass, DataType dataType) {
        this(valueClass, dataType, valueClass);
    }

    public final Expr value(CValue value) {
        return value.componentRef(VALUE_INDEX);
    }

    public abstract Expr nullRepresentation();

    protected Expr isNullRepresentation(Expr expr) {
        return CG.Op.EQ(expr, nullRepresentation());
    }

    @Override
    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                assert i == VALUE_INDEX;
                return CSimplePrimitiveType.this.nullRepresentation();
            }
        };
    }

    @Override
    public String getClassName(int i) {
        return "value";
    }

    /**
     * Overwrites the stored value with the reserved one, since no other null state exists.
     */
    @Override
    public void setNull(StmtContainer block, CLValue value) {
        block.add(value.assign(VALUE_INDEX, nullRepresentation()));
    }

    /**
     * Because null is only a reserved value, any stored or external value equal to
     * nullRepresentation tests as null.
     */
    @Override
    protected Expr nullExprImpl(CValue decl) {
        return isNullRepresentation(value(decl));
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return new CG.StaticMethodCall(CG.Type.STRING, "valueOf", value(value));
    }

    @Override
    public String toString() {
        return getClass(VALUE_INDEX).getName();
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return value.componentRef(VALUE_INDEX);
    }

    /**
     * The expression becomes the component directly, with no separate null check; only index 0 is
     * valid.
     */
    @Override
    public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public Expr componentRef(int i) {
                assert i == VALUE_INDEX;
                return expr;
            }
        };
    }

    @Override
    public CG.Type getExternalExpressionType() {
        return CG.Type.forClass(getClass(VALUE_INDEX));
    }

}
