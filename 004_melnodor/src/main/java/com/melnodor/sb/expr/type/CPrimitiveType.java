/*
 * Models primitive-typed values in generated code as two components: the value in slot 0 and a
 * boolean null flag in slot 1. Tuple and buffer reads, null values, coercions and conversions to
 * Java objects are all built from these two slots. Subclasses supply the default value, the
 * per-type tuple read and the raw buffer read. Where full initialization is required, a null value
 * also gets defaultExpr in its value slot, so the generated bytecode never reads an unassigned
 * variable.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.Op.Ternary;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

/**
 * 
 * Primitive (non-string) type.
 * 
 */
public abstract class CPrimitiveType extends CFixedRepType {
    
    /**
     * Component slots: the value comes first and the null flag second, matching the order
     * makeClasses builds.
     */
    public static final int IS_NULL_INDEX = 1;
    public static final int VALUE_INDEX = 0;
    
    /**
     * For example, a type built from int.class gets the components {int, boolean}.
     */
    private static final Class[] makeClasses(Class mainClass){
        return new Class[]{mainClass,boolean.class};
    }

    protected CPrimitiveType(Class type, DataType dataType) {
        super(type, dataType, makeClasses(type));
    }

    /**
     * Writes only the null flag; the value slot is left as it was.
     */
    public void assignNull(StmtContainer block, CLValue ret, Expr isNull) {
        block.add(ret.assign(IS_NULL_INDEX, isNull));
    }

    public void assignValue(StmtContainer block, CLValue ret, Expr value) {
        block.add(ret.assign(VALUE_INDEX, value));
    }

    public void assignValue(StmtContainer block, CLValue ret, Expr value, Expr isNull) {
        block.add(ret.assign(VALUE_INDEX, value));
        block.add(ret.assign(IS_NULL_INDEX, isNull));
    }

    /**
     * Declares both component variables in block with the null flag fixed to false, so the result
     * is never null.
     */
    public CVarDecl createValue(StmtContainer block, Expr value){
        return new CVarDecl(Location.NOWHERE, this, new VarDecl[]{
            new VarDecl(getClass(VALUE_INDEX), null, value),
            new VarDecl(CG.Type.BOOLEAN, null, CG.literal(false)), })
                .add(block);
    }
    
    public CVarDecl createValue(StmtContainer block, Expr value, Expr isNull){
        VarDecl valueDecl = new VarDecl(getClass(VALUE_INDEX), null, value);
        VarDecl nullDecl = new VarDecl(CG.Type.BOOLEAN, null, isNull);
        return new CVarDecl(Location.NOWHERE, this, new VarDecl[]{valueDecl,nullDecl }).add(block);
    }
    
    public abstract Expr defaultExpr();

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    /**
     * Names are per component slot; any index other than 0 or 1 throws.
     */
    @Override
    public String getClassName(int i) {
        if(i==IS_NULL_INDEX)return "null";
        if(i==VALUE_INDEX)return "value";
        throw new IllegalArgumentException("Only two classes, got "+i);
    }
    
    @Override
    public void setNull(StmtContainer block, CLValue value) {
        block.add(value.assign(IS_NULL_INDEX, CG.literal(true)));
        if (value.requiresFullInitialization()) {
            // so that the bytecode doesn't think we might have used this value uninitialized
            block.add(value.assign(VALUE_INDEX, defaultExpr()));
        }
    }
    
    @Override 
    public void setNullWithoutInitializing(StmtContainer block, CLValue value) {
        block.add(value.assign(IS_NULL_INDEX, CG.literal(true)));
    }
    
    /**
     * Reads only the value slot without checking the null flag; the two-argument overload
     * substitutes valueIfNull when the flag is set.
     */
    public Expr value(CValue decl) {
        CValue value = decl;

        return value.componentRef(VALUE_INDEX);
    }

    public Expr value(CValue val, Expr valueIfNull) {
        assert val.getType().equals(this);
        return new Ternary(
                    val.nullExpr(),
                    valueIfNull,
                    value(val));
    }
    
    /**
     * The null flag is read from the tuple first because both branches depend on it. When full
     * initialization is required, the null branch also stores defaultExpr so the variable is
     * assigned on every path. Otherwise only the non-null branch runs getDataFromTupleImpl, and
     * the value slot stays untouched for nulls.
     */
    @Override
    public void getDataFromTuple(GenerationContext genCtxt,Expr tuple,Expr field,CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        assignNull(genCtxt, decl, tuple.call("isNull", field));
        if (decl.requiresFullInitialization()) {
            genCtxt = genCtxt.startIf(nullExpr(decl));
            assignValue(genCtxt,decl,defaultExpr());
            genCtxt = genCtxt.addElse();
            getDataFromTupleImpl(genCtxt,tuple,field,decl,promoteExceptionsTo);
            genCtxt = genCtxt.endIf();
        } else {
            genCtxt = genCtxt.startIf(CG.Op.NOT(nullExpr(decl)));
            getDataFromTupleImpl(genCtxt,tuple,field,decl,promoteExceptionsTo);
            genCtxt = genCtxt.endIf();
        }
    }

    @Override
    protected abstract void getDataFromTupleImpl(GenerationContext genCtxt,Expr tuple,Expr field,CLValue decl, Class<? extends Throwable> promoteExceptionsTo);

    /**
     * Buffer data here is never null: after the subclass reads the raw value the flag is cleared,
     * and the byte count returned is the fixed size of the data type.
     */
    @Override
    public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
        primitiveGenerateGetDataImpl(block, bog, foffset, decl);
        block.add(decl.assign(IS_NULL_INDEX, CG.literal(false)));
        return CG.literal(getDataType().getSize());
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        return decl.componentRef(IS_NULL_INDEX);
    }

    protected abstract void primitiveGenerateGetDataImpl(StmtContainer block, ByteOpGenerator bog, Expr foffset, CLValue decl);

    @Override
    protected Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
        return new StaticMethodCall(CG.Type.STRING, "valueOf", value(v));
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        return getClass(VALUE_INDEX).getName();
    }

    @Override
    public CValue createNullValue() {
        // Slot 0 yields defaultExpr and every other index yields true, so the null flag reads as
        // set.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public CG.Expr componentRef(int i) {
                return i == VALUE_INDEX ? CPrimitiveType.this.defaultExpr() : CG.literal(true);
            }
        };
    }

    /**
     * Wraps an expression that holds the raw primitive, so the null flag is always false; indices
     * other than 0 and 1 throw.
     */
    @Override
    public CValue fromExternalExpression(GenerationContext block, final CG.Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr){
            @Override
            public Expr componentRef(int i) {
                if (i == VALUE_INDEX) return expr;
                else if (i == IS_NULL_INDEX) return CG.literal(false);
                else throw new IllegalArgumentException();
            }
        };
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return value.componentRef(VALUE_INDEX);
    }
    
    /**
     * Null becomes a Java null cast to the boxed class; otherwise the raw value is boxed through
     * that class's static valueOf.
     */
    @Override
    public CG.Expr toJavaObject(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo){
        return new CG.Op.Ternary(value.nullExpr(),
                CG.Null.cast(getJavaObjectClass()),
                new StaticMethodCall(getJavaObjectClass(), "valueOf", toExternalExpression(value, genCtxt)));
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(getClass(VALUE_INDEX));
    }

    /**
     * Same-type values are returned as is, and null-typed values become this type's null value.
     * Other sources are wrapped lazily: the null flag follows the source's null test, and the
     * value is the source's raw value cast to this type's primitive. For example, a source holding
     * an int expression x, coerced to a type whose value class is double, yields (double) x.
     * Boolean sources are read through CBoolType.value before the cast.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CValue coerceFrom(final CValue value) {
        
        CType sourceType = value.getType();
        if (sourceType.equals(this))return value;
        if (sourceType instanceof CNullType)return createNullValue();

        assert(sourceType instanceof CPrimitiveType || sourceType instanceof CBoolType || sourceType instanceof CNullType);
        
        return new AbstractCValues.CCoercedValue(value.getLocation(), this, value) {
            @Override
            public Expr componentRef(int i) {
                if (i == IS_NULL_INDEX) {
                    return value.nullExpr();
                }
                assert i == VALUE_INDEX;
                
                Type myType = Type.forClass(CPrimitiveType.this.getClass(VALUE_INDEX));
                if (sourceType instanceof CNullType) {
                    return CPrimitiveType.this.defaultExpr();
                }
                if (sourceType instanceof CBoolType) {
                    return ((CBoolType)sourceType).value(value).cast(myType);
                }
                if (sourceType instanceof CPrimitiveType) {
                    return value.toExternalExpression(null).cast(myType);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return super.defaultEquals(other);
    }

}
