/*
 * Represents booleans as a single byte with three states: 0 for false, 1 for true and 2 for null,
 * so null needs no separate flag. Buffers hold that one byte, and writes pad to a word boundary
 * after it. The external form is a Java boolean obtained by comparing the byte with the true code,
 * while tuple reads come in as a byte through getBooleanAsByte and tuple writes go out as a
 * boolean through setBoolean. coerceDynamically converts runtime objects of other data types to
 * Boolean.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BoolUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public final class CBoolType extends CSimplePrimitiveType {
    /**
     * Byte encodings of the three states; FALSE_EXPR, TRUE_EXPR and NULL_EXPR are the same codes
     * as byte-typed generated literals.
     */
    public static final byte FALSE_VALUE = 0;	
    public static final byte TRUE_VALUE = 1;
    public static final byte NULL_VALUE = 2;

    /**
     * Cast to byte so these literals can be assigned to and compared with the byte component
     * without widening.
     */
    public static final CG.Expr FALSE_EXPR
            = CG.literal(FALSE_VALUE).cast(CG.Type.BYTE);
    public static final CG.Expr TRUE_EXPR
            = CG.literal(TRUE_VALUE).cast(CG.Type.BYTE);
    public static final CG.Expr NULL_EXPR
            = CG.literal(NULL_VALUE).cast(CG.Type.BYTE);

    /**
     * Index of the only component, the state byte.
     */
    public static final  int BYTE_INDEX = 0;

    CBoolType() {
        super(
                byte.class,
                DataType.BOOL);
    }

    @Override
    protected boolean supportZeroCopy() { return true; }

    @Override
    public Class<?> getUtilClass() {
        return BoolUtil.class;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.BooleanEval.class;
    }
    @Override
    public String getCacheGetterMethod() {
        return "getBooleanEvalCache";
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen, CValue value) {
        // Writes the state byte, then pads to a word boundary.
        block.add(dataGen.writeByte(value(value).cast(byte.class)));
        block.add(dataGen.advanceToWordBoundary());
    }

    @Override
    public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
        block.add(decl.assign(BYTE_INDEX, bog.getPrimitive(CG.Type.BYTE, foffset)));
        // Reports the data type's size as the number of bytes consumed.
        return CG.literal(this.getDataType().getSize());
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // Only the true code maps to true, so the null code 2 also yields false here, since 2 == 1
        // is false.
        return CG.Op.EQ(value(value), TRUE_EXPR);
    }

    public CG.Expr toByteExpression(CValue value) {
        // Returns the raw state byte, the null code included.
        return value(value);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, final CG.Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public CG.Expr componentRef(int i) {
                // A byte-typed expression is taken as an already encoded state; a boolean is
                // mapped to 1 or 0, so this path never produces the null code.
                return CG.Type.BYTE.equals(expr.getType())
                        ? expr
                                : CG.Op.TERNARY(expr, TRUE_EXPR, FALSE_EXPR);
            };
        };
    }

    @Override
    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // Only the true code prints "true"; every other byte prints "false".
        return CG.Op.TERNARY(
                CG.Op.EQ(value(value), TRUE_EXPR),
                CG.literal("true"),
                CG.literal("false"));
    }

    @Override
    public String toString() {
        return "bool";
    }

    @Override
    public CG.Expr nullRepresentation() {
        return NULL_EXPR;
    }

    public void assignNullOrValue(CG.StmtContainer block, CVarDecl dest, CG.Expr isNull, CG.Expr isTrue) {

        // isNull is tested before isTrue, so null wins whatever isTrue is; isNull false with
        // isTrue true stores 1.
        block.add(dest.assign(
                CBoolType.BYTE_INDEX,
                CG.Op.TERNARY(
                        isNull,
                        CBoolType.NULL_EXPR,
                        CG.Op.TERNARY(isTrue, CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR))));
    }


    @Override
    public CG.Type getExternalExpressionType() {
        return CG.Type.BOOLEAN;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // Tuple reads go through the getDataFromTuple override below; this hook contains only an
        // assertion.
        assert false;
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        // toExternalExpression does not use its context or exception class, so null is passed for
        // both.
        block.add(tuple.call("setBoolean", field, toExternalExpression(cValue, null, null)));
    }

    @Override
    public void getDataFromTuple(GenerationContext block, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple supplies the state byte directly, so no boolean-to-byte mapping is needed.
        block.add(decl.assign(BYTE_INDEX, tuple.call("getBooleanAsByte", field)));
    }

    @Override
    public CValue zero() {
        // The zero of bool is the literal false.
        return CValue.literal(false);
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forBool();
    }

    @Override
    public Class getJavaObjectClass() {
        return Boolean.class;
    }

    @Override
    public boolean equals(Object other){
        return super.defaultEquals(other);
    }

    /**
     * Coerce a value of the indicated type to this Bool type dynamically.
     * <p><ul>
     * <li> BOOL: The same value.
     * <li> INT: false iff the value is 0.
     * <li> LONG: false iff the value is 0.
     * <li> DOUBLE: false iff the value is 0.0.
     * <li> STRING: the result of {@link Boolean#parseBoolean(String)}.
     * </ul><p>
     * @param value A value to coerce to this type.
     * @param valueType The type of the given value.
     * @param loc The location of the value, for exceptions.
     * @returns A value of this type.
     */
    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException{
        // A null input returns null before the switch, so none of the casts below ever sees null.
        if ( value == null )
            return null;

        switch(valueType.getDataType()){

        case BOOL:
            return value;

        case INT:
            // Any nonzero int is true; for example 0 gives false and -3 gives true.
            return ((Number)value).intValue() != 0;

        case LONG:
            return ((Number)value).longValue() != 0;

        case DOUBLE:
            // Uses != 0, so -0.0 gives false while NaN gives true.
            return ((Number)value).doubleValue() != 0;

        case STRING:
            // parseBoolean is true only for "true" in any letter case, so "yes" or "1" gives
            // false.
            return Boolean.parseBoolean((String)value);

        default:
            // Any data type not listed above cannot be coerced and fails at evaluation time.
            throw new EvalException("Cannot coerce value of type " +
                    valueType + " to type " + this);
        }
    }
}
