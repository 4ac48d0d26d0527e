/*
 * Describes the type of a bare null literal in generated expression code. It has no components and
 * no data type, so buffer and tuple reads and writes emit nothing, and each value it produces is
 * CValue.NULL or a null literal. Null tests on it are constantly true. Conversion to another type
 * goes through a promoted expression that still generates the operand's code but yields the target
 * type's own null value, while evaluating a null-typed expression directly throws.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.util.Location;

/**
 * The null type.
 */
public final class CNullType extends CType {

	/**
	 * Passes an empty component array and no DataType, so values of this type carry no storage.
	 */
	CNullType() {
		super(Object.class, null, new Class[0]);
	}

	@Override
	protected boolean supportZeroCopy() {
		// This class should never be called on
        assert(false):"this should never be called";
		return false;
	}

	/**
	 * Returns a size of zero and assigns nothing to decl, since there are no components to read.
	 */
	@Override
	public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
		return CG.literal(0);
	}

	@Override
	protected void putDataToBufferImpl(StmtContainer block, DataOutputGen dataGen, CValue value) {
	}

	@Override
	public String getClassName(int i) {
		throw new UnsupportedOperationException("getClassName on NULL");
	}
	
	/**
	 * Coercion cost is 0 to another null type and a flat 65536 to any other type, so a
	 * null-to-null match always rates better than a conversion.
	 */
	@Override
	public long rateCoercion(CType to) {
        if (to instanceof CNullType) {
            return 0;
        } else {
            return 65536L;
        }
	}
	
	@Override
	public Class<?> getEvalBaseClass() {
	    throw new StreamBaseRuntimeException("can't evaluate expression of type null");
	}	

	@Override
	public String getCacheGetterMethod() {
	    throw new StreamBaseRuntimeException("can't evaluate expression of type null");
	}	

	/**
	 * The wrapped operand's code is still generated so any statements it emits are kept, but its
	 * result is discarded and the target type's null value, from createNullValue, is returned
	 * instead.
	 */
	@Override
	protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
		return new PromotedExpr(location, toType, fromExpr) {
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				getOnlyChild().calculate(genCtxt);
				return toType.createNullValue();
			}
		};
	}
	
	@Override
	public AggregateExpr coerceToString(AggregateExpr from) {
        return getPromotedExpr(from.getLocation(), CType.STRING, from);
	}
	
	@Override
	public void setNull(StmtContainer block, CLValue value) {
	}

	@Override
	public void setNullWithoutInitializing(StmtContainer block, CLValue value) {
	}

	/**
	 * All null values compare equal and hash alike, so both this and hashExpr return the constant
	 * 0.
	 */
	@Override
	public CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext ctxt) {
		return CG.literal(0);
	}

	@Override
	public CG.Expr hashExpr(StmtContainer block, CValue value) {
		return CG.literal(0);
	}
	
    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        return CG.literal(true);
    }

	@Override
	protected CG.Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
		return CG.literal("null");
	}
	
	@Override
	public String toString() {
		return "null";
	}

	@Override
    public CValue createNullValue() {
        return CValue.NULL;
    }
    
	@Override
	public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
		return CG.Null.cast(Object.class);
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, CG.Expr expr) {
		return CValue.NULL;
	}

	@Override
	public CG.Type getExternalExpressionType() {
		return CG.Type.forClass(Object.class);
	}

	@Override
	protected void getDataFromTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
	}
	
	@Override
	protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
	}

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
		return null;
	}
    
	@Override 
	public boolean equals(Object other) {
		return super.defaultEquals(other);
	}
	
}
