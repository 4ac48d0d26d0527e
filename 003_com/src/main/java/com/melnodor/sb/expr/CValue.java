/*
 * Base class for expressions already turned into generated code. calculateImpl returns the value
 * itself, and each subclass exposes its generated pieces through componentRef. Null tests,
 * hashing, equality, comparison, string conversion, normalization and conversion to external Java
 * values are delegated to the value's CType with this value passed in. The static factories build
 * literal, null and simple values, and the eval methods parse an expression string and calculate
 * it into a value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class CValue extends CExpr {
	protected CValue(Location loc, CType type) {
		super(loc, type);
	}

    public abstract CG.Expr componentRef(int i);

    /**
     * Gathers references 0 to getDeclCount() - 1 in order. A count of zero returns the shared
     * empty array.
     */
    public CG.Expr[] componentRefs() {
        int count;
        if ((count = getDeclCount()) == 0)
            return CG.Expr.EMPTY_EXPR_ARRAY;
        CG.Expr[] ret = new CG.Expr[count];
        for (int i = 0; i < count; i++)
            ret[i] = componentRef(i);
        return ret;
    }

    public final CG.Expr nullExpr() {
        return getType().nullExpr(this);
    }

    @Override
    protected final CValue calculateImpl(GenerationContext genCtxt) {
        return this;
    }

    public static CValue literal(int value) {
        // Overloads without a location use Location.NOWHERE.
        return literal(Location.NOWHERE, value);
    }

    public static CValue literal(Location loc, int value) {
        return new CIntValue(loc, value);
    }

    public static CValue literal(double value) {
        return literal(Location.NOWHERE, value);
    }

    public static CValue literal(Location loc, double value) {
        return new CDoubleValue(loc, value);
    }

    public static CValue literal(long value) {
        return literal(Location.NOWHERE, value);
    }

    public static CValue literal(Location loc, long value) {
        return new CLongValue(loc, value);
    }

    public static CValue literal(boolean value) {
        return literal(Location.NOWHERE, value);
    }

    public static CValue literal(Location loc, boolean value) {
        return new CBoolLiteralValue(loc, value);
    }

    public static CValue literal(Timestamp value) {
        return literal(Location.NOWHERE, value);
    }

    public static CValue literal(ByteArrayView view) {
        // Blob literals always get Location.NOWHERE and type CType.BLOB.
        return new CBlobLiteralValue(Location.NOWHERE, CType.BLOB, view);
    }

    public static CValue literal(Location loc, Timestamp value) {
        return new CTimestampLiteralValue(loc, value);
    }

    public static CValue literal(String str) {
        return literal(Location.NOWHERE, str);
    }

    public static CValue literal(Location loc, String string) {
        return new CStringValue(loc, string);
    }
    
    /* data types supported by literal(Location, Object, CType) */
    public static final EnumSet<DataType> SUPPORTED_LITERALS = EnumSet.of(DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP);

    public static CValue literal(Location loc, Object obj, CType typ) {
    	// A null object gives the typed null value whatever the data type.
    	if (obj == null) {
    		return typ.createNullValue();
    	}
    	// The object's class must match the data type, so an INT with a Long throws
    	// ClassCastException. Boxed numbers and booleans are unboxed into the primitive overloads.
    	// Types not handled here, such as BLOB, throw UnsupportedOperationException.
    	switch (typ.getDataType()) {
    	case BOOL:
    		return literal(loc, (Boolean)obj);

    	case DOUBLE:
    		return literal(loc, (Double)obj);

    	case INT:
    		return literal(loc, (Integer)obj);

    	case LONG:
    		return literal(loc, (Long)obj);

    	case STRING:
    		return literal(loc, (String) obj);

    	case TIMESTAMP:
    		return literal(loc, (Timestamp) obj);

    	default:
    		throw new UnsupportedOperationException(MessageFormat.format("No support for {0} literals", typ.getDataType().getName()));
    	}
    }

    public static CValue eval(GenerationContext genCtxt, String expr, ExprContext ctxt) {
        try {
            // A parse failure is rethrown unchecked as a RuntimeException wrapping the
            // ExprException.
            return ctxt.parse(expr, (String) null).calculate(genCtxt);
        }
        catch (ExprException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated public static CValue eval(CG.StmtContainer block, String expr, ExprContext ctxt) {
    	return eval(new GenerationContext(block, null), expr, ctxt);
    }

    /**
     * Each value is bound as a variable named a0, a1 and so on, and those names are the format
     * arguments for expr. With two values, the text is formatted with "a0" and "a1" and then
     * parsed in a fresh context.
     */
    public static CValue eval(GenerationContext genCtxt, String expr, CValue ... values) {
        int valCnt = values.length;
        String names[] = new String[valCnt];
        ExprContext ctxt = new ExprContext(new TypecheckEnv());
        for (int i = 0; i < valCnt; i++)
            ctxt.addVariable(names[i] = ('a' + Integer.toString(i)), values[i]);
        return eval(genCtxt, Msg.format(expr, (Object[]) names), ctxt);
    }

    public static CValue nullValue(CType type) {
        return type.createNullValue();
    }

    public static CValue nullValue(Schema.Field field) {
        return CUtil.toCType(field).createNullValue();
    }

    public static CValue simple(CType type, CG.Expr value) {
        return simple(Location.NOWHERE, type, value);
    }

    public static CValue simple(Location loc, CType type, CG.Expr value) {
        // Boolean types get the dedicated CBoolValue, and every other type gets a CSimpleValue.
        if (type instanceof CBoolType)
            return new CBoolValue(loc, value);
        return new CSimpleValue(loc, type, value);
    }

    /* Shared null value */
    public static final CValue NULL = new CNullValue(Location.NOWHERE);

    public static CValue createNullValue(CType toType) {
        return toType.createNullValue();
    }

    public CG.Expr hashExpr(CG.StmtContainer block) {
        return getType().hashExpr(block, this);
    }

    public CG.Expr hashExprFlat(CG.StmtContainer outerBlock, CG.StmtContainer block, CG.Expr parentNotNullExpr) {
        // Only valid when the refactoring property is enabled. Otherwise the assert fails with the
        // block as its message.
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : block;
        return getType().hashExprFlat(outerBlock, block, this, parentNotNullExpr);
    }

    public CG.Expr equalsExpr(CValue other, GenerationContext genCtxt) {
        return getType().equalsExpr(this, other, genCtxt);
    }

    public CG.Expr compareToExpr(CValue other, GenerationContext genCtxt) {
        return getType().compareToExpr(this, other, genCtxt);
    }

    public CG.Expr compareToExprWithReturn(CValue other, GenerationContext genCtxt) {
        return getType().compareToExprWithReturn(this, other, genCtxt);
    }

    public CG.Expr stringExpr(GenerationContext genCtxt) {
        return getType().stringExpr(this, genCtxt);
    }

    public static CG.Expr[] toNormalizedSimpleExpressions(CG.StmtContainer block, CValue[] values) {
        return toNormalizedSimpleExpressions(block, Util.iter(values));
    }

    /**
     * Each value is normalized first, and then all of its components are flattened into one array.
     * Values with 2 and 3 components give 5 expressions.
     */
    public static CG.Expr[] toNormalizedSimpleExpressions(CG.StmtContainer block, Iterable<CValue> values) {
        List<CG.Expr> ret = new ArrayList<CG.Expr>();
        for (CValue value: values) {
            value = value.normalize(block);
            int declCount = value.getDeclCount();
            for (int j = 0; j < declCount; j++)
                ret.add(value.componentRef(j));
        }
        return ret.toArray(new CG.Expr[ret.size()]);
    }

    public CG.Expr asPrimitiveBool() {
        return asBool(false);
    }

    public CG.Expr asBool(boolean valueIfNull) {
        // Throws IllegalArgumentException unless the type is BOOL.
        if (!getType().equals(CType.BOOL))
            throw new IllegalArgumentException(Msg.format("Expression does not return a boolean value. Returns {0}.", this.getType()));
        CG.Expr isTrue = toExternalExpression(null);
        // With valueIfNull true, a null value counts as true because the null flag is ORed with
        // the value. With false, only the value expression is returned.
        if (valueIfNull) {
            CG.Expr isNull = nullExpr();
            return CG.Op.OR(isNull, isTrue);
        }
        else
            return isTrue;
    }

    /**
     * Returns false here, and collectExternalExpressions then throws, so callers are expected to
     * check this flag first.
     */
    public boolean collectExternalExpressionsImplemented() {
        return false;
    }

    public CG.Expr[] collectExternalExpressions(CG.Expr targetedObj) {
        throw new UnsupportedOperationException("not implemented");
    }

    public CG.Expr toExternalExpressionFlat(CG.StmtSequence decls, GenerationContext genCtxt, CG.Expr cond) {
        return getType().toExternalExpressionFlat(decls, this, genCtxt, cond);
    }

    public CG.Expr toExternalExpression(GenerationContext genCtxt) {
    	// Exceptions raised during the conversion are promoted to RuntimeException.
    	return getType().toExternalExpression(this, genCtxt, RuntimeException.class);
    }

    public CG.Expr toExternalExpression(GenerationContext genCtxt, Class<?> targetType) {
    	return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
    }

    public CG.Expr toExternalExpression(GenerationContext genCtxt, ParameterizedType targetType) {
    	return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
    }

    public CG.Expr toExternalListElement(GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        // Delegates to the type's toJavaObject, promoting exceptions to the class given.
        return getType().toJavaObject(this, genCtxt, promoteExceptionsTo, targetType);
    }

    public CG.Expr toExternalListElement(GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return getType().toJavaObject(this, genCtxt, promoteExceptionsTo);
    }

    public CG.Expr toExternalListElementFlat(CG.StmtSequence varDecls, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, CG.Expr cond) {
        return getType().toExternalExpressionFlat(varDecls, this, genCtxt, cond);
    }

    @Override
    public CValue copyWithDifferentChildren(List<AggregateExpr> children) {
    	// A value has no children, so it returns itself unchanged.
    	assert(children.isEmpty());
    	return this;
    }

    public CValue normalize(CG.StmtContainer block) {
    	// Only types that report needsNormalization are rewritten, and every other value is
    	// returned as is.
    	if (this.getType().needsNormalization())
    		return getType().normalize(block, this);
		else
			return this;
    }
    
    /**
	 * Returns the modification count of this value; zero for plain values.
	 */
	public int getModificationCount() {
	    return 0;
	}
}
