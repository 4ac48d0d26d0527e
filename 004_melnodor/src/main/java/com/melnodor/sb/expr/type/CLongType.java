/*
 * Describes the 64-bit long type to the expression code generator in the same shape as the int
 * type. Java long is paired with DataType.LONG, 0L is the default and zero, and generated
 * statements write or read a long in a data buffer or a tuple field through getLong and setLong.
 * Run-time coercion turns values of other data types into boxed Longs.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.LongUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * CType representing the LONG type, a 64-bit integer, represented at runtime as a long.
 */
public final class CLongType extends CPrimitiveType {

    CLongType() {
        super(long.class, DataType.LONG);
    }

    @Override
    public Class<?> getUtilClass() {
        return LongUtil.class;
    }

    @Override
    public CG.Expr defaultExpr() {
        // The long literal 0L, so the generated default expression has type long rather than int.
        return CG.literal(0L);
    }

    @Override
    public CValue zero() {
        return CValue.literal(0L);
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block,
                                       DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeLong(value(value)));
    }

    @Override
    public void primitiveGenerateGetDataImpl(CG.StmtContainer block,
            ByteOpGenerator bog, CG.Expr foffset, CLValue decl) {
        block.add(decl.assign(0, bog.getPrimitive(CG.Type.LONG, foffset)));
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block,
                                        CG.Expr tuple, CG.Expr field, CLValue decl,
                                        Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getLong", field));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.LongEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getLongEvalCache";
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block,
                                      CG.Expr tuple, CG.Expr field, CValue cValue,
                                      Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setLong", field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forLong();
    }

    @Override
    public Class getJavaObjectClass() {
        return Long.class;
    }

    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
        // Null of any source type is returned as null before any cast is tried.
        if (value == null)
            return null;

        switch (valueType.getDataType()) {
        case BOOL:
            // Casting both branches to long makes the ternary box to Long; with plain 1 and 0 it
            // would box to Integer, even though getJavaObjectClass reports Long.
            return ((Boolean)value).booleanValue() ? (long) 1 : (long) 0;
        case INT:
        	// Widening from int is exact, e.g. -5 becomes -5L.
        	return ((Number)value).longValue();
        case DOUBLE:
        	// Truncated toward zero, as a Java (long) cast does.
        	return ((Number)value).longValue();
        case LONG:
            // Already a long, so the same object is returned as is.
            return value;
        case STRING:
            // After trimming, "9000000000" parses because it fits in 64 bits, while "1.5" or a
            // number beyond the long range throws an unchecked NumberFormatException.
            return Long.parseLong(((String)value).trim());
        default:
            throw new EvalException("Cannot coerce value of type " + valueType + " to type long");
        }
    }
}
