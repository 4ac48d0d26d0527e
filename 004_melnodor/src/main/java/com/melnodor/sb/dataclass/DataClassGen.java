/*
 * Generates code that declares, fills and reads instances of a data class whose code comes from a
 * sanitized generator obtained from DataClassCache for the given types and managed flag. The
 * generator keeps its own CType array, Schema, key and managed flag beside that sanitized
 * generator. Most methods pass straight through to it. Value access wraps each field's CLValue so
 * that callers see this generator's declared type even when the underlying field's type differs.
 * MethodArguments lets an instance travel as a method argument: it can be stashed in a field of a
 * generated class and later reloaded into a local variable.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.dataclass.DataClassCache.DataClassMethodArguments;
import com.melnodor.sb.dataclass.FieldTransformerGen.Builder;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@SkipForCodeGenComments
public class DataClassGen {
    /**
     * CLValue that reports its own type but forwards reads, writes, sub-declarations, null
     * assertions and string form to the base value. Two wrappers are equal only when both their
     * reported types and their base values are equal.
     */
    private class WrappedCLValue extends CLValue {

        private final CLValue baseValue;

        private WrappedCLValue(Location loc, CType type, CLValue baseValue) {
            super(loc, type);
            this.baseValue = baseValue;
        }

        @Override
        public boolean requiresFullInitialization() {
            return baseValue.requiresFullInitialization();
        }

        @Override
        public Expr componentRef(int field) {
            return baseValue.componentRef(field);
        }

        @Override
        protected String getStringRepImpl() {
            return baseValue.getStringRep();
        }

        @Override
        public Stmt assignImpl(int i, Expr newValue) {
            return baseValue.assign(i, newValue);
        }

        @Override
        public CLValue createSubDecl(StmtContainer block, CType subFieldType, int componentRefOffset, boolean includeAssert) {
            return baseValue.createSubDecl(block, subFieldType, componentRefOffset, includeAssert);
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if (o instanceof DataClassGen.WrappedCLValue) {
                WrappedCLValue w = (WrappedCLValue) o;
                return getType().equals(w.getType()) && baseValue.exprEquals(w.baseValue);
            }
            return false;
        }

        /**
         * The hash is taken from the base value once and then reused. The reported type is left
         * out, which stays consistent with exprEquals because equal wrappers always have equal
         * bases.
         */
        private boolean computed = false;
        private int hashVal = 0;

        @Override
        public int exprHashCode() {
            if (computed) {
                return hashVal;
            }
            computed = true;
            return hashVal = baseValue.exprHashCode();
        }

        @Override
        public void assertNotNull(StmtContainer block, int componentRefOffset) {
            baseValue.assertNotNull(block, componentRefOffset);
        }

        @Override
        public Expr[] collectExternalExpressions(Expr targetedObj) {
            return baseValue.collectExternalExpressions(targetedObj);
        }

        @Override
        public boolean collectExternalExpressionsImplemented() {
            return baseValue.collectExternalExpressionsImplemented();
        }

    }
    /**
     * Argument bundle for a data-class instance plus extra plain expressions. Stashing and
     * unstashing are supported only when there are no plain expressions.
     */
    private class MethodArguments implements  DataClassMethodArguments {
        private final CG.Expr dcDecl;
        private final Expr[] simpleExprs;
        private CG.FieldDecl stashField;

        private MethodArguments(Expr dcDecl, Expr... simpleExprs) {
            // Casting here means getDataClassInstance always yields an expression of this
            // generator's class type, whatever type the caller passed in.
            this.dcDecl = DataClassGen.this.getType().equals(dcDecl.getType()) ? dcDecl : dcDecl.cast( DataClassGen.this.getType());
            this.simpleExprs = simpleExprs;
        }

        public Expr[] getSimpleExprs() {
            return simpleExprs;
        }

        public CValue[] getCValues() {
            return DataClassGen.this.getValues( dcDecl);
        }

        @Override
        public Expr getDataClassInstance(GenerationContext genCtxt) {
            return dcDecl;
        }


        public boolean sameDataClass(DataClassGen other) {
            return DataClassGen.this.sameTypes(other);
        }

        /**
         * The field declaration is created on the first call and reused afterwards, so
         * unstashArguments on the same object reads the same field. It is still added to the class
         * on every call.
         */
        @Override
        public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
            assert(simpleExprs.length == 0);
            if (stashField == null) {
                stashField = new FieldDecl( DataClassGen.this.getType(), null, 0);
            }
            clazz.add(stashField);
            block.add(stashField.assign(obj, getDataClassInstance( block)));
        }

        /**
         * stashArguments must run first, or stashField is null and the assert fails. The stored
         * value is copied into a fresh local, and the returned arguments wrap only that local.
         */
        @Override
        public CMethodArguments unstashArguments(Expr obj, StmtContainer block) {
            assert(simpleExprs.length == 0);
            assert(stashField != null);
            VarDecl varDecl = new VarDecl( DataClassGen.this.getType());
            block.add(varDecl);
            block.add(varDecl.assign(stashField.ref(obj)));
            return new MethodArguments(varDecl);
        }

        @Override
        public DataClassGen getDataClassGen() {
            return DataClassGen.this;
        }

        /**
         * Declares an unnamed local initialised with New(), so in managed mode it receives the
         * path and partition strings.
         */
        @Override
        public VarDecl newDataClassInstance(GenerationContext genCtxt) {
            return DataClassGen.this.newVarDecl(null).addTo(genCtxt);
        }

        @Override
        public boolean ignoreSimpleFields() {
            return false;
        }
    }

    private final DataClassSanitizedGen m_dataClass;
    private final CType[] m_types;
    private final Schema m_schema;
    private final String m_key;
    private final boolean m_managed;

    /**
     * The types passed here are also kept in m_types. getValue compares them with each field's own
     * type to decide whether to wrap it.
     */
    DataClassGen(String name, String classKey, CType[] types, Schema schema, boolean managed) {
        m_dataClass = DataClassCache.createSanitizedSharedDataClass(types, managed);
        m_types = types;
        m_schema = schema;
        m_key = classKey;
        m_managed = managed;
    }

    public Type getNonManagedCounterPart() {
        return m_dataClass.getNonManagedCounterPart();
    }

    public String getKey() {
        return m_key;
    }

    public boolean isManaged() {
        return m_managed;
    }

    public DataClassMethodArguments asMethodArgument(Expr dcDecl, Expr... simpleDecls) {
        return new MethodArguments(dcDecl, simpleDecls);
    }

    public CG.New New() {
        return m_dataClass.New();
    }

    public CG.VarDecl varDecl(String name, CG.Expr value) {
        return m_dataClass.varDecl(name, value);
    }

    public CG.VarDecl newVarDecl(String name) {
        return m_dataClass.varDecl(name, m_dataClass.New());
    }

    public FieldDecl newFieldDecl(String name, int modifier) {
        return m_dataClass.FieldDecl(name, modifier, m_dataClass.New());
    }

    public FieldDecl FieldDecl(String name, int modifier, Expr value) {
        return m_dataClass.FieldDecl(name, modifier, value);
    }

    public VarDecl cast(StmtContainer block, CG.Expr value) {
        return m_dataClass.cast(block, value);
    }

    public VarDecl cast(StmtContainer block, String name, CG.Expr value) {
        return m_dataClass.cast(block, name, value);
    }

    public CG.Type getType() {
        return m_dataClass.getType();
    }

    public void assignValue(GenerationContext block, int index, Expr instance, CValue value) {
        getValue(instance, index).assignFrom(block, value);
    }

    /**
     * Emits an if/else on whether tupleValue is null. The null branch stores the field schema's
     * null tuple. The else branch casts tupleValue to tupleDataClass's type, reads its first N
     * values, where N is the field count of the sub-schema, builds a tuple expression from them
     * and stores its result. For a sub-schema of 3 fields, values 0..2 of the other class are
     * read. A field without a sub-schema throws IllegalArgumentException before any code is
     * emitted.
     */
    public void assignSubTupleFromDC(GenerationContext genCtxt, int index, Expr instance, DataClassGen tupleDataClass, Expr tupleValue) {
        Field field = m_schema.getField(index);
        Schema fieldSchema = field.getSchema();
        if (fieldSchema == null) {
            throw new IllegalArgumentException(Msg.format("Not a sub-tuple field {0} at position {1}", field, index));
        }

        // genCtxt is reassigned at each step because startIf, addElse and endIf each return the
        // context for the branch that follows.
        genCtxt = genCtxt.startIf(tupleValue.isNull());
        CValue nullValue = CTupleType.forSchema(fieldSchema).createNullValue();
        assignValue(genCtxt, index, instance, nullValue);

        genCtxt = genCtxt.addElse();

        CG.Type dcType = tupleDataClass.getType();
        VarDecl dcCast = dcType.VarDecl(null, tupleValue.cast( dcType)).addTo(genCtxt);
        CValue[] values = tupleDataClass.getValues(dcCast, 0, fieldSchema.getFieldCount());
        CExpr valueExpr = new CTupleExpr( Location.NOWHERE, null, fieldSchema, Arrays.asList(values));
        assignValue(genCtxt, index, instance, valueExpr.calculate( genCtxt));

        genCtxt = genCtxt.endIf();
    }

    public void callAssign(GenerationContext genCtxt, Expr instance, Expr other) {
        m_dataClass.callAssign(genCtxt, instance, other);
    }

    /**
     * Unlike the three-argument overload in DataClassSanitizedGen, which defaults to true, this
     * overload passes false for allowSimplifyExpressions.
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        callSetFields(genCtxt, instance, newValueExprs, false);
    }

    public void callSetRequiredFieldsOnly(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        // m_types is passed so new values are coerced to this generator's declared types rather
        // than the sanitized generator's types.
        m_dataClass.callSetRequiredFieldsOnly(genCtxt, instance, newValueExprs, m_types);
    }

    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs, boolean allowSimplifyExpressions) {
        m_dataClass.callSetFields(genCtxt, instance, newValueExprs, m_types, allowSimplifyExpressions);
    }

    public CType[] getTypes() {
        return m_types;
    }

    public CLValue getValue(Expr instance, int index) {
        return getWrappedValue(m_dataClass.getValue(instance, index), m_types[index]);
    }

    public CLValue[] getValues(Expr instance) {
        return getValues(instance, 0, getValueCount());
    }

    /**
     * A base value whose type already matches is returned unchanged, so wrappers appear only where
     * the types differ.
     */
    private CLValue getWrappedValue(CLValue baseValue, CType type) {
        if (baseValue.getType().equals(type)) {
            return baseValue;
        }
        return new WrappedCLValue(baseValue.getLocation(), type, baseValue);
    }

    /**
     * Positions are shifted by off into m_types. With off=2 and len=3, underlying values 2, 3 and
     * 4 are paired with m_types[2], m_types[3] and m_types[4].
     */
    public CLValue[] getValues(Expr instance, int off, int len) {
        CLValue[] dcValues = m_dataClass.getValues(instance, off, len);
        CLValue[] wrappedValues = new CLValue[dcValues.length];
        for (int i = 0; i < wrappedValues.length; ++i) {
            assert (dcValues[i] != null);
            assert (m_types[i + off] != null);
            wrappedValues[i] = getWrappedValue(dcValues[i], m_types[i + off]);
        }
        return wrappedValues;
    }

    public int getValueCount() {
        return m_dataClass.getValueCount();
    }

    public CG.Expr callPopulateFromTuple(Expr dataClass, CG.Expr... args) {
        return m_dataClass.callPopulateFromTuple(dataClass, args);
    }

    public CG.Expr callPopulateFromBytes(Expr dataClass, CG.Expr... args) {
        return m_dataClass.callPopulateFromBytes(dataClass, args);
    }

    public CG.Expr callSerializeToTuple(Expr dataClass, CG.Expr... args) {
        return m_dataClass.callSerializeToTuple(dataClass, args);
    }

    public CG.Expr callSerializeToBytes(Expr dataClass, CG.Expr... args) {
        return m_dataClass.callSerializeToBytes(dataClass, args);
    }

    /**
     * The builder describes a transformer from inputDataClass into this class, and BinDirManager
     * turns it into the FieldTransformerGen that is returned.
     */
    public FieldTransformerGen createFieldTransformer(DataClassGen inputDataClass, Set<SchemaUtil.CoercionOptions> c, CapturedSchemas capturedSchemas) {
        Builder builder = new Builder(this, inputDataClass, c, capturedSchemas);
        return BinDirManager.getManager().getHeader(builder);
    }

    /**
     * Variant with no coercion options and no captured schemas, limited to the named required
     * fields.
     */
    public FieldTransformerGen createFieldTransformer(DataClassGen inputDataClass, Set<String> requiredFields) {
        Builder builder = new Builder(this, inputDataClass, Collections.<SchemaUtil.CoercionOptions>emptySet(), null, requiredFields);
        return BinDirManager.getManager().getHeader(builder);
    }

    TopClassDecl getClassDecl() {
        return m_dataClass.getClassDecl();
    }

    public Schema getSchema() {
        return m_schema;
    }

    /**
     * Compares only the sanitized generators, which compare their builders. Schema, key and
     * m_types play no part.
     */
    public boolean sameTypes(DataClassGen other) {
        return m_dataClass.equals( other.m_dataClass);
    }

    @Override
    public String toString() {
        return "DataClassGen [m_dataClass=" + m_dataClass + ", m_types=" + Arrays.toString(m_types) + ", m_schema=" + m_schema + ", m_key=" + m_key + ", m_managed=" + m_managed + "]";
    }

}
