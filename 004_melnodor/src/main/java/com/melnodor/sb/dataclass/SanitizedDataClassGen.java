/*
 * Generates, through the CG code model, the source of a Java class whose public fields hold values
 * of the given normalized field types, plus utility classes that copy data between that class and
 * tuples or byte buffers. The constructor derives a key from an MD5 of the field types, names the
 * class from that key, builds the matching schema and declares the fields. populate() then adds
 * the class's methods and the copy utilities. Each inner UtilGen subclass builds one utility
 * class, named through getKey and registered on the data class. Managed classes differ in their
 * parent class, their key prefix and their constructors, and they keep a reference to the
 * non-managed class with the same types.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;
import com.melnodor.sb.dataclass.activevoice.PopulateFromBytes;
import com.melnodor.sb.dataclass.activevoice.PopulateFromTuple;
import com.melnodor.sb.dataclass.activevoice.SerializeToBytes;
import com.melnodor.sb.dataclass.activevoice.SerializeToTuple;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.ByteArrayOpGenerator;
import com.melnodor.sb.expr.type.ByteOpGenerator;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 *         Generates the entire Java class for the sanitized data class.<br>
 *         <br>
 *         In some other places the term "managed fields" is used instead of "sanitized fields" they are
 *         equivalent.
 *         <br>
 *         Sanitized data class: An ad-hoc Java class representation of a tuple whose field types
 *         are normalized.
 */
class SanitizedDataClassGen {
    /**
     * If true (default), the utility methods that populate data class fields are divided into
     * several methods instead of one large method. If false they are all put in the same method.
     */
    static final boolean SPLIT_UTILITY_METHODS =
            Util.getBooleanSystemProperty("streambase.codegen.dataclass-split-utility-methods", true);
    /**
     * Field declarations made by createManagedFields, in the order of m_types. Every generator
     * here uses the same index i into this array, into m_types and into the schema's fields.
     */
    private final CFieldDecl[] m_managedFields;
    /**
     * Plain CG views of m_managedFields from CUtil.getSimpleFieldDecls. Its length is the value
     * the generated getFieldCount returns.
     */
    private final CG.FieldDecl[] m_simpleManagedFields;
    private final CType[] m_types;
    private final CG.MainClassDecl m_dataClass;
    private final Schema m_schema;
    /**
     * Hex MD5 of the field types, with "M_" in front when managed. It appears in the class name,
     * in getClassKey and in every utility class name through getKey.
     */
    private final String m_dataClassKey;
    private final boolean m_managed;
    /**
     * For a managed class, the type of the non-managed class built from the same types. For a
     * non-managed class, the data class's own type.
     */
    private final CG.Type m_nonManagedCounterPart;
    /**
     * The two class-name prefixes. The key prefix is added only to managed keys, and the separator
     * joins a base name to the key in getKey.
     */
    private final static String _SANITIZED_DATA_CLASS_PREFIX = "SharedDataClass";
    private final static String _SANITIZED_MANAGED_DATA_CLASS_PREFIX = "ManagedSharedDataClass";
    private final static String _MANAGED_KEY_PREFIX = "M_";
    private final static String _KEY_PART_SEPARATOR = "_";

    /**
     * @param types
     *            of the fields of this data class
     * @param managed
     *            state
     */
    SanitizedDataClassGen(CType[] types, boolean managed) {
        m_types = types;
        m_managed = managed;
        // The key must exist before the class name is built, because the name embeds it.
        m_dataClassKey = keyFor(m_types, m_managed);
        final Class<?> parent = managed ? ManagedDataClassBase.class : DataClassBase.class;
        final String prefix = managed ? _SANITIZED_MANAGED_DATA_CLASS_PREFIX : _SANITIZED_DATA_CLASS_PREFIX;
        // The result is, for example, "com.melnodor.cache.ManagedSharedDataClass_M_<hex>" when
        // managed and "com.melnodor.cache.SharedDataClass_<hex>" when not.
        final String name = "com.melnodor.cache." + getKey(prefix);
        m_dataClass = new CG.MainClassDecl(CG.Type.forNameNonCached(name), Modifier.PUBLIC, parent);
        if (managed) {
            // Rebuilds the name the non-managed branch would produce for these types. It uses the
            // unprefixed key, so both classes share the same hex part.
            m_nonManagedCounterPart =
                    CG.Type.forNameNonCached("com.melnodor.cache." + _SANITIZED_DATA_CLASS_PREFIX
                            + "_" + keyFor(types, false));
        } else {
            m_nonManagedCounterPart = m_dataClass.type;
        }
        try {
            // ApplicationValidationException is wrapped in a RuntimeException, so the constructor
            // declares no checked exception.
            m_schema = ExprUtil.schemaFor(types, true);
            // The readable schema is always attached as a class comment. It becomes the class
            // description only when Msg.debug() is on.
            m_dataClass.addComment(m_schema.toHumanString());
            if (Msg.debug()) {
                m_dataClass.setDescription(m_schema.toHumanString());
            }
        } catch (ApplicationValidationException e) {
            throw new RuntimeException("unable to create schema", e);
        }
        // Must run after m_dataClass is created, because createManagedFields adds each field to
        // it. The simple declarations are derived from the finished array.
        m_managedFields = createManagedFields();
        m_simpleManagedFields = CUtil.getSimpleFieldDecls(m_managedFields);
    }

    CG.MainClassDecl getDataClass() {
        return m_dataClass;
    }

    Schema getSchema() {
        return m_schema;
    }

    CG.Type getNonManagedCounterPart() {
        return m_nonManagedCounterPart;
    }

    boolean isManaged() {
        return m_managed;
    }

    /**
     * Creates the assignThis method, which casts its argument to this data class, copies every
     * field from it and then calls changed().
     */
    private void createAssignThisMethod() {
        // The argument is cast to this class, so callers must pass an instance of this generated
        // type. Fields are copied in index order, and changed() is called once after the last one.
        final CG.MethodDecl assignMethodDecl = CG.MethodDecl.override(IDataClassBase.class, "assignThis");
        final CG.VarDecl otherArg = assignMethodDecl.getArg(0);
        m_dataClass.add(assignMethodDecl);
        final CG.VarDecl otherDecl = new CG.VarDecl(m_dataClass.type, "other", otherArg.cast(m_dataClass.type));
        otherDecl.setFinal();
        assignMethodDecl.add(otherDecl);
        for (int i = 0; i < m_managedFields.length; i++) {
            getValue(new CG.This(), i).assignFrom(assignMethodDecl, m_managedFields[i].select(otherDecl));
        }
        assignMethodDecl.add(new CG.This().call("changed"));
    }

    /**
     * Two generators are equal when they generate the same class type.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof SanitizedDataClassGen) {
            return m_dataClass.type.equals(((SanitizedDataClassGen) other).m_dataClass.type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same type as equals, so two generators that are equal also hash alike.
        return m_dataClass.type.hashCode();
    }

    /**
     * Create override public String getClassKey() {... return <dataClassKey>} 
     */
    private void createGetClassKeyMethod() {
        // The key is emitted as a string literal, so each generated class returns its own fixed
        // key at runtime.
        final CG.MethodDecl getClassKeyDecl = CG.MethodDecl.override(IDataClassBase.class, "getClassKey");
        m_dataClass.add(getClassKeyDecl);
        getClassKeyDecl.add(new CG.Return(CG.literal(m_dataClassKey)));
    }

    /**
     * Create: override public boolean combinedUtils(), returning the COMBINE_UTILS compiler property.
     */
    private void createIsCombinedMethod() {
        final CG.MethodDecl meth = CG.MethodDecl.override(IDataClassBase.class, "combinedUtils");
        m_dataClass.add(meth);
        meth.add(new CG.Return(CG.literal(CompilerProperties.getInstance().CODEGEN.COMBINE_UTILS)));
    }

    private void createGetFieldCount() {
        // The count is fixed when the code is generated, taken from the number of simple field
        // declarations.
        final CG.MethodDecl getFieldCountMethod = CG.MethodDecl.override(IDataClassBase.class,
                "getFieldCount");
        m_dataClass.add(getFieldCountMethod);
        getFieldCountMethod.add(new CG.Return(CG.literal(m_simpleManagedFields.length)));
    }

    /**
     * Compares field by field and returns the first non-zero comparison result, or 0.
     */
    private void createCompareToMethod() {
        // The generated method first returns 0 for the same reference. It then casts the argument
        // and compares fields in order, returning the first non-zero result. For example, if field
        // 0 compares equal and field 1 gives -1, it returns -1 without looking at field 2. With no
        // fields, it returns 0 after the cast.
        final CLValue[] values = getValues(new CG.This());
        final CG.VarDecl otherObject = new CG.VarDecl(Object.class, "otherObject");
        final CG.MethodDecl compareTo = new CG.MethodDecl("compareTo", Modifier.PUBLIC | Modifier.FINAL,
                CG.Type.INT, false, new CG.VarDecl[] { otherObject });
        m_dataClass.add(compareTo);
        final CG.If ifSame = new CG.If();
        ifSame.markStayInParent();
        compareTo.add(ifSame);
        final CG.Block isSameBlock = ifSame.addCondition(new CG.Op.Equal(new CG.This(), otherObject));
        isSameBlock.add(new CG.Return(CG.literal(0)));
        final GenerationContext compareCtxt = new GenerationContext(compareTo, m_dataClass);
        compareCtxt.setGeneratingNestedTupleMethods();
        final CG.VarDecl other = new CG.VarDecl(getType(), "other", new CG.Cast(getType(), otherObject.ref()));
        compareCtxt.add(other);
        final CG.VarDecl ret = new CG.VarDecl(CG.Type.INT, "ret");
        compareCtxt.add(ret);
        for (int i = 0; i < values.length; i++) {
            final CLValue thisValue = values[i];
            final CLValue otherValue = getValue(other, i);
            assert thisValue.getType() == otherValue.getType() : thisValue + ":" + otherValue;

            // Tuple-typed fields get their comparison placed in a private helper named after the
            // field. Field f2_, for example, gets a helper named "f2_tupleFieldCompareTo", and ret
            // takes the helper's result.
            if (thisValue.getType().getDataType() == DataType.TUPLE) {
                assert thisValue instanceof CFieldDecl.CSelectedField : thisValue;
                final String methodName = ((CFieldDecl.CSelectedField) thisValue).getFieldName() + "tupleFieldCompareTo";
                createNestedTupleCompareToMethod(methodName, thisValue, otherValue);
                final CG.MethodCall method = new CG.MethodCall(methodName, other.ref());
                compareCtxt.add(ret.assign(method));
            } else {
                compareCtxt.add(ret.assign(thisValue.compareToExpr(otherValue, compareCtxt)));
            }
            // Each field is followed by an early return when ret is non-zero. Only when every
            // field compares 0 does control reach the final return of 0.
            final CG.If ifNotEqual = new CG.If();
            compareCtxt.add(ifNotEqual);
            final CG.StmtContainer notEqualBlock =
                    ifNotEqual.addCondition(new CG.Op.NotEqual(ret.ref(), CG.literal(0)));
            notEqualBlock.add(new CG.Return(ret.ref()));
        }
        compareCtxt.add(new CG.Return(CG.literal(0)));
    }

    /**
     * otherValue was selected on compareTo's variable named "other". The helper's parameter has
     * the same name, so the generated expression resolves to that parameter, and the two names
     * must stay the same.
     */
    private void createNestedTupleCompareToMethod(final String name, CLValue thisValue, CLValue otherValue) {
        assert thisValue.getType().getDataType() == DataType.TUPLE : thisValue;
        final CG.VarDecl other = new CG.VarDecl(getType(), "other");
        final CG.MethodDecl compareTo = new CG.MethodDecl(name, Modifier.PRIVATE, CG.Type.INT, false,
                new CG.VarDecl[] { other });
        m_dataClass.add(compareTo);
        GenerationContext compareCtxt = new GenerationContext(compareTo, m_dataClass);
        compareCtxt.setGeneratingNestedTupleMethods();
        final CG.VarDecl comparision = new CG.VarDecl(CG.Type.INT, "comparision");
        compareCtxt.add(comparision);
        compareCtxt.add(comparision.assign(thisValue.compareToExpr(otherValue, compareCtxt)));
        compareCtxt.add(new CG.Return(comparision.ref()));
    }

    /**
     * 
     * Create the declarations of the fields and add them to the declared class.
     * 
     * @return an array of {@link CFieldDecl} 
     */
    private CFieldDecl[] createManagedFields() {
        // The namer's counter starts at 0 for each generator, so fields are named f0_, f1_, and so
        // on, following the order of m_types.
        final List<CFieldDecl> fields = CUtil.toFieldDecls(Modifier.PUBLIC, new CUtil.Namer() {

            int index = 0;

            @Override
            public String createName() {
                return "" + "f" + (index++) + "_";
            }
        }, m_types);
        // Each field is added to the class as it is created, so the class holds every field before
        // any method that reads them is generated.
        for (CFieldDecl f : fields) {
            f.addTo(m_dataClass);
        }
        return fields.toArray(new CFieldDecl[fields.size()]);
    }

    private void createToString() {
        // The method is generated only when the DATACLASS_TOSTRING property is set. For two
        // fields, the result is "(" followed by the first value, a comma, the second value and
        // ")". With no fields, it is "()".
        if (!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING) {
            return;
        }
        final CG.MethodDecl toString = CG.MethodDecl.override(Object.class, "toString");
        m_dataClass.add(toString);
        final GenerationContext genCtxt = new GenerationContext(toString, m_dataClass);
        final CG.VarDecl buf =
                new CG.VarDecl(StringBuffer.class, null,
                        new CG.New(StringBuffer.class, new CG.Expr[] { CG.literal("(") }));
        genCtxt.add(buf);
        boolean first = true;
        for (CFieldDecl f : m_managedFields) {
            if (!first) {
                genCtxt.add(buf.call("append", CG.literal(",")));
            }
            genCtxt.add(buf.call("append", f.selectThis().stringExpr(genCtxt)));
            first = false;
        }
        genCtxt.add(buf.call("append", CG.literal(")")));
        genCtxt.add(new CG.Return(buf.call("toString")));
    }

    private void createPopulateFromBytes() {
        // The utility class is named from the base and the key, for example "populateFromBytes_"
        // followed by the key.
        final PopulateFromBytesGen util = new PopulateFromBytesGen(getKey("populateFromBytes"));
        util.populate();
    }

    private void createPopulateFromTuple() {
        final PopulateFromTupleGen util = new PopulateFromTupleGen(getKey("populateFromTuple"));
        util.populate();
    }

    /**
     * @see #getSchema()
     */
    private void createSchemaMethods() {
        // Both values are computed now and emitted as literals: the schema object, and the hex
        // string of its field-type hash.
        final CG.MethodDecl getSanitizedSchema =
                CG.MethodDecl.override(IDataClassBase.class, "getSanitizedSchema");
        m_dataClass.add(getSanitizedSchema);
        getSanitizedSchema.add(new CG.Return(CG.literal(m_schema)));
        final CG.MethodDecl getFieldTypeHash = CG.MethodDecl.override(IDataClassBase.class, "getFieldTypesHash");
        m_dataClass.add(getFieldTypeHash);
        getFieldTypeHash.add(new CG.Return(CG.literal(Util.toHexString(m_schema.getFieldTypeHash()))));
    }

    private void createTranslationMethods() {
        // Used only when COMBINE_UTILS is set, in place of the four separate utility generators.
        // The generator is passed to TranslationGen so it can read the fields, types and schema.
        new TranslationGen(this, getKey("translationUtils")).populate();
    }

    private void createSerializeToBytes() {
        final SerializeToBytesGen util = new SerializeToBytesGen(getKey("serializeToBytes"));
        util.populate();
    }

    private void createSerializeToTuple() {
        final SerializeToTupleGen util = new SerializeToTupleGen(getKey("serializeToTuple"));
        util.populate();
    }

    /**
     * protected static final com.melnodor.sb.dataclass.activevoice.UtilClasses utilClasses = new
     * com.melnodor.sb.dataclass.activevoice.UtilClasses();
     */
    private void createUtilClasses() {
        // The field is static, so every instance of the generated class shares one UtilClasses
        // object, and getUtilClasses returns it.
        final CG.FieldDecl utilClassesDecl =
                new CG.FieldDecl(UtilClasses.class, "utilClasses", Modifier.PROTECTED | Modifier.FINAL
                        | Modifier.STATIC, new CG.New(UtilClasses.class));
        m_dataClass.add(utilClassesDecl);
        final CG.MethodDecl getUtilClassesDecl = CG.MethodDecl.override(IDataClassBase.class, "getUtilClasses");
        m_dataClass.add(getUtilClassesDecl);
        getUtilClassesDecl.add(new CG.Return(utilClassesDecl));
    }

    private void createEqualMethod() {
        final CG.MethodDecl equals = CG.MethodDecl.override(Object.class, "equals");
        // Delegates to the superclass equals.
        equals.add(new CG.Return(new CG.SuperMethodCall("equals", equals.getArg(0))));
        m_dataClass.add(equals);
    }

    private void createHashCodeImplMethod() {
        // The hash expression comes from DataClassCache.generateHashCalculation, which is given
        // every field value selected on this.
        final CG.MethodDecl hashMethod = CG.MethodDecl.override(IDataClassBase.class, "hashCodeImpl");
        m_dataClass.add(hashMethod);
        final CG.Expr hash = generateHashImpl(hashMethod);
        hashMethod.add(new CG.Return(hash));
    }

    private CG.Expr generateHashImpl(final CG.MethodDecl hashMethod) {
        final CLValue[] values = getValues(new CG.This());
        return DataClassCache.generateHashCalculation(values, hashMethod);
    }

    private void createClearMethod() {
        // Each field is set to null through its CLValue, and changed() is called once afterwards.
        final CG.MethodDecl clearMethod = CG.MethodDecl.override(IDataClassBase.class, "clear");
        m_dataClass.add(clearMethod);
        final CLValue[] values = getValues(new CG.This());
        for (CLValue v : values) {
            v.setNull(clearMethod);
        }
        clearMethod.add(new CG.This().call("changed"));
    }

    /**
     * Returns the same object as getDataClass, typed as a top-level class declaration.
     */
    CG.TopClassDecl getClassDecl() {
        return m_dataClass;
    }

    CG.Type getType() {
        return m_dataClass.type;
    }

    CType[] getTypes() {
        return m_types;
    }

    CLValue getValue(CG.Expr instance, int i) {
        // An index past the end throws ArrayIndexOutOfBoundsException before the assert. The
        // assert only catches an empty slot.
        assert m_managedFields[i] != null;
        return m_managedFields[i].select(instance);
    }

    CLValue[] getValues(CG.Expr instance) {
        return getValues(instance, 0, m_managedFields.length);
    }

    /**
     * Selects fields off through off + len - 1 on the instance. For example, off 2 and len 3 gives
     * fields 2, 3 and 4.
     */
    CLValue[] getValues(CG.Expr instance, int off, int len) {
        final CLValue[] ret = new CLValue[len];
        for (int i = 0; i < len; i++) {
            ret[i] = getValue(instance, off + i);
        }
        return ret;
    }

    /**
     * Call once, after construction. Each create method adds members to m_dataClass, so a second
     * call would add every member again.
     */
    void populate() {
        createConstructors();
        createGetClassKeyMethod();
        createCompareToMethod();
        createClearMethod();
        createHashCodeImplMethod();
        createEqualMethod();
        createSchemaMethods();
        createAssignThisMethod();
        createUtilClasses();
        createGetFieldCount();
        createIsCombinedMethod();
        // The same property is what the generated combinedUtils() returns. The runtime answer
        // therefore matches which utilities were generated: one translation set, or the four
        // separate utility classes.
        if (CompilerProperties.getInstance().CODEGEN.COMBINE_UTILS) {
            createTranslationMethods();
        } else {
            createPopulateFromBytes();
            createPopulateFromTuple();
            createSerializeToBytes();
            createSerializeToTuple();
        }
        // Generated last. It returns without adding anything unless DATACLASS_TOSTRING is set.
        createToString();
    }

    private void createConstructors() {
        // The (path, partition) constructor passes both arguments straight to the superclass
        // constructor.
        final CG.VarDecl[] parameters =
                new CG.VarDecl[] { new CG.VarDecl(CG.Type.STRING, "path"), new CG.VarDecl(CG.Type.STRING, "partition") };
        final CG.CallSuper callSuper = new CG.CallSuper(parameters);
        final CG.MethodDecl ctor = new CG.CtorMethodDecl(m_dataClass, Modifier.PUBLIC, parameters);
        ctor.add(callSuper);
        m_dataClass.add(ctor);
        // Managed classes get only the two-argument constructor. Non-managed ones also get a
        // no-argument constructor that passes two empty string literals.
        if (!m_managed) {
            // Non-managed data classes also get a no-arg constructor.
            final CG.Expr path = CG.literal("");
            final CG.Expr partition = CG.literal("");
            final CG.CallSuper callSuper2 = new CG.CallSuper(path, partition);
            final CG.MethodDecl ctor2 = new CG.CtorMethodDecl(m_dataClass, Modifier.PUBLIC);
            ctor2.add(callSuper2);
            m_dataClass.add(ctor2);
        }
    }

    String getKey(final String base) {
        // For example, the base "serializeToBytes" gives "serializeToBytes_" followed by the key.
        return base + _KEY_PART_SEPARATOR + m_dataClassKey;
    }

    /**
     * @param types
     * @param managed
     * @return the md5 hash of types, prefixed when managed
     */
    private String keyFor(final CType types[], boolean managed) {
        // The same types always give the same key. A managed key and a non-managed key for the
        // same types differ only by the "M_" prefix.
        final MessageDigest md = Util.newMD5Digest();
        md.update(CUtil.buildTypeHash(types, true));
        final String value = Util.toHexString(md.digest());
        return managed ? _MANAGED_KEY_PREFIX + value : value;
    }

    CFieldDecl[] getManagedFields() {
        return m_managedFields;
    }

    CG.FieldDecl[] getSimpleManagedFields() {
        return m_simpleManagedFields;
    }

    @Override
    public String toString() {
        // Debug text only, listing every field of the generator.
        return "SanitizedDataClass [managedFields=" + Arrays.toString(m_managedFields)
                + ", simpleManagedFields=" + Arrays.toString(m_simpleManagedFields) + ", types="
                + Arrays.toString(m_types) + ", clazz=" + m_dataClass + ", schema=" + m_schema + ", key="
                + m_dataClassKey + ", managed=" + m_managed + ", nonManagedCounterPart="
                + m_nonManagedCounterPart + "]";
    }

    /**
     * Generates the code for the method that copies data from a tuple
     * to an anchored data class.
     */
    private class PopulateFromTupleGen extends UtilGen {

        PopulateFromTupleGen(String name) {
            // The utility class implements PopulateFromTuple and is registered on the data class
            // through addAssociatedCompilable.
            super(name);
            getUtilityClass().addImplements(PopulateFromTuple.class);
            m_dataClass.addAssociatedCompilable(getUtilityClass());
        }

        @Override
        void populate() {
            // Generates transform(IDataClassBase, CaptureManager, Tuple, RuntimeEnv), which is
            // declared to throw TupleException.
            final CG.MethodDecl populateFromTupleMethod =
                    CG.MethodDecl.override(PopulateFromTuple.class, "transform", IDataClassBase.class,
                                           CaptureManager.class, Tuple.class, RuntimeEnv.class);

            // Get references to the arguments
            final CG.VarDecl dcDecl = populateFromTupleMethod.getArg(0);
            final CG.VarDecl captureManager = populateFromTupleMethod.getArg(1);
            final CG.VarDecl tupleDecl = populateFromTupleMethod.getArg(2);
            final CG.VarDecl runtimeEnvDecl = populateFromTupleMethod.getArg(3);

            populateFromTupleMethod.addThrows(TupleException.class);
            getUtilityClass().add(populateFromTupleMethod);
            // The incoming data class is cast once to the concrete generated type, so field reads
            // and writes can use its public fields directly.
            final CG.VarDecl dcCastedDecl =
                    new CG.VarDecl(m_dataClass.type, "dcCasted", dcDecl.cast(m_dataClass.type));
            dcCastedDecl.setFinal();
            populateFromTupleMethod.add(dcCastedDecl);
            // Placed right after dcCasted. In the non-split refactoring path, the per-field code
            // adds its declarations to this sequence.
            final CG.StmtSequence decls = new CG.StmtSequence();
            populateFromTupleMethod.add(decls);
            // The capture manager argument is pushed, and the runtime environment is stored under
            // RUNTIME_ENV so the field code can reach them.
            GenerationContext genCtxt =
                    new GenerationContext(populateFromTupleMethod, m_dataClass).pushCaptureManager(captureManager.ref());
            genCtxt.setProperty("RUNTIME_ENV", runtimeEnvDecl);
            if (Util.isEmpty(getTypes())) {
                // There is nothing to populate
                CGUtil.pretendToThrow(TupleException.class, genCtxt);
            } else {
                // If the tuple wraps a data class of this same type, assign its fields directly.
                genCtxt =
                        genCtxt.startIf(new CG.Op.InstanceOf(tupleDecl, DataClassTupleBase.class));
                final CG.VarDecl otherDC =
                        new CG.VarDecl(IDataClassBase.class, null,
                                tupleDecl.cast(DataClassTupleBase.class).call("getDataClass"));
                genCtxt.add(otherDC);
                // assignThis is called only when the wrapped data class has this generated type.
                // No return follows it, so the per-field copy below still runs afterwards.
                genCtxt = genCtxt.startIf(new CG.Op.InstanceOf(otherDC, m_dataClass.type));
                genCtxt.add(dcDecl.call("assignThis", otherDC));
                genCtxt = genCtxt.endIf();
                genCtxt = genCtxt.endIf();

                // EvalException raised inside the try is promoted to TupleException, matching the
                // declared throws. The finally block calls changed() even when a field read
                // throws.
                genCtxt = genCtxt.startTry();
                CGUtil.pretendToThrow(EvalException.class, genCtxt);
                genCtxt.promoteException(EvalException.class, TupleException.class);
                // The fields come from the incoming tuple's schema. Data-class field i is read
                // using fields[i], so the tuple's fields are taken in the same order as this
                // class's fields.
                final CG.VarDecl fieldsVar =
                        new CG.VarDecl(Schema.Field[].class, "fields", tupleDecl.call("getSchema").call("getFields"))
                                .setFinal();
                genCtxt.add(fieldsVar);
                // Each field gets its own private method fieldMethodN. It takes copies of the
                // tuple, capture manager, runtime env, fields and dcCasted parameters, so arg 0 is
                // the tuple, arg 3 the fields and arg 4 dcCasted. For three fields, fieldMethod0
                // to fieldMethod2 are called in order.
                if (SPLIT_UTILITY_METHODS) {
                    for (int i = 0; i < getManagedFields().length; i++) {
                        CG.MethodDecl fieldMethod =
                                new CG.MethodDecl("fieldMethod" + i, Modifier.PRIVATE, void.class,
                                                  new CG.VarDecl[] { tupleDecl.copyDeclaration(),
                                                  captureManager.copyDeclaration(), runtimeEnvDecl.copyDeclaration(),
                                                  fieldsVar.copyDeclaration(), dcCastedDecl.copyDeclaration() });
                        fieldMethod.addThrows(TupleException.class);
                        fieldMethod.addThrows(EvalException.class);
                        getUtilityClass().add(fieldMethod);
                        if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                            // push(fieldMethod) sends the generated read into the helper's body
                            // and reads through the helper's own parameters, not the transform
                            // method's variables.
                            getValue(fieldMethod.getArg(4), i).getDataFromTuple(genCtxt.push(fieldMethod),
                                                                                fieldMethod.getArg(0),
                                                                                fieldMethod.getArg(3).arrayElement(CG.literal(i)),
                                                                                RuntimeException.class);
                        } else {
                            // In the refactoring path, each helper gets its own declaration
                            // sequence at the top of its body.
                            CG.StmtSequence decls1 = new CG.StmtSequence();
                            fieldMethod.add(decls1);
                            getValue(fieldMethod.getArg(4), i).getDataFromTupleFlat(genCtxt.push(fieldMethod),
                                                                                    decls1,
                                                                                    fieldMethod.getArg(0),
                                                                                    fieldMethod.getArg(3).arrayElement(CG.literal(i)),
                                                                                    RuntimeException.class,
                                                                                    CG.literal(true));
                        }
                        // The arguments are passed in the same order as the helper's parameters
                        // are declared.
                        genCtxt.add(fieldMethod.call(new CG.This(), tupleDecl, captureManager, runtimeEnvDecl,
                                                     fieldsVar, dcCastedDecl));
                    }
                } else {
                    // Without splitting, every field read is emitted inline in transform. The flat
                    // variant shares the top-level decls sequence.
                    for (int i = 0; i < getManagedFields().length; i++) {
                        if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                            final CLValue lv2 = getValue(dcCastedDecl, i);
                            lv2.getDataFromTuple(genCtxt, tupleDecl, fieldsVar.arrayElement(CG.literal(i)), RuntimeException.class);
                        } else {
                            final CLValue lv2 = getValue(dcCastedDecl, i);
                            lv2.getDataFromTupleFlat(genCtxt, decls, tupleDecl, fieldsVar.arrayElement(CG.literal(i)), RuntimeException.class, CG.literal(true));
                        }
                    }
                }
                genCtxt = genCtxt.addFinally();
                genCtxt.add(dcCastedDecl.call("changed"));
                genCtxt = genCtxt.endTry();
            }
        }
    }

    /**
     * Generates the code for the method that copies data from a byte array
     * to an anchored data class.
     */
    private class PopulateFromBytesGen extends UtilGen {

        /**
         * This is compared with > before each field, so one readFieldsN method holds up to 101
         * fields before the next one starts.
         */
        private static final int MAX_METHOD_SIZE = 100;

        PopulateFromBytesGen(final String name) {
            super(name);
            getUtilityClass().addImplements(PopulateFromBytes.class);
            m_dataClass.addAssociatedCompilable(getUtilityClass());
        }

        @Override
        void populate() {
            // Generates transform(IDataClassBase, byte[], ByteArrayUtils, int position,
            // RuntimeEnv). It returns the number of bytes consumed, which is fieldOffset minus
            // position.
            final CG.MethodDecl populateMethod =
                    CG.MethodDecl.override(PopulateFromBytes.class, "transform", IDataClassBase.class,
                                           byte[].class, ByteArrayUtils.class, int.class, RuntimeEnv.class);

            // Grab references to the method parameters
            final CG.VarDecl dcDecl = populateMethod.getArg(0);
            final CG.VarDecl array = populateMethod.getArg(1);
            final CG.VarDecl byteArrayUtils = populateMethod.getArg(2);
            final CG.VarDecl position = populateMethod.getArg(3);
            final CG.VarDecl runtimeEnv = populateMethod.getArg(4);

            populateMethod.addThrows(StreamBaseException.class);
            getUtilityClass().add(populateMethod);
            final CG.VarDecl dcCastedDecl =
                    new CG.VarDecl(m_dataClass.type, "dcCasted", dcDecl.cast(m_dataClass.type));
            dcCastedDecl.setFinal();
            populateMethod.add(dcCastedDecl);
            // The data class is cleared first, so every field starts null before the buffer is
            // read.
            populateMethod.add(dcCastedDecl.call("clear"));
            final CG.VarDecl fieldOffset = new CG.VarDecl(CG.Type.INT, "fieldOffset").addTo(populateMethod);
            final ByteOpGenerator bog = new ByteArrayOpGenerator(byteArrayUtils, array);

            // Field data starts after the header and the null mask. For example, position 10,
            // header size 4 and mask size 2 give a first field offset of 16.
            populateMethod.add(fieldOffset.assign(CG.Op.ADD(position, CG.literal(m_schema.getHeaderSize()
                    + m_schema.getNullMaskSize()))));
            final Schema.Field[] fields = m_schema.getFields();
            final GenerationContext ctxt = new GenerationContext(populateMethod, getUtilityClass());
            ctxt.setProperty("RUNTIME_ENV", runtimeEnv);
            // Each readFieldsN helper takes the current offset as arg 4, copies it to a local,
            // advances it while reading, and returns it. The caller stores the result back into
            // fieldOffset, passing the offset along the chain of helpers.
            if (SPLIT_UTILITY_METHODS) {
                int methodCount = 1;
                int methodSize = 0;
                CG.MethodDecl fieldMethod =
                        new CG.MethodDecl("readFields" + methodCount, Modifier.PRIVATE, CG.Type.INT,
                                          new CG.VarDecl[] { dcCastedDecl.copyDeclaration(),
                                          array.copyDeclaration(), byteArrayUtils.copyDeclaration(),
                                          position.copyDeclaration(), fieldOffset.copyDeclaration(),
                                          runtimeEnv.copyDeclaration() });
                fieldMethod.addThrows(EvalException.class);
                getUtilityClass().add(fieldMethod);
                CG.VarDecl localFieldOffset =
                        new CG.VarDecl(fieldOffset.type, CG.unique("localOffset"), fieldMethod.getArg(4));
                fieldMethod.add(localFieldOffset);
                for (int j = 0; j < fields.length; j++) {
                    // Start a new method when the current one is full or before a nested tuple field
                    if ((methodSize > MAX_METHOD_SIZE) || getTypes()[j] instanceof CTupleType) {
                        fieldMethod.add(new CG.Return(localFieldOffset));
                        ctxt.add(fieldOffset.assign(fieldMethod.call(new CG.This(), dcCastedDecl, array,
                                                                     byteArrayUtils, position, fieldOffset, runtimeEnv)));
                        methodCount++;
                        methodSize = 0;
                        fieldMethod =
                                new CG.MethodDecl("readFields" + methodCount, Modifier.PRIVATE, CG.Type.INT,
                                                  new CG.VarDecl[] { dcCastedDecl.copyDeclaration(),
                                                  array.copyDeclaration(), byteArrayUtils.copyDeclaration(),
                                                  position.copyDeclaration(), fieldOffset.copyDeclaration(),
                                                  runtimeEnv.copyDeclaration() });
                        fieldMethod.addThrows(EvalException.class);
                        getUtilityClass().add(fieldMethod);
                        localFieldOffset =
                                new CG.VarDecl(fieldOffset.type, CG.unique("innerlocalOffset"), fieldMethod.getArg(4));
                        fieldMethod.add(localFieldOffset);
                    }
                    if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                        // Field j is read at the helper's local offset into field j selected on
                        // the helper's dcCasted parameter. Arg 3 is the helper's copy of position.
                        getTypes()[j].getDataFromBuffer(ctxt.push(fieldMethod), m_schema,
                                                        fields[j], bog, fieldMethod.getArg(3),
                                                        localFieldOffset,
                                                        getValue(fieldMethod.getArg(0), j));
                    } else {
                        final GenerationContext block = ctxt.push(fieldMethod);
                        final CG.StmtSequence decls = new CG.StmtSequence();
                        block.add(decls);
                        getTypes()[j].getDataFromBufferFlat(decls, block, m_schema,
                                                            fields[j], bog, fieldMethod.getArg(3),
                                                            localFieldOffset, getValue(fieldMethod.getArg(0), j),
                                                            CG.literal(true));
                    }
                    methodSize++;
                }
                fieldMethod.add(new CG.Return(localFieldOffset));
                ctxt.add(fieldOffset.assign(fieldMethod.call(new CG.This(), dcCastedDecl, array, byteArrayUtils,
                                                             position, fieldOffset, runtimeEnv)));
            } else {
                // Without splitting, every field is read inline and advances the top-level
                // fieldOffset, each with its own declaration sequence.
                for (int j = 0; j < fields.length; j++) {
                    final CG.StmtSequence decls = new CG.StmtSequence();
                    ctxt.add(decls);
                    getTypes()[j].getDataFromBufferFlat(decls, ctxt, m_schema, fields[j], bog,
                                                        position, fieldOffset, getValue(dcCastedDecl, j),
                                                        CG.literal(true));
                }
            }
            // changed() runs after all reads. The return is the number of bytes consumed: start 10
            // and end offset 58 give 48.
            populateMethod.add(dcCastedDecl.call("changed"));
            populateMethod.add(new CG.Return(CG.Op.SUBSTRACT(fieldOffset, position)));
        }
    }
    /**
     * Generates the code for the method that serializes an anchored data class to a byte array
     */
    private class SerializeToBytesGen  extends UtilGen {

        SerializeToBytesGen(final String name) {
            super(name);
            getUtilityClass().addImplements(SerializeToBytes.class);
            m_dataClass.addAssociatedCompilable(getUtilityClass());
        }

        @Override
        void populate() {
            // Generates transform(IDataClassBase, ByteOrderedDataOutput, int tupleId). It returns
            // the number of bytes written, found by subtracting the start position from the
            // output's position after writing.
            final CG.MethodDecl serializeMethod =
                    CG.MethodDecl.override(SerializeToBytes.class, "transform", IDataClassBase.class,
                                           ByteOrderedDataOutput.class, int.class);
            // Grab references to the method parameters
            final CG.VarDecl dcDecl = serializeMethod.getArg(0);
            final CG.VarDecl buffer = serializeMethod.getArg(1);
            final CG.VarDecl tupleIdVar = serializeMethod.getArg(2);

            serializeMethod.addThrows(EvalException.class);
            getUtilityClass().add(serializeMethod);
            final CG.VarDecl dcCastedDecl =
                    new CG.VarDecl(m_dataClass.type, "dcCasted", dcDecl.cast(m_dataClass.type));
            dcCastedDecl.setFinal();
            serializeMethod.add(dcCastedDecl);
            // Read before anything is written, so the difference returned at the end covers
            // exactly this call's output.
            final CG.VarDecl startPosDecl =
                    new CG.VarDecl(int.class, AppGenUtil.mangleUnique("startPos"), buffer.call("getPosition"));
            startPosDecl.setFinal();
            serializeMethod.add(startPosDecl);
            final DataOutputGen dataGen = new DataOutputGen(buffer);
            // ALLOW_REFACTORING selects the flat variant, which puts its declarations in a
            // separate sequence ahead of the writes.
            if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                dataGen.generateSerializeTuple(serializeMethod, m_schema,
                                               tupleIdVar, getValues(dcCastedDecl));
            } else {
                CG.StmtSequence varDecls = new CG.StmtSequence();
                serializeMethod.add(varDecls);
                dataGen.generateSerializeTupleFlat(serializeMethod, varDecls, m_schema, tupleIdVar,
                                                   getValues(dcCastedDecl), serializeMethod,
                                                   CG.literal(true));
            }
            serializeMethod.add(new CG.Return(CG.Op.SUBSTRACT(buffer.call("getPosition"), startPosDecl)));
        }
    }
    /**
     * Generates the code for the method that serializes an anchored data class to a tuple
     */
    private class SerializeToTupleGen extends  UtilGen {

        SerializeToTupleGen(final String name) {
            super(name);
            getUtilityClass().addImplements(SerializeToTuple.class);
            m_dataClass.addAssociatedCompilable(getUtilityClass());
        }

        @Override
        void populate() {
            // Generates transform(IDataClassBase, CaptureManager). It returns a tuple built from
            // every field value of dcCasted.
            final CG.MethodDecl serializeToTupleMethod =
                    CG.MethodDecl.override(SerializeToTuple.class, "transform", IDataClassBase.class,
                                           CaptureManager.class);
            // Grab references to the method parameters
            final CG.VarDecl dcDecl = serializeToTupleMethod.getArg(0);
            final CG.VarDecl captureManager = serializeToTupleMethod.getArg(1);

            serializeToTupleMethod.addThrows(TupleException.class);
            getUtilityClass().add(serializeToTupleMethod);
            final CG.VarDecl dcCastedDecl =
                    new CG.VarDecl(m_dataClass.type, "dcCasted", dcDecl.cast(m_dataClass.type));
            dcCastedDecl.setFinal();
            serializeToTupleMethod.add(dcCastedDecl);
            // The tuple type is built from the same field types as this class, and the tuple value
            // wraps the field values in index order.
            final CTupleType tupleType = CTupleType.forTypes(getTypes(), true);
            final CTupleValue ret = new CTupleValue(Location.NOWHERE, tupleType, getValues(dcCastedDecl));
            final GenerationContext serializeCtxt =
                    new GenerationContext(serializeToTupleMethod, m_dataClass).pushCaptureManager(captureManager);
            // Without refactoring, the external-expression form is returned directly. The flat
            // path first calls pretendToThrow for TupleException and collects its declarations in
            // a sequence before the return.
            if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                serializeCtxt.add(new CG.Return(ret.toExternalExpression(serializeCtxt)));
            } else {
                CGUtil.pretendToThrow(TupleException.class, serializeCtxt);
                final CG.StmtSequence decls = new CG.StmtSequence();
                serializeCtxt.add(decls);
                serializeCtxt.add(new CG.Return(ret.toExternalExpressionFlat(decls,
                                                                             serializeCtxt, CG.literal(true))));
            }
        }
    }
}
