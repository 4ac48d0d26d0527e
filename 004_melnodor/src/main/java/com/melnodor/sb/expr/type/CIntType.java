/*
 * Describes the 32-bit int type to the expression code generator. It pairs Java's int with
 * DataType.INT and supplies 0 as both default and zero. It emits statements that write an int to a
 * data buffer, read one at a byte offset, and read or set a tuple field through getInt and setInt.
 * It also names the int evaluator interface and cache getter, and at run time converts values of
 * other data types to boxed Integers.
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
import com.melnodor.sb.expr.util.IntUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * CType representing the INT type, a 32-bit integer, represented at runtime as an int.
 */
public final class CIntType extends CPrimitiveType {

    CIntType() {
        // Links the Java primitive int with DataType.INT; the constructor is package-private, so
        // only code in this package creates instances.
        super(int.class, DataType.INT);
    }

    @Override
    public Class<?> getUtilClass() {
        return IntUtil.class;
    }

    @Override
    public CG.Expr defaultExpr() {
        return CG.literal(0);
    }

    @Override
    public CValue zero() {
        return CValue.literal(0);
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block,
                                       DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeInt(value(value)));
    }

    @Override
    public void primitiveGenerateGetDataImpl(CG.StmtContainer block,
            ByteOpGenerator bog, CG.Expr foffset, CLValue decl) {
        block.add(decl.assign(0, bog.getPrimitive(CG.Type.INT, foffset)));
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block,
                                        CG.Expr tuple, CG.Expr field, CLValue decl,
                                        Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getInt", field));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.IntEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        // A plain method name rather than a method reference, so the compiler does not check that
        // a method with this name exists.
        return "getIntEvalCache";
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block,
                                      CG.Expr tuple, CG.Expr field, CValue cValue,
                                      Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setInt", field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forInt();
    }

    @Override
    public Class getJavaObjectClass() {
        return Integer.class;
    }

    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
        // A null of any source type stays null, so none of the casts below ever sees null.
        if (value == null)
            return null;

        // The value must already be the boxed Java object of valueType; any other class fails with
        // a ClassCastException in the casts below.
        switch (valueType.getDataType()) {
        case BOOL:
            // true becomes 1 and false becomes 0.
            return ((Boolean)value).booleanValue() ? 1 : 0;
        case LONG:
        	// The low 32 bits are kept, as a Java (int) cast does.
        	return ((Number)value).intValue();
        case DOUBLE:
        	// Truncated toward zero, as a Java (int) cast does.
        	return ((Number)value).intValue();
        case INT:
            return value;
        case STRING:
            // Whitespace is trimmed first, so " 42 " gives 42; text such as "4.2" or "3000000000"
            // throws NumberFormatException, which is unchecked and is not turned into an
            // EvalException.
            return Integer.parseInt(((String)value).trim());
        default:
            throw new EvalException("Cannot coerce value of type " + valueType + " to type int");
        }
    }
}
