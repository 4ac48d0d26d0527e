package com.melnodor.sb.expr.type;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Cast;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.StmtSequence;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.melnodor.sb.codegen.CG.Type.BOOLEAN;
import static com.melnodor.sb.codegen.CG.Type.OBJECT;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.unique;

/**
 * CType is the code-generation counterpart of {@link DataType}.
 * Each CType has a corresponding DataType, available through {@link #getDataType()}.
 */
@SkipForCodeGenComments
public abstract class CType {

    /**
     * A registry for mapping CType objects to other objects.
     * The objects may, for instance, be wrappers that provide additional access methods.
     */
    public static class Registry<T extends DataType.Registry.Functor> extends DataType.Registry<T> {

        public Registry(String string) {
        }

        public void register(CType type, T functor) {
            // Lookup is keyed by the data type, so CTypes that share a DataType share a registry
            // entry.
            register(type.getDataType(), functor);
        }

        public T get(CType type) {
            return get(type.getDataType());
        }

    }
    public static final CBoolType BOOL = new CBoolType();
    public static final CDoubleType DOUBLE = new CDoubleType();
    public static final CIntType INT = new CIntType();
    public static final CLongType LONG = new CLongType();
    public static final CNullType NULL = new CNullType();
    public static final CStringType STRING = new CStringType();
    public static final CTimestampType TIMESTAMP = new CTimestampType();
    public static final CBlobType BLOB = new CBlobType();
    /**
     * The generic tuple type is the tuple type of a schema with no fields.
     */
    public static final CTupleType TUPLE = CTupleType.forSchema(new Schema(null, new Schema.Field[0]));
    public static final CCaptureType CAPTURE = new CCaptureType("");
    public static final CFunctionType FUNCTION = new CFunctionType(SchemaUtil.EMPTY_SCHEMA, INT);
    /**
     * The generic list type is a list of INT. DOUBLE_LIST and LONG_LIST are distinct instances for
     * the other element types.
     */
    public static final CListType LIST = CListType.forType(CType.INT);
    public static final CListType DOUBLE_LIST = CListType.forType(CType.DOUBLE);
    public static final CListType LONG_LIST = CListType.forType(CType.LONG);

    public static final Set<CType> ALL_TYPES;

    /**
     * Returns the CType for a particular Class, or null if no such type exists.
     * @param clazz The class to be queried
     * @return The requested type, or null
     */
    public static CType forClass(Class clazz) {
        // Lookup is by exact class; subclasses and boxed primitives are not matched.
        return CTYPES_BY_CLASS.get(clazz);
    }
    private static final Map<Class, CType> CTYPES_BY_CLASS;

    private final Class[] classes;
    private final DataType dataType;
    private final Class valueClass;

    protected CType(Class valueClass, DataType dataType, Class[] classes) {
        this.valueClass = valueClass;
        this.dataType = dataType;
        this.classes = classes;
    }

    /**
     * Return the Java class used to represent values of this type.
     * @return a Class.
     */
    public Class getValueClass() {
        return valueClass;
    }

    /**
     * Returns true if this type can be assigned from the provided other type.
     * A null type can always be assigned; otherwise the complete data types decide.
     */
    public final boolean canAssignFrom(CType other) {
        // The null type is assignable to every type. Otherwise a type without a complete data type
        // accepts nothing.
        if (other instanceof CNullType) {
            return true;
        } else {
            CompleteDataType completeDataType = createCompleteDataType();

            if (completeDataType == null) {
                return false;
            } else {
                return completeDataType.canAssignFrom(other.createCompleteDataType());
            }
        }
    }

    /**
    * Rate how easily this type can be coerced to another.
    * <p>
    * The higher the coercion rate the worse the coercion.
    * @param toCType Type to coerce to
    * @return a long rating of the coercion
    */
    public long rateCoercion(CType toCType) {
        return this.createCompleteDataType().rateCoercion(toCType.createCompleteDataType());
    }

    public boolean isList()
    {
       // List types override this; every other type reports false.
       return false;
    }

    /**
     * Expression wrapper that promotes one type to another.
     */
    protected class PromotedExpr extends CExpr {
        public PromotedExpr(Location loc, CType type, AggregateExpr aggregateExpr) {
            super(loc, type, aggregateExpr);
        }
        /**
         * The wrapper keeps no state of its own, so it reports the state slot of the expression it
         * wraps.
         */
        public int getStateIndex() {
            return getOnlyChild().getStateIndex();
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            AggregateExpr child = getOnlyChild();
            // Constant folding: when the child is static and of a supported literal type, the
            // coercion happens now instead of through generated code.
            if (getOnlyChild().isStaticallyEvaluatable() &&
                    CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType())) {
                return getType().coerceDynamically(child.getStaticValue(), child.getType(), getLocation());
            }
            return super.calculateCurrentValue(env);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            return getType().coerceFrom(getOnlyChild().calculate(genCtxt));
        }

        @Override
        protected String getStringRepImpl() {
            return getType().getDataType().getName() + "(" + getOnlyChild().getStringRep() + ")";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException {
            // Rebuilding goes through promoteTo, so a new child that already has the target type,
            // or is the null literal, gets the same shortcuts instead of a fresh wrapper.
            return CType.this.promoteTo(newChildren.get(0), getType());
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    /**
     * Creates a promoted expression.
     */
    protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
        return new PromotedExpr(location, toType, fromExpr);
    }
    /**
     * Returns true if this type can be promoted to an object of some other type,
     * that is, if the coercion rate does not exceed the promotion limit.
     */
    protected boolean isPromotable(CType fromType, CType toType) {
        // Promotion is allowed only when the coercion rating is at most 4294967296 (2^32). A
        // rating of exactly 2^32 still promotes; anything above it does not, and promoteTo then
        // throws IllegalArgumentException.
        return Coercer.rateCoercion(fromType, toType) <= 4294967296L;
    }

    /**
     * Promotes the provided aggregate expression to the provided new type.
     * <p>
     * This returns a new AggregateExpr of type <code>newType</code>. An IAEs is
     * issued if the <code>fromExpr</code>'s type cannot be promoted to
     * <code>newType</code>. If the <code>newType</code> is the same as the
     * <code>fromExpr</code>'s type, this returns the original
     * <code>fromExpr</code>.
     */
    public final AggregateExpr promoteTo(AggregateExpr fromExpr, CType toType) {
        // The receiver must be the type of fromExpr. Callers invoke this on fromExpr.getType(),
        // not on the target type.
        assert fromExpr.getType().equals(this):"Unexpected type of argument expression: "+ fromExpr.getType();
        if (fromExpr.getType().equals(toType)) {
            return fromExpr;
        } else if (CValue.NULL.equals(fromExpr)) {
            return CValue.nullValue(toType);
        } else if(fromExpr instanceof CStandardFunctions.ThrowFunc) {
            return ((CStandardFunctions.ThrowFunc)fromExpr).promoteType(fromExpr.getLocation(), toType,
                                                                             fromExpr.getOnlyChild());
        } else if (isPromotable(fromExpr.getType(), toType)) {
            return getPromotedExpr(fromExpr.getLocation(), toType, fromExpr);
        } else {
            throw new IllegalArgumentException(Msg.format(
                    "{0}cannot coerce {1} to {2}",    //$NON-NLS-1$
                    Util.isEmpty(fromExpr.getName()) ? "" : fromExpr.getName()+": ", //$NON-NLS-1$
                    fromExpr.getType(), toType));
        }
    }

    /**
     * Promote a dynamically-typed value to have this CType, if possible.
     *
     * @param value A valid value that is CType-compatible with this type.
     * @return the value promoted to the requested Type
     *
     */
    public CValue coerceFrom(CValue value) {
        if (value.getType().equals(this)) {
            return value;
        } else if (CValue.NULL.equals(value)) {
            return CValue.nullValue(this);
        } else {
            throw new IllegalArgumentException(Msg.format(
                    "cannot coerce {0} to {1}",
                    value.getType(), this));
        }
    }

    /**
     * Maps the provided value to have this CType. By default this is the same as
     * {@link #coerceFrom(CValue)}.
     */
    public CValue fieldMap(CValue value, Set<SchemaUtil.CoercionOptions> settings,
    		CapturedSchemas schemaMap, GenerationContext genCtxt) {

    	 // The coercion options, captured schemas and context are ignored by default.
    	 return coerceFrom(value);
    }

    /**
     * Cast a dynamically-typed value to have this CType, if possible.
     *
     * This method is similar to coerceFrom, but operates on a static value.
     * Values whose type is not a supported literal type are returned unchanged.
     *
     * We rely on the specific CType's coerceFrom() to throw an exception if the value is
     * not compatible to cast from the specificed dynamic valueType.
     *
     * @return the value cast to the requested Type
     */
    public Object coerceDynamically(
            Object value, CType valueType, Location loc) throws ExprException, EvalException
    {
        if (CValue.SUPPORTED_LITERALS.contains(valueType.getDataType())) {
            // coerceFrom throws IllegalArgumentException when the literal cannot be coerced.
            // Values of unsupported literal types fall through unchanged.
            return coerceFrom(CValue.literal(loc, value, valueType)).getStaticValue();
        }

        return value;
    }



    /*
     * Produces an expression that calls String.valueOf() on the contents of the expression, adjusting for
     * null values.
     */
    public AggregateExpr coerceToString(AggregateExpr from) {
        return new AbstractAggregateExprs.CCoercedExpr(
                from.getLocation(), STRING, from) {
            @Override
            protected CValue calculateImpl(GenerationContext block) {
                CValue fromExpr=getOnlyChild().calculate(block);
                CVarDecl ret=new CVarDecl(getLocation(), getType());
                ret.add(block);
                GenerationContext nonNullCtxt =
                    ExprUtil.genHandleNullCase(block, fromExpr.nullExpr(), ret);
                CG.Expr externalExpr = fromExpr.toExternalExpression(nonNullCtxt);
                CG.StaticMethodCall stringExpr =
                    CG.staticCall(String.class, "valueOf", externalExpr);
                ret.assignFrom(nonNullCtxt, StrGen.toCV(stringExpr));
                return ret;
            }
            @Override
            public AggregateExpr copyWithDifferentChildren(
                    List<AggregateExpr> newChildren) throws ExprException {
                // The copy is rebuilt through the type that created this expression, not the type
                // of the new child.
                return CType.this.coerceToString(newChildren.get(0));
            }
        };
    }

    // Whether values of this type support zero-copy access.
    protected abstract boolean supportZeroCopy();

    public abstract CG.Expr compareToExpr(CValue left, CValue right, GenerationContext block);

    public CG.Expr compareToExprWithReturn(CValue left, CValue right, GenerationContext block) {
    	return compareToExpr(left,right, block);
    }

    /**
     * Converts the result of a method call to the representation used for this type.
     * By default the object is returned unchanged.
     *
     * <p> Note that this method is not a client interface but needs to be public
     * for now. </p>
     */
    public Object fromMethodCallObject(Object outputObject) {
        return outputObject;
    }

    public Object toMethodCallObject(Object inputObject) {
        return inputObject;
    }

    public abstract CValue createNullValue();

    public abstract boolean equals(Object obj);

    protected boolean defaultEquals(Object o) {
        // Two instances are equal exactly when they share a runtime class; null is never equal.
        return (o!=null) && (o.getClass() == this.getClass());
    }

    /**
     * Generates an equality test based on {@link #compareToExpr(CValue, CValue, GenerationContext)}.
     * May be overridden where a different equality operation is required.
     */
    public CG.Expr equalsExpr(CValue left, CValue right, GenerationContext genCtxt) {
        CG.Expr cmpRes=compareToExpr(left, right, genCtxt);
        return com.melnodor.sb.codegen.CG.Op.EQ_0(cmpRes);
    }


    public final void getDataFromBuffer(
            GenerationContext block, Schema schema, Field field,
            ByteOpGenerator bog, CG.Expr offset, VarDecl foffset, CLValue value) {
        assert foffset != null;

        // The presence bit of a field sits after the header bits. Its index is the field index
        // plus header size times 8: with a 2-byte header, field 3 tests bit 19.
        block = block.startIf(
                CG.staticCall(BitOps.class, "testBit", bog.getArray(), offset,
                        CG.literal(field.getIndex() + schema.getHeaderSize() * Byte.SIZE)));
        // foffset moves forward by the decoded length only when the presence bit is set, so an
        // absent field consumes no bytes of the buffer.
        CG.Expr length = getDataFromBufferImpl(block, bog, foffset, value);
        block.add(new CG.Op.PlusAssign(foffset, length));
        block = block.endIf();
    }

    public final void getDataFromBufferFlat(
            StmtSequence decls, GenerationContext outerBlock,
            Schema schema, Field field,
            ByteOpGenerator bog, Expr offset, VarDecl foffset, CLValue value,
            Expr outerCondition) {
        assert foffset != null;

        // The combined outer condition and presence bit are held in a boolean variable declared
        // before the if. The flat implementation receives that variable and can reuse it for
        // predicated statements.
        VarDecl condition = new VarDecl(
                BOOLEAN, null,
                CG.Op.AND(outerCondition,
                       CG.staticCall(BitOps.class, "testBit", bog.getArray(), offset,
                               CG.literal(field.getIndex() + schema.getHeaderSize() * Byte.SIZE))));
        outerBlock.add(condition);
        GenerationContext block = outerBlock.startIf(condition);

        // decls, outerBlock and the inner block all go through, so an override can place
        // declarations outside the conditional while the assignments stay inside it.
        CG.Expr length = getDataFromBufferFlatImpl(decls, outerBlock, block, bog, foffset, value, condition);
        block.add(new CG.Op.PlusAssign(foffset, length));
        block = block.endIf();
    }

    public final void putDataToBuffer(
            StmtContainer block, StmtSequence varDecls,
            Schema schema, Field field, DataOutputGen dataGen,
            CValue value, VarDecl[] nullMasks, Expr parentIsNotNull) {
        // A non-null parent condition selects the flat path, where nullness of enclosing values
        // stacks up. Without it, only this value's own nullness guards the write.
        if (parentIsNotNull != null) {
            Expr[] notNull = { parentIsNotNull };
            Block notNullBlock = setNullBit(block, notNull, field, value, nullMasks);
            putDataToBufferImpl(block, varDecls, dataGen, value, notNullBlock, notNull[0]);
        } else {
            StmtContainer notNullBlock = setNullBit(block, field, value, nullMasks);
            putDataToBufferImpl(notNullBlock, dataGen, value);
        }
    }

    private Block setNullBit(
            StmtContainer block, Expr[] parentIsNotNull, Field field,
            CValue value, VarDecl[] nullMasks) {
        Expr isNotNull;
        if (field.getSchema() == null) {
            /* Scalar */
            isNotNull = parentIsNotNull[0] = CG.Op.AND(parentIsNotNull[0], CG.Op.NOT(nullExpr(value)));
        } else {
            // For fields with a nested schema, the combined condition goes into a final boolean
            // with a unique name. It is evaluated once, and later writes refer to the variable
            // rather than repeating the expression.
            VarDecl notNull = new VarDecl(BOOLEAN, unique("_isParentNotNull_"),
                    CG.Op.AND(parentIsNotNull[0], CG.Op.NOT(nullExpr(value))));
            notNull.setFinal();
            block.add(notNull);
            isNotNull = notNull;
            parentIsNotNull[0] = notNull.ref();
        }
        If ifstmt = new If();
        block.add(ifstmt);
        Block notNullBlock = ifstmt.addCondition(isNotNull);
        int index = field.getIndex();
        VarDecl nullMask = nullMasks[index/Byte.SIZE];
        // The mask byte is index / 8 and the bit within it is index % 8. Field 10, for example,
        // sets bit value 4 (1 << 2) in nullMasks[1]. The bit is set only in the not-null branch,
        // so a set bit marks a present value, not a null one.
        int nullMaskBit = 1 << index%Byte.SIZE;        
        notNullBlock.add(new CG.Op.BitOrAssign(nullMask, literal(nullMaskBit)));
        return notNullBlock;
    }
    private StmtContainer setNullBit(
            StmtContainer block, Field field, CValue value, VarDecl[] nullMasks) {
        If ifstmt = new If();
        block.add(ifstmt);
        StmtContainer notNullBlock = ifstmt
                        .addCondition(CG.Op.NOT(nullExpr(value)));
        int index = field.getIndex();
        VarDecl nullMask = nullMasks[index/Byte.SIZE];
        int nullMaskBit = 1 << index%Byte.SIZE;        
        notNullBlock.add(new CG.Op.BitOrAssign(nullMask, literal(nullMaskBit)));
        return notNullBlock;
    }

    public final Class getClass(int i) {
        // Index i must be below getClassCount(); a value may be spread over several component
        // classes.
        return classes[i];
    }

    public final CG.Type getComponentType(int i) {
        return CG.Type.forClass(getClass(i));
    }

    public int getClassCount() {
    	return classes.length;
    }

    public Class[] getClasses() {
    	// The returned array is the internal field itself, so changes to it affect this type.
    	return classes;
    }

    /**
     * Return the name of the ith class used internally to represent this
     * type. Since a value may be represented by more than one object, an
     * index to the appropriate class is provided.
     * @param i Index to a class representing the value
     * @return Name of the requested class
     */
    public abstract String getClassName(int i);

    /**
     * Return the DataType which corresponds with this type.
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * Returns a hash code for this type.
     */
    public int hashCode() {
        // The hash depends only on the runtime class. This matches defaultEquals, which treats
        // instances of the same class as equal, so equal types always hash alike.
        return getClass().hashCode() * 37;
    }

    /**
     * Generates an expression computing the hash of the provided value.
     */
    public abstract CG.Expr hashExpr(
            CG.StmtContainer block, CValue declaration);

    public CG.Expr hashExprFlat(
            CG.StmtContainer outerBlock, CG.StmtContainer varDecls,
            CValue declaration, CG.Expr parentNotNullExpr) {
        /* Types that refactor this must ensure that their params are valid */
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : outerBlock;
        return hashExpr(outerBlock, declaration);
    }

    /**
     * Returns an expression that is true if the provided value is null;
     * delegates to the derived class implementation.
     */
    public final CG.Expr nullExpr(CValue decl) {
        return nullExprImpl(decl);
    }

    /**
     * Sets the provided declaration so that calculated expressions will evaluate to a null value.
     */
    public abstract void setNull(CG.StmtContainer block, CLValue decl);
    public abstract void setNullWithoutInitializing(CG.StmtContainer block, CLValue decl);

    /**
     * Sets the provided declaration so that calculated expressions will evaluate to a non-null value.
     * Not supported by default.
     */
    public void setNotNull(CG.StmtContainer block, CLValue decl) {
        // Types that can be forced to a non-null state override this.
        throw new UnsupportedOperationException("setNotNull is not supported for type " + this.toString());
    }

    public final CG.Expr stringExpr(CValue value, GenerationContext genCtxt) {
        CG.Expr ret=stringExprImpl(value,genCtxt);
        // A null value renders as the literal "null". The expression from stringExprImpl is still
        // generated, but the ternary evaluates it only for non-null values.
        return new CG.Op.Ternary(value.nullExpr()
                ,CG.literal("null"), //$NON-NLS-1$
                ret);
     }

    /**
     * This takes another type and produces the superset of both.  By default
     * the two types must be equal.
     * @param otherType an other CType against which the super set is sought
     * @return a CType representing the superset of this and otherType
     */
    public CType superset(CType otherType) {
        if (this.equals(otherType)) {
            return this;
        } else {
            throw new IllegalArgumentException(
                Msg.format("unequal types provided to superset: {0} and {1}",
                    this, otherType));
        }
    }

    public final Field toField(String name) throws TypecheckException
    {
        return toField(LocatedString.wrap(name));
    }

    public final Field toField(LocatedString name) throws TypecheckException
    {
        // The name is checked before the type, so an invalid name is reported even for types that
        // could not become fields.
        if (!Util.isValidIdentifier(name)) {
            throw new TypecheckException(name,
                    Msg.format("Invalid field name {0}", name));
        }

        Field f = createField(name.getString());

        // f being null means that this type has no complete data type
        // and cannot be used as a field.

        if(f==null) {
            throw new TypecheckException(name,
                    Msg.format("Expression is of type \"{0}\" and must be cast to be used as a field", this));
        } else {
            return f;
        }
    }

    public final Field createField(CharSequence name) {
        CompleteDataType type = createCompleteDataType();
        if (type == null) {
        	// A null return means this type has no complete data type; toField turns that into a
        	// validation error.
        	return null;
        } else {
            return new Field(name.toString(), type);
        }
    }

    public abstract CompleteDataType createCompleteDataType();

    public abstract String toString();

    protected abstract CG.Expr getDataFromBufferImpl(
            GenerationContext block, ByteOpGenerator bog,
            VarDecl foffset, CLValue value);

    protected CG.Expr getDataFromBufferFlatImpl(
            StmtSequence decls, GenerationContext outerBlock, GenerationContext block,
            ByteOpGenerator bog, VarDecl foffset, CLValue value, Expr condition) {
        // Without an override, decls, the outer context and the condition are ignored, and the
        // plain read runs in the guarded block.
        return getDataFromBufferImpl(block, bog, foffset, value);
    }

    protected abstract void putDataToBufferImpl(
            StmtContainer block, DataOutputGen dataGen,
            CValue value);

    /**
     * Writes the value into the not-null block when one is given, otherwise into the block itself.
     */
    protected void putDataToBufferImpl(
            StmtContainer block, StmtSequence varDecls, DataOutputGen dataGen,
            CValue value, Block notNullBlock, Expr parentIsNotNull) {
        if (notNullBlock != null) {
            // When a not-null block exists, the write goes only into it, so a null value writes no
            // bytes.
            putDataToBufferImpl(notNullBlock, dataGen, value);
        } else {
            putDataToBufferImpl(block, dataGen, value);
        }
    }

    /**
     * Produces an expression that is true if the provided value is null.
     */
    protected abstract CG.Expr nullExprImpl(CValue decl);

    protected abstract CG.Expr stringExprImpl(CValue cValue, GenerationContext genCtxt);

    /**
     * Returns a value of this type initialized to 0.
     */
    public abstract CValue zero();

    public String toStringExternal() {
       return this.toString();
    }

    public  CG.Expr toExternalExpression(CValue rep, GenerationContext block) {
            return toExternalExpression(rep,block,null);
    }

    public abstract CG.Expr toExternalExpression(
            CValue rep, GenerationContext block, Class<? extends Throwable> promoteExceptionsTo);

    public CG.Expr toExternalExpressionFlat(
            StmtSequence decls, CValue rep, GenerationContext block, Expr cond) {
        // Without an override, the declarations and condition are ignored.
        return toExternalExpression(rep, block);
    }

    /**
     * Same as {@link #toExternalExpression(CValue, GenerationContext, Class)}, but the
     * type of the result is known. Defaults to the previous behaviour.
     */
    public CG.Expr toExternalExpression(
            CValue rep, GenerationContext block, Class<? extends Throwable> promoteExceptionTo,
            Class<?> targetResultClass) {
        // Without an override, the target result class is ignored and the three-argument
        // conversion is used.
        Msg.debug2("toExternalExpression(CValue, GenerationContext, Class<? extends Throwable>, Class<?>) "
                 + "is not implemented for " + this.toString());
        return toExternalExpression(rep, block, promoteExceptionTo);
    }

    /**
     * Same as {@link #toExternalExpression(CValue, GenerationContext, Class, Class)}, but the
     * type of the result is known and the external type also has generics information.
     * Defaults to the previous behaviour, without generics.
     */
    public CG.Expr toExternalExpression(
            CValue rep, GenerationContext block, Class<? extends Throwable> promoteExceptionTo,
            ParameterizedType parameterizedTargetResultClass) {
        // Without an override, the generics information is ignored and the three-argument
        // conversion is used.
        Msg.debug2("toExternalExpression(CValue, GenerationContext, Class<? extends Throwable>, ParameterizedType) "
                + "is not implemented for " + this.toString());
        return toExternalExpression(rep, block, promoteExceptionTo);
    }

    /**
     * Convert from external expression directly to CValue.
     */
    public abstract CValue fromExternalExpression(
            GenerationContext block, CG.Expr expression);

    /**
     * Convert from external expression to CValue with exception promotion.
     */
    public CValue fromExternalExpression(GenerationContext block, CG.Expr expression,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Without an override, exception promotion is ignored.
        return fromExternalExpression(block, expression);
    }
    public CValue fromExternalExpressionFlat(
            GenerationContext block, StmtContainer decls, CG.Expr expression,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Without an override, the declarations and exception promotion are ignored.
        return fromExternalExpression(block, expression);
    }

    public abstract Type getExternalExpressionType();

    public abstract Class<?> getEvalBaseClass();

    /**
     * Returns the name of the cache getter method for this type.
     */
    public abstract String getCacheGetterMethod();

    public CValue fromJavaObject(GenerationContext block, CG.Expr javaObjectExpr, Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl cvar = new CVarDecl(this, block);
        
    	// primitive expressions are converted directly when the classes match
        if (javaObjectExpr.getType() != null && javaObjectExpr.getType().isPrimitive()) {
            try {
                Class<?> thisClass = this.getValueClass();
                if (thisClass.isPrimitive() && thisClass.equals(javaObjectExpr.getType().toClass())) {
                    cvar.assignFrom(block,
                            this.fromExternalExpression(block, javaObjectExpr, promoteExceptionsTo));
                } else {
                    block.add(new CG.Throw(EvalException.class,
                        "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
                        CG.literal(javaObjectExpr.getType().toString()), CG.literal(this.toStringExternal())));
                }
            } catch (ClassNotFoundException cnfe) {
                // If resolving the primitive's class fails, the failure is turned into a generated
                // throw carrying the same message, not a generation-time error.
                block.add(new CG.Throw(EvalException.class, cnfe.getMessage()));
            }
        } else {
            // Object expressions are checked with instanceof before the cast, so a wrong runtime
            // class produces EvalException naming its simple class name rather than
            // ClassCastException.
            block = block.startIf(new Op.InstanceOf(javaObjectExpr, this.getJavaObjectClass()));

            cvar.assignFrom(block,
                    this.fromExternalExpression(block, new Cast(this.getJavaObjectClass(), javaObjectExpr), promoteExceptionsTo));
            block = block.addElse();
            block.add(new CG.Throw(EvalException.class,
                "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
                javaObjectExpr.call("getClass").call("getSimpleName"), CG.literal(this.toStringExternal())));
        }
        return cvar;
    }

    public final CValue fromJavaObjectFlat(
            GenerationContext block, StmtContainer decls, Expr javaObjectExpr,
            Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl cvar = new CVarDecl(this, block);

    	// primitive expressions are converted directly when the classes match
        if (javaObjectExpr.getType() != null && javaObjectExpr.getType().isPrimitive()) {
            try {
                Class<?> thisClass = this.getValueClass();
                if (thisClass.isPrimitive() && thisClass.equals(javaObjectExpr.getType().toClass())) {
                    cvar.assignFrom(block,
                            this.fromExternalExpressionFlat(block, decls, javaObjectExpr, promoteExceptionsTo));
                } else {
                    block.add(new CG.Throw(EvalException.class,
                        "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
                        CG.literal(javaObjectExpr.getType().toString()), CG.literal(this.toStringExternal())));
                }
            } catch (ClassNotFoundException cnfe) {
                block.add(new CG.Throw(EvalException.class, cnfe.getMessage()));
            }
        } else {
            block = block.startIf(new Op.InstanceOf(javaObjectExpr, this.getJavaObjectClass()));

            cvar.assignFrom(block,
                    this.fromExternalExpressionFlat(block, decls, new Cast(this.getJavaObjectClass(), javaObjectExpr), promoteExceptionsTo));
            block = block.addElse();
            block.add(new CG.Throw(EvalException.class,
                "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
                javaObjectExpr.call("getClass").call("getSimpleName"), CG.literal(this.toStringExternal())));
        }
        return cvar;
    }

    public CValue fromJavaObject(GenerationContext block, CG.Expr javaObjectExpr) {
        return this.fromJavaObject(block, javaObjectExpr, null);
    }

    public CG.Expr toJavaObject(CValue cValue,
                                GenerationContext genCtxt,
                                Class<? extends Throwable> promoteExceptionsTo) {
        // The Java object form is the external expression form unless a type overrides this.
        return toExternalExpression(cValue, genCtxt, promoteExceptionsTo);
    }

    public CG.Expr toJavaObjectFlat(
            StmtSequence decls, CValue cValue, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // Without an override, the declarations and condition are ignored.
        return toJavaObject(cValue, genCtxt, promoteExceptionsTo);
    }

    /**
     * Same as {@link #toJavaObject(CValue, GenerationContext, Class)}, but the
     * type of the result is known. Defaults to the previous behaviour.
     */
    public CG.Expr toJavaObject(CValue cValue,
                                GenerationContext genCtxt,
                                Class<? extends Throwable> promoteExceptionsTo,
                                Class<?> targetResultClass) {
        return toExternalExpression(cValue, genCtxt, promoteExceptionsTo, targetResultClass);
    }


    /**
    * Assigns the provided CType from the provided other CType. An IAE is thrown if the provided source type is not
    * compatible with assignment to the provided decl.  Concrete implementations of this method may neglect to verify
    * this themselves.
    */
    public final void assign(StmtContainer block, CLValue dest, CValue src) {
        // A source of the null type is routed to setNull, so assignImpl implementations never have
        // to handle it.
        if (canAssignFrom(src.getType())) {
            if (src.getType() instanceof com.melnodor.sb.expr.type.CNullType) {
                setNull(block, dest);
            } else {
                assignImpl(block, dest, src);
            }
        } else {
            throw new IllegalArgumentException(Msg.format(
                    "Cannot assign value of type {0} to variable of type {1}.",
                    src.getType().toString(), this));
        }
    }

    /**
    * Assigns the provided source to the provided decl. Implementations are solely to provide assignment for types
    * that aren't being nulled.
    */
    protected void assignImpl(StmtContainer block, CLValue dest, CValue src) {
        // Values are copied one component at a time. Source and destination must have the same
        // number of component declarations.
        assert dest.getDeclCount() == src.getDeclCount();
        for (int i = 0; i < dest.getDeclCount(); ++i) {
            block.add(dest.assign(i, src.componentRef(i)));
        }
    }

    public Type getMethodCallOpType() {
        // The method-call type is the external expression type unless a type overrides this.
        return getExternalExpressionType();
    }
    public CType getMethodCallOpCType() {
       return this;
    }

    public CValue fromMethodCallOpType(GenerationContext block, CG.Expr expr) {
        // Method-call conversions promote native exceptions to RuntimeException.
        return this.fromExternalExpression(block, expr, RuntimeException.class);
    }

    public CG.Expr toMethodCallOpType(CValue cValue, GenerationContext genCtxt) {
        return this.toExternalExpression(cValue, genCtxt, RuntimeException.class);
    }

    public static boolean isStringType(CType type) {
    	return (type instanceof CStringType);
    }

	public static boolean isNumericType(CType type) {
		return (type instanceof CIntType) || (type instanceof CDoubleType) || (type instanceof CLongType);
	}

    /**
     * Reads this type out of the provided tuple field, setting the decl to null
     * when the field is null.
     */
    public void getDataFromTuple(GenerationContext block, Expr tuple, Expr field,
                                 CLValue decl,
                                 Class<? extends Throwable> promoteExnsTo) {
        If ifNull = new If();
        block.add(ifNull);
        StmtContainer isNullBlock =
            ifNull.addCondition(tuple.call("isNull", field));
        setNullWithoutInitializing(isNullBlock, decl);
        // The value is read only in the else branch, after the tuple reports the field as not
        // null.
        getDataFromTupleImpl(block.push(ifNull.elseBlock),
                             tuple, field, decl, promoteExnsTo);
    }

    public void getDataFromTupleFlat(GenerationContext block, StmtContainer decls, Expr tupleExpr, Expr index, CLValue decl, Class<? extends Throwable> promoteExnsTo, Expr notNullCond) {
        // The whole read is skipped when notNullCond is false, leaving decl untouched.
        block = block.startIf(notNullCond);
        getDataFromTuple(block, tupleExpr, index, decl, promoteExnsTo);
        block = block.endIf();
    }
    public final void doGetDataFromTupleFlat(
            GenerationContext block, StmtContainer varDecls, Expr tuple,
            Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {

        If ifNull = new If();
        block.add(ifNull);
        StmtContainer isNullBlock =
            ifNull.addCondition(CG.Op.AND(cond,
                                    tuple.call("isNull", field)));
        setNullWithoutInitializing(isNullBlock, decl);

        // The not-null condition is kept in a variable so the flat implementation can guard or
        // predicate its reads with it.
        VarDecl isNotNull = new VarDecl(
                BOOLEAN, null,
                CG.Op.AND(cond,
            		   CG.Op.NOT(tuple.call("isNull", field))));
        block.add(isNotNull);
        getDataFromTupleFlatImpl(block, varDecls, tuple,
                                 field, decl, promoteExceptionsTo, isNotNull);
    }

    /**
     * Main workhorse for decoding a tuple to CValue form. Override this method to implement
     * data extraction for a tuple.
     */
    protected abstract void getDataFromTupleImpl(
            GenerationContext block, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo);

    /**
     * Same goal as getDataFromTupleFlat, but allows for several isNullExpr's to stack up, so that
     * predicated statements can be supported.
     */
    protected void getDataFromTupleFlatImpl(
            GenerationContext ctxt, StmtContainer varDecls, Expr tuple,
            Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
        // The implementation is guarded by the accumulated not-null condition rather than by
        // predicated statements.
        ctxt = ctxt.startIf(notNullCond);
        getDataFromTupleImpl(ctxt, tuple, field, decl, promoteExceptionsTo);
        ctxt = ctxt.endIf();
    }

    /**
     * Stores the value into the tuple field when the value is not null.
     */
    public final void putDataToTuple
    (GenerationContext ctxt, Expr tuple, Expr field,
     CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
            // The body is filled before the if statement is appended to ctxt, so the statement
            // lands fully built. A null value leaves the tuple field untouched.
            If ifNonNull = new If();
        StmtContainer ifNonNullBlock =
            ifNonNull.addCondition(CG.Op.NOT(nullExpr(cValue)));
        putDataToTupleImpl(ctxt.push(ifNonNullBlock), tuple, field,
                           cValue, promoteExceptionsTo);
        ctxt.add(ifNonNull);
    }

    public void putDataToTupleFlat(StmtSequence decls, GenerationContext block, GenerationContext genCtxt, Expr tuple, Expr index, CValue cValue, Class<? extends Throwable> promoteExnsTo, Expr parentNotNullExpr) {
            // Without an override, the flat arguments and parent condition are ignored and the
            // guarded plain write is used.
            putDataToTuple(genCtxt, tuple, index, cValue, promoteExnsTo);
    }

    protected abstract void putDataToTupleImpl(GenerationContext ctxt,
                                               Expr tuple, Expr field, CValue cValue,
                                               Class<? extends Throwable> promoteExceptionsTo);
    protected void putDataToTupleFlatImpl(StmtSequence decls, GenerationContext block, GenerationContext genCtxt, Expr tuple, Expr index, CValue cValue, Class<? extends Throwable> promoteExnsTo, Expr parentNotNullExpr) {
            putDataToTupleImpl(genCtxt, tuple, index, cValue, promoteExnsTo);
    }

    /**
     * Gets the value of an element of a list, setting the element to null when
     * the list entry is null.
     *
     * @param decl Destination variable
     * @param list A variable holding a List or array of Objects
     * @param index An expression of integer type that has a valid index within the list
     * @param promoteExceptionsTo If a native exception arises, convert it into the given class during throw
     */
    public final void getDataFromExternalList(
            GenerationContext block, CLValue decl, Expr list,
            Expr index, Class<? extends Throwable> promoteExceptionsTo) {

        // An array-typed list is indexed directly. Anything else, including an expression of
        // unknown type, is treated as a List and read with get.
        VarDecl element = new VarDecl(
                OBJECT, null,
                (list.getType() != null && list.getType().isArray()) ?
                        list.arrayElement(index) : list.call("get", index));
        // decl must have a list type; otherwise the cast fails at generation time.
        CListType listType = (CListType) decl.getType();
        element.addTo(block);

        CLValue cElement = listType.getElementLValue(decl, index);
        If ifNullElement = new If();
        block.add(ifNullElement);
        // Null entries set the element to null; only non-null entries are converted by the element
        // type.
        Block isNullBlock = ifNullElement.addCondition(Op.EQ(element, CG.Null));
        cElement.setNull(isNullBlock);
        cElement.assignFrom(ifNullElement.elseBlock,
                listType.getElementType().fromJavaObject(
                        block.push(ifNullElement.elseBlock),
                        element, promoteExceptionsTo));
    }

    public final void getDataFromExternalListFlat(
            GenerationContext block, StmtContainer decls, CLValue decl,
            Expr list, Expr index, Class<? extends Throwable> promoteExceptionsTo) {
        VarDecl element = new VarDecl(
                OBJECT, null,
                (list.getType() != null && list.getType().isArray()) ?
                        list.arrayElement(index) : list.call("get", index));
        CListType listType = (CListType) decl.getType();
        element.addTo(block);

        CLValue cElement = listType.getElementLValue(decl, index);
        If ifNullElement = new If();
        block.add(ifNullElement);
        Block isNullBlock = ifNullElement.addCondition(Op.EQ(element, CG.Null));
        cElement.setNull(isNullBlock);
        cElement.assignFrom(ifNullElement.elseBlock,
                listType.getElementType().fromJavaObjectFlat(
                        block.push(ifNullElement.elseBlock),
                        decls, element, promoteExceptionsTo));
    }

    /**
     * Gets the value of an element of an array based list, setting the element to null
     * when a non-primitive entry is null.
     *
     * @param decl Destination variable
     * @param list A variable holding the array data
     * @param index An expression of integer type that has a valid index within the list
     * @param promoteExceptionsTo If a native exception arises, convert it into the given class during throw
     */
    public void getDataFromInternalList(GenerationContext block, CLValue decl, Expr list, Expr index, Class<? extends Throwable> promoteExceptionsTo) {
        Expr arrayElement = list.arrayElement(index);
        // The element type has to be known here because it is used to declare the temporary.
        assert arrayElement.getType() != null : "type of element is NOT known at this point for " + list;
        VarDecl element = new VarDecl(arrayElement.getType(), null, arrayElement);

        CListType listType = (CListType) decl.getType();
        element.addTo(block);

        CLValue cElement = listType.getElementLValue(decl, index);
        GenerationContext notNullBlock = block;
        // Primitive array elements cannot be null, so the null test is generated only for
        // reference element types.
        if (!element.getType().isPrimitive()) {
            block = block.startIf(element.isNull());
            cElement.setNull(block);
            // After the null branch, both block and notNullBlock point at the else branch, so
            // conversion code is generated only for non-null elements.
            notNullBlock = block = block.addElse();
        }
        cElement.assignFrom(notNullBlock,
                listType.getElementType().fromJavaObject(
                        block.push(notNullBlock), element, promoteExceptionsTo));
    }
    public void getDataFromInternalListFlat(GenerationContext block, CG.StmtContainer decls, CLValue decl, Expr list, Expr index, Class<? extends Throwable> promoteExceptionsTo) {
        Expr arrayElement = list.arrayElement(index);
        assert arrayElement.getType() != null : "type of element is NOT known at this point for " + list;
        VarDecl element = new VarDecl(arrayElement.getType(), null, arrayElement);

        CListType listType = (CListType) decl.getType();
        element.addTo(block);

        CLValue cElement = listType.getElementLValue(decl, index);
        GenerationContext notNullBlock = block;
        if (!element.getType().isPrimitive()) {
            block = block.startIf(element.isNull());
            cElement.setNull(block);
            notNullBlock = block = block.addElse();
        }
        cElement.assignFrom(notNullBlock,
                listType.getElementType().fromJavaObjectFlat(
                        block.push(notNullBlock), decls, element, promoteExceptionsTo));
    }

    /**
     * The Java class used to represent elements of this type when passed to
     * other Java libraries. Defaults to getValueClass().
     */
    public Class getJavaObjectClass()
    {
        return getValueClass();
    }

    /**
     * Dumps a list of CTypes to a readable format.
     *
     * @return a String containing the data types in readable form.
     * Should never return null or the empty string.
     */
    public static String formatTypeList(CType[] argTypes) {
        int typeCount = argTypes.length;
        // Types are joined by ", " inside parentheses using each type's toString, so two types
        // give "(a, b)". An empty array gives "()", never null or an empty string.
        if (typeCount > 0) {
            StringBuilder out = new StringBuilder(128).append('(').append(argTypes[0]);
            for (int i = 1; i < typeCount; ++i) {
                out.append(',').append(' ').append(argTypes[i]);
            }
            return out.append(')').toString();
        } else {
            return "()";
        }
    }

    /**
     * Returns <code>true</code> if this type can be added to another instance of itself.
     */
    public abstract boolean isAddable();

    /**
     * Returns <code>true</code> if this type is numeric.
     * <p>By default, this is equivalent to {@link #isAddable()}.</p>
     */
    public boolean isNumeric() {
        // By default numeric means addable, and the standard-deviation check below follows
        // isNumeric, so one override of isAddable changes all three.
        return isAddable();
    }

    /**
     * Returns <code>true</code> if this type supports standard deviation.
     * <p>By default, this is equivalent to {@link #isNumeric()}.</p>
     */
    public boolean isStdDevable() {
        return isNumeric();
    }

    public boolean isScalar() {
        return true;
    }

    public CType getDeclType() {
    	return this;
    }

    public boolean needsNormalization() {
    	return false;
    }

    public boolean isFunction() {
        return false;
    }

    public CValue normalize(StmtContainer block, CValue ctype) {
        if (needsNormalization()) {
            // Normalizing copies the value into a new declaration of getDeclType. Types that need
            // no normalization return the value itself.
            return new CVarDecl(getDeclType(), null, block, ctype);
        } else {
            return ctype;
        }
    }

    public static final int NULL_HASH_VALUE=0xDEADBEEF;
    public static final int BITS_PER_BYTE = Byte.SIZE;

    static {
    	Set<CType> temp = new HashSet<CType>();
    	temp.add(CType.BOOL);
    	temp.add(CType.DOUBLE);
    	temp.add(CType.INT);
    	temp.add(CType.LONG);
    	temp.add(CType.STRING);
    	temp.add(CType.TIMESTAMP);
    	temp.add(CType.BLOB);
    	temp.add(CType.TUPLE);
    	// Only the listed types are members; NULL, CAPTURE, FUNCTION, DOUBLE_LIST and LONG_LIST
    	// are not.
    	temp.add(CType.LIST);

    	ALL_TYPES = Collections.unmodifiableSet(temp);
    }

    static {
        CTYPES_BY_CLASS = new HashMap<Class, CType>();
        // Boolean, double, int and long are keyed by their primitive classes, so forClass on a
        // boxed class such as Integer.class returns null.
        CTYPES_BY_CLASS.put(Boolean.TYPE, BOOL);
        CTYPES_BY_CLASS.put(Double.TYPE, DOUBLE);
        CTYPES_BY_CLASS.put(Integer.TYPE, INT);
        CTYPES_BY_CLASS.put(Long.TYPE, LONG);
        CTYPES_BY_CLASS.put(String.class, STRING);
        CTYPES_BY_CLASS.put(Timestamp.class, TIMESTAMP);
        CTYPES_BY_CLASS.put(ByteArrayView.class, BLOB);
        CTYPES_BY_CLASS.put(Tuple.class, TUPLE);
        // Only the List interface is keyed, so forClass on a concrete list class returns null.
        CTYPES_BY_CLASS.put(List.class, LIST);
    }
}
