/*
 * Describes the double primitive for code generation: the default and zero are 0.0, tuple fields
 * are read with getDouble and written with setDouble, and buffers use dataGen.writeDouble and a
 * DOUBLE primitive read from the ByteOpGenerator. Evaluation uses DoubleEval and the cache getter
 * getDoubleEvalCache. coerceDynamically converts runtime values of other types into a Double.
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
import com.melnodor.sb.expr.util.DoubleUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public final class CDoubleType extends CPrimitiveType {

    /**
     * Package-private, so instances are created only within this package.
     */
    CDoubleType() {
        super(double.class, DataType.DOUBLE);
    }

    @Override
    public Class<?> getUtilClass() {
        return DoubleUtil.class;
    }

    @Override
    public CG.Expr defaultExpr() {
        return CG.literal(0.0);
    }

    @Override
    public CValue zero() {
        return CValue.literal(0.0);
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block,
                                       DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeDouble(value(value)));
    }

	@Override
	public void primitiveGenerateGetDataImpl(CG.StmtContainer block,
			ByteOpGenerator bog, CG.Expr foffset, CLValue decl) {
        // Reads a DOUBLE at foffset and stores it in the single component 0.
        block.add(
		    decl.assign(0,bog.getPrimitive(CG.Type.DOUBLE, foffset)));
	} 

	@Override
    protected void getDataFromTupleImpl(GenerationContext block,
                                        CG.Expr tuple, CG.Expr field, CLValue decl,
                                        Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getDouble", field));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.DoubleEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getDoubleEvalCache";
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block,
                                      CG.Expr tuple, CG.Expr field, CValue cValue,
                                      Class<? extends Throwable> promoteExceptionsTo) {
        block.add(
		    tuple.call("setDouble", field,
                      value(cValue)));
    }

	@Override
	public boolean isAddable() {
		return true;
	}

	@Override
	public CompleteDataType createCompleteDataType() {
		return CompleteDataType.forDouble();
	}

	@Override
	public Class getJavaObjectClass() {
		return Double.class;
	}

	@Override
	public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
		// A null value stays null instead of being coerced.
		if (value == null)
			return null;
		
		switch (valueType.getDataType()) {
		case BOOL:
			// true becomes 1.0 and false becomes 0.0.
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		case INT:
		case LONG:
			// An int 3 becomes 3.0; long values beyond 2^53 may lose precision in the conversion.
			return ((Number)value).doubleValue();
		case DOUBLE:
			// Already a double, so the object is returned as is.
			return value;
		case STRING:
			// "2.5" gives 2.5; a string that does not parse throws NumberFormatException from
			// parseDouble, not EvalException.
			return Double.parseDouble((String)value);
		default:
			// Every other data type is rejected with the source type named.
			throw new EvalException("Cannot coerce value of type " + valueType + " to type double");
		}
	}
}
