/*
 * Describes blob values for generated code, where each value has one component at index 0 that
 * holds a ByteArrayView, or null for a null blob. In a buffer a blob is a 4-byte int length
 * followed by its bytes, padded to a word boundary. getDataFromBufferImpl reads that layout
 * through a ByteOpGenerator, and putDataToBufferImpl writes the same layout through a
 * DataOutputGen. Tuple access goes through getBlobBuffer and setBlobBuffer, external expressions
 * pass the view itself, and coercion to string decodes the copied bytes with StrGen.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.BlobUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public final class CBlobType extends CFixedRepType {
    /**
     * Index of the only component; getClassName and the external-expression value reject any other
     * index.
     */
    public static final int VALUE_INDEX = 0;

    CBlobType() {
        // Passes byte[] as the value class and a single ByteArrayView component class.
        super(byte[].class, DataType.BLOB, new Class[] {ByteArrayView.class});
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Class<?> getUtilClass() {
        return BlobUtil.class;
    }

    @Override
    public CValue createNullValue() {
        // The null value's component is null cast to the component class, so the generated
        // expression has a definite type instead of a bare null.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public CG.Expr componentRef(int i) {
                return new CG.Cast(CBlobType.this.getClass(0), CG.Null);
            }
        };
    }

    @Override
    public String getClassName(int i) {
        if (i == VALUE_INDEX) {
            return "value";
        }
        // Any index other than VALUE_INDEX is rejected.
        throw new IllegalArgumentException("Only 1 class");
    }

    @Override
    public void setNull(CG.StmtContainer block, CLValue value) {
        // A null blob is a null view reference, which is exactly what nullExprImpl tests for.
        block.add(value.assign(VALUE_INDEX, CG.Null));
    }

    @Override
    protected CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
        // Reads the 4-byte int length prefix stored at foffset.
        CG.VarDecl length = new CG.VarDecl(CG.Type.INT, "blobLen", bog.getPrimitive(CG.Type.INT, foffset));
        length.setFinal();
        block.add(length);
        // The destination array must be allocated with the prefix length before bog.getArray runs,
        // because getArray fills the component's array; with ByteArrayOpGenerator the copy length
        // is taken from that array's length.
        block.add(
                decl.assign(VALUE_INDEX, new CG.StaticMethodCall(ByteArrayView.class,
                        "makeView",
                        new CG.NewArray(CG.Type.BYTE, length.ref()))));
        // blob bytes follow the 4-byte length prefix
        CG.Expr dataOffset = CG.Op.ADD(foffset, CG.literal(4));
        bog.getArray(block, dataOffset, decl.componentRef(VALUE_INDEX).call("array"));
        // Returns the bytes consumed, prefix included, rounded to a word; a 5-byte blob gives 5 +
        // 4 = 9 before rounding.
        return BitOpsGen.roundToWord(CG.Op.ADD(length.ref(), CG.literal(4)));
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen, CValue value) {
        // Writes the same layout that getDataFromBufferImpl reads back: int length, raw bytes,
        // then padding to the word boundary.
        block.add(dataGen.writeInt(getLength(value)));
        block.add(dataGen.writeBytes(value.componentRef(VALUE_INDEX)));
        block.add(dataGen.advanceToWordBoundary());
    }

    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        return decl.componentRef(VALUE_INDEX).isNull();
    }

    @Override
    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // Formats the copied bytes with Arrays.toString, so a blob holding bytes 1 and 2 prints as
        // "[1, 2]".
        return new CG.StaticMethodCall(Arrays.class, "toString",
                value.componentRef(VALUE_INDEX).call("copyBytes"));
    }

    @Override
    public String toString() {
        return "blob";
    }

    public static CG.Expr toByteArrayView(CValue value) {
        return value.componentRef(VALUE_INDEX);
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return toByteArrayView(value);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, final CG.Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public CG.Expr componentRef(int i) {
                if (i == VALUE_INDEX) {
                    // A null input gives a null component without calling copy; a non-null input
                    // has copy called on it.
                    return new CG.Op.Ternary(expr.isNull(), CG.Null, expr.call("copy"));
                }
                // Only VALUE_INDEX exists for this value.
                throw new IllegalArgumentException();
            }
        };
    }

    @Override
    public CG.Type getExternalExpressionType() {
        return CG.Type.BLOB;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.BlobEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getBlobEvalCache";
    }

    @Override
    public CG.Type getMethodCallOpType() {
        return CG.Type.BLOB;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // The view obtained from the tuple has copy called on it, and the component is assigned
        // that result.
        CG.Expr bytebuffer = tuple.call("getBlobBuffer", field);
        CG.Expr bytes = bytebuffer.call("copy");

        block.add(decl.assign(VALUE_INDEX, bytes));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        // Writes the view expression straight to the tuple, with no copy call.
        block.add(tuple.call("setBlobBuffer", field, toByteArrayView(cValue)));
    }

    @Override
    public Class getValueClass() {
        return byte[].class;
    }

    @Override
    public CValue zero() {
        // The zero of a blob is the null value, not an empty blob.
        return CValue.NULL;
    }

    @Override
    public AggregateExpr coerceToString(AggregateExpr from) {
        return new AbstractAggregateExprs.CCoercedExpr(from.getLocation(), CType.STRING, from) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue blob = getOnlyChild().calculate(genCtxt);
                // This copyBytes call sits in the false branch of the ternary below, so it is only
                // evaluated for a non-null blob.
                CG.Expr byteArray = blob.componentRef(VALUE_INDEX).call("copyBytes");
                return StrGen.toCV(
                        new CG.Op.Ternary(
                                CBlobType.this.nullExpr(blob),
                                CG.Null,
                                StrGen.fromBytes(byteArray))
                        );
            }
            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                // Rebuilds the coercion around the replacement child, which is taken as the only
                // child.
                return CBlobType.this.coerceToString(children.get(0));
            }
        };
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forBlob();
    }

    @Override
    public Class getJavaObjectClass() {
        return ByteArrayView.class;
    }

    public static CG.Expr getLength(CValue val) {
        // Length of the view; putDataToBufferImpl writes this value as the 4-byte prefix.
        return val.componentRef(VALUE_INDEX).call("length");
    }

    @Override
    public boolean equals(Object other){
        return super.defaultEquals(other);
    }

}
