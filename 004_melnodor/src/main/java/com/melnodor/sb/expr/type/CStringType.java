/*
 * Models the string type in generated code as one String component, where a Java null reference
 * means a null value. Values move between Java strings and CValues through StrGen for tuples,
 * buffers and external code. Buffer reads decode a length-prefixed byte run and report the padded
 * number of bytes consumed.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.util.Location;

/**
 * The string type.
 */
public final class CStringType extends CFixedRepType {

    CStringType() {
        super(String.class, DataType.STRING, new Class[]{String.class});
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    /**
     * Evaluation uses the StringEval interface and the cache getter named below, so unlike the
     * null type, string expressions can be evaluated directly.
     */
    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.StringEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getStringEvalCache";
    }

	/**
	 * The returned byte count covers both the prefix and the string bytes and is passed through
	 * roundToWord; for a 5-byte string that count is 9 before rounding.
	 */
	@Override
	public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
		// the string bytes follow a 4-byte length prefix
		VarDecl length = new CG.VarDecl(CG.Type.INT, "strLen", bog.getPrimitive(CG.Type.INT, foffset));
		length.setFinal();
		block.add(length);

		Expr off = CG.Op.ADD(bog.getArrayOffset(), foffset, CG.literal(4));

		decl.assignFrom(block, StrGen.toCV(StrGen.fromBytes(bog.getArray(), off, length)));
		return BitOpsGen.roundToWord(CG.Op.ADD(length, CG.literal(4)));
	}

	@Override
	protected void putDataToBufferImpl(StmtContainer block, DataOutputGen dataGen, CValue value) {
		block.add(StrGen.writeToNetwork(dataGen.getDataOutput(), value));
	}

    @Override
    public AggregateExpr coerceToString(AggregateExpr from) {
        // Coercion from string to string is identity
        return from;
    }
    
    @Override
    public Class<?> getUtilClass() {
        return StrUtil.class;
    }

    @Override
    protected Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
    	return StrGen.toCG(v);
    }

    @Override
    public String toString() {
        return "string";
    }

    /**
     * Only component 0 exists, and it is Java null; any other index throws.
     */
    @Override
    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                if (i == 0) return CG.Null;
                throw new IllegalArgumentException();
            }
        };
    }

    @Override
    public String getClassName(int i) {
        if (i == 0) return "value";
        throw new IllegalArgumentException();
    }
    
    @Override
    public void setNull(StmtContainer block, CLValue value) {
        value.assignFrom(block, StrGen.toCV(CG.Null));
    }

    /**
     * A value is null exactly when its String reference is null, which is also what setNull
     * writes.
     */
    @Override
    protected Expr nullExprImpl(CValue decl) {
        return CG.Op.EQ(StrGen.toCG(decl), CG.Null);
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return StrGen.toCG(value);
    }
    
    /**
     * Any String expression is wrapped as is, so a Java null coming from external code becomes a
     * null value.
     */
    @Override
    public CValue fromExternalExpression(GenerationContext block, final CG.Expr expr) {
    	return StrGen.toCV(expr);
    }

    /**
     * Same as fromExternalExpression, since the external form of this type is already a String.
     */
    public CValue fromStringExpression(GenerationContext block, final CG.Expr expr) {
        return fromExternalExpression(block, expr);
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(String.class);
    }

    /**
     * Reads the field with tuple.getString and writes it back with setString; the String reference
     * is the whole value.
     */
    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        decl.assignFrom(block, StrGen.toCV(tuple.call("getString", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field, CValue val, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setString", field, StrGen.toCG(val)));
    }

    /**
     * The zero value is the untyped CValue.NULL, and strings are not addable.
     */
    @Override
    public CValue zero() {
        return CValue.NULL;
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forString();
    }

    /**
     * The boxed Java class is the value class itself, so no wrapping is needed.
     */
    @Override
    public Class getJavaObjectClass(){
        return String.class;
    }
    
	@Override 
	public boolean equals(Object other) {
		return super.defaultEquals(other);
	}

}
