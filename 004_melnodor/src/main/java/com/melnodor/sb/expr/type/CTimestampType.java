/*
 * Generates code for the TIMESTAMP expression type, whose runtime value is a single long
 * component. It emits statements that move that long between byte buffers, tuples and output
 * streams. At the edges it converts between the raw long and Timestamp objects:
 * toExternalExpression wraps the long through TimestampOps.Timestamp_create, and
 * fromExternalExpression accepts either a long expression or an object that exposes getValue.
 * Method-call operands skip the wrapping and use the superclass conversions, so they see the plain
 * long form.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.TimestampUtil;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

/**
 * CType representing the TIMESTAMP type, represented at runtime as a single long.
 */
public final class CTimestampType extends CSimplePrimitiveType {

    /* package-private */
    CTimestampType() {
        super(long.class, DataType.TIMESTAMP);
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    @Override
    public Class<?> getUtilClass() {
        return TimestampUtil.class;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.TimestampEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getTimestampEvalCache";
    }

    @Override
    public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
        // Component 0 is read as a primitive long at foffset. The returned literal is the data
        // type's fixed size, which tells the caller how many buffer bytes the field used.
        block.add(decl.assign(0, bog.getPrimitive(CG.Type.LONG, foffset)));
        return CG.literal(getDataType().getSize());
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeLong(value(value)));
    }

    @Override
    public void getDataFromTuple(GenerationContext ctxt, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        ctxt.add(decl.assign(0, tuple.call("getTimestampAsLong", field)));
    }

    @Override
    public Object fromMethodCallObject(Object value) {
        // A null becomes a typed null Timestamp. A Long is wrapped in a Timestamp only when the
        // method-call operand type is LONG. Any other value passes through unchanged.
        if (value == null) {
            return (Timestamp)null;

        } else if (CG.Type.LONG.equals(getMethodCallOpType()) && (value instanceof Long)) {
            return Timestamp.setValue((Long) value);

        } else {
            return value;
        }
    }

    @Override
    public Object toMethodCallObject(Object value) {
        if (value == null) {
            return null;
        } else {
            // Non-null values must be Timestamp instances, because the cast throws
            // ClassCastException otherwise. The result is the long held by the Timestamp.
            return ((Timestamp) value).getValue();
        }
    }

    @Override
    public String toString() {
        return "timestamp";
    }

    @Override
    public CValue zero() {
        return CValue.literal(Timestamp.secs(1L, 0L));
    }

    @Override
    public CG.Expr nullRepresentation() {
        return TimestampOps.NULL_TIMESTAMP_EXPR;
    }

    @Override
    public CG.Type getExternalExpressionType() {
        return CG.Type.TIMESTAMP;
    }

    /** Assign an expression of Type.LONG representing a timestamp to the given value */
    public static void fromLongExpression(CG.StmtContainer stmtContainer, CLValue value, CG.Expr timestampAsLong) {
        // The long expression is stored as component 0 as it stands, with no conversion, because
        // the runtime representation is already that long.
        value.assign(stmtContainer, 0 /*componentIndex*/, timestampAsLong);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, final CG.Expr expr) {
        // The wrapper has a single component, so componentRef accepts only index 0.
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public CG.Expr componentRef(int i) {
                assert i == 0;
                // A LONG-typed expression is used directly, and any other expression is taken as
                // an object and unwrapped with getValue(). Both raw longs and Timestamp objects
                // are therefore accepted.
                return CG.Type.LONG.equals(expr.getType())
                         ? expr
                         : expr.call("getValue");
            }
        };
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // The long component is wrapped into an object, and stringExprImpl depends on this to call
        // toString on the object rather than on the long.
        return new CG.StaticMethodCall(TimestampOps.class, "Timestamp_create", value(value));
    }

    /**
     * @param value a TIMESTAMP value
     * @param genCtxt currently unused
     * @return an expression for the long representation of the timestamp
     */
    public CG.Expr toExternalExpressionAsLong(CValue value, GenerationContext genCtxt) {
        // Returns the bare long component without the Timestamp_create wrapping that
        // toExternalExpression adds.
        return value(value);
    }

    @Override
    public Class<Timestamp> getJavaObjectClass() {
        return Timestamp.class;
    }

    @Override
    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return toExternalExpression(value, genCtxt, null).call("toString");
    }

    @Override
    public CG.Expr toMethodCallOpType(CValue value, GenerationContext genCtxt) {
        // Calls the superclass conversion on purpose, bypassing this class's Timestamp-wrapping
        // override, so method calls receive the plain representation.
        return super.toExternalExpression(value, null, null);
    }

    @Override
    public CG.Type getMethodCallOpType() {
        return CG.Type.forClass(getClass(0));
    }

    @Override
    public CType getMethodCallOpCType() {
        return CType.LONG;
    }

    @Override
    public CValue fromMethodCallOpType(GenerationContext block, CG.Expr expr) {
        // The superclass version is used for the same reason as in toMethodCallOpType: the operand
        // arrives as the plain representation, not as a Timestamp object.
        return super.fromExternalExpression(block, expr);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(decl.assign(0, tuple.call("getTimestampAsLong", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        // TupleUtil.setTimestamp receives the long component, not a Timestamp object.
        block.add(new CG.StaticMethodCall(TupleUtil.class, "setTimestamp", tuple, field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        // Addition and standard deviation are reported as supported, while isNumeric below is
        // false, so these capabilities are flagged separately from numeric status.
        return true;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public boolean isStdDevable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forTimestamp();
    }

    @Override
    public boolean equals(Object other) {
        return super.defaultEquals(other);
    }

    public static CG.Expr isInterval(CValue timeval) {
        // Precondition: timeval must be of TIMESTAMP type, since its component 0 is passed
        // straight to TimestampOps.isInterval as the long value.
        assert timeval.getType() == CType.TIMESTAMP;
        return new CG.StaticMethodCall(TimestampOps.class, "isInterval", timeval.componentRef(0));
    }
}
