/*
 * Generates, at code-generation time, a tuple class that reads and writes its fields straight
 * through to a generated data class instance held in the public m_dataClass field. A generator is
 * built in pairs through Builder and BinDirManager: the header copy is handed out at once so
 * callers can use its type, and the private copy is populated later when the artifact is built. A
 * ValueResolver maps each tuple field index to an lvalue inside the data class, and every
 * generated accessor is a switch over the field index whose case bodies are filled by a
 * FieldAssigner. Tuple-typed fields get their own nested generator, created recursively in the
 * constructor, and a lazily created wrapper field in the generated class. That wrapper is dropped
 * whenever the field is nulled or the backing instance is replaced.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.appgen.BinDirManager.ArtifactBuilder;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Break;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.CallThis;
import com.melnodor.sb.codegen.CG.CtorMethodDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.MsgFormat;
import com.melnodor.sb.codegen.CG.Op.And;
import com.melnodor.sb.codegen.CG.Op.Or;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.StmtSequence;
import com.melnodor.sb.codegen.CG.Switch;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Throw;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Try;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.DataClassCache.DataClassMethodArguments;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import static com.melnodor.sb.codegen.CG.BOOL_FALSE;
import static com.melnodor.sb.codegen.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.Op.NOT;

/**
 * Generates the code for a fully populated class that extends DataClassTupleBase.
 *
 */
public class DataClassTupleGen {
    /**
     * Subset of the data class schema that the generated tuple exposes; its field indexes drive
     * every switch that is generated.
     */
    private final Schema m_tupleSchema;
    private final DataClassGen m_dataClassGen;
    /**
     * Public field of the generated class that holds the backing data class instance; every
     * resolved value is an expression reached through it.
     */
    private final CG.FieldDecl m_dataClass;
    private final Schema m_dataClassSchema;
    private final CG.TopClassDecl m_tupleClass;
    /**
     * Maps a tuple field index to the data class lvalue that stores that field, so the generated
     * accessors never touch the schema at run time.
     */
    private final ValueResolver m_valueResolver;
    /**
     * Indexed by tuple field index; only TUPLE fields get an entry, and all other slots stay null.
     */
    private final NestedTupleInfo[] m_nestedTupleInfo;
    private static final String _GEN_CLASS_PREFIX = "GenTuple_";

    /**
     * Callback that fills the case body for one field; it receives the field index, a sequence for
     * local declarations, a context placed in that case, the value argument (setters only) and any
     * extra method arguments.
     */
    private interface FieldAssigner {
        void assign(int fieldIndex, StmtSequence variables, GenerationContext contextBlock, VarDecl valueVar, VarDecl...extraFields);
    }

    /**
     * Setter body for BOOL, DOUBLE, INT, LONG and TIMESTAMP fields: it converts the external Java
     * value into the field's internal form and stores it.
     */
    private static class PrimitiveFieldSetter implements FieldAssigner {
        private final ValueResolver m_resolver;
        PrimitiveFieldSetter(ValueResolver resolver) {
            m_resolver = resolver;
        }
        @Override
        public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
            CLValue fieldVal = m_resolver.getValue(index);
            fieldVal.assignFrom(genCtxt, fieldVal.getType().fromExternalExpressionFlat(genCtxt, decls, valueVar, null));
        }
    }

    /**
     * Setter body for STRING fields: the CharSequence argument is turned into a String with
     * toString() and then stored.
     */
    private static class StringFieldSetter implements FieldAssigner {
        private final ValueResolver m_resolver;
        StringFieldSetter(ValueResolver resolver) {
            m_resolver = resolver;
        }
        @Override
        public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
            CLValue fieldVal = m_resolver.getValue(index);
            fieldVal.assignFrom(genCtxt, StrGen.toCV(valueVar.call("toString")));
        }
    }

    /**
     * Setter body for LIST, FUNCTION, BLOB and CAPTURE fields: the Java object argument is
     * converted with fromJavaObjectFlat and stored.
     */
    private static class ObjectFieldSetter implements FieldAssigner {
        private final ValueResolver m_resolver;
        ObjectFieldSetter(ValueResolver resolver) {
            m_resolver = resolver;
        }
        @Override
        public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
            CLValue fieldVal = m_resolver.getValue(index);
            fieldVal.assignFrom(genCtxt, fieldVal.getType().fromJavaObjectFlat(genCtxt, decls, valueVar, null));
        }
    }

    /**
     * Setter body for TUPLE fields; it hands off to the generator so the cached nested wrapper is
     * created if needed and assigned from the value.
     */
    private static class TupleFieldSetter implements FieldAssigner {
        private final DataClassTupleGen m_generator;
        TupleFieldSetter(DataClassTupleGen generator) {
            m_generator = generator;
        }
        @Override
        public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl...extraFields) {
           m_generator.callNestedTupleAssign(genCtxt, MethodType.SETTER, valueVar, index);
        }
    }

    /**
     * Pairs two generators with the same class name: publicGen is the header returned before the
     * build, and privateGen is the one populated in buildArtifact.
     */
    private static class Builder implements ArtifactBuilder<DataClassTupleGen> {
        private final DataClassTupleGen publicGen;
        private final DataClassTupleGen privateGen;

        /**
         * Both generators receive the same key, so their types compare equal but are distinct
         * objects, which is exactly what the two asserts check.
         */
        public Builder(Schema tupleSchema, Path valuePath, DataClassGen dataClassGen, Schema dataClassSchema, ValueResolver valueResolver) {
            String className = generateKey(tupleSchema, valueResolver, dataClassGen);
            this.publicGen = new DataClassTupleGen(className, tupleSchema, valuePath, dataClassGen, dataClassSchema, valueResolver);
            this.privateGen = new DataClassTupleGen(className, tupleSchema, valuePath, dataClassGen, dataClassSchema, valueResolver);

            assert publicGen.m_tupleClass.type.equals(privateGen.m_tupleClass.type);
            assert publicGen.m_tupleClass.type != privateGen.m_tupleClass.type;
        }
        /**
         * The last component of the type name is the MD5-based key, so it serves as the artifact
         * hash.
         */
        @Override
        public String getHash() {
            return publicGen.m_tupleClass.type.getLastComponent();
        }

        /**
         * Only privateGen is ever populated; publicGen keeps just the constructor-built skeleton,
         * which holds the data class field and the nested wrapper fields.
         */
        @Override
        public TopClassDecl buildArtifact() {
            privateGen.populate();
            return privateGen.m_tupleClass;
        }

        /**
         * Ties the header's type to the pending build, so code that refers to the type can wait
         * for the populated class.
         */
        @Override
        public DataClassTupleGen getHeader(Future<?> buildPromise) {
            publicGen.m_tupleClass.type.setTypePromise(buildPromise);
            return publicGen;
        }
    }

    /**
     * Supplies field lvalues for one level of the tuple; valuePath is mixed into the class key so
     * that nested levels get distinct classes.
     */
    private interface ValueResolver {
        CLValue getValue(int field);
        CLValue[] getValues();
        Path valuePath();
    }

    /**
     * Pairs a nested tuple generator with the private field in the outer class that caches its
     * wrapper instance.
     */
    private class NestedTupleInfo {
        final DataClassTupleGen gen;
        final FieldDecl fieldDecl;

        public NestedTupleInfo(DataClassTupleGen tupleGen, FieldDecl tupleField) {
            this.gen = tupleGen;
            this.fieldDecl = tupleField;
        }

        public FieldRef fieldRef() {
            return new FieldRef(new This(),fieldDecl.getNameIfDefined());
        }
    }

    /**
     * SETTER takes the nested tuple straight from the setTupleImpl argument. ASSIGN reads it from
     * the source tuple and adds a null branch.
     */
    private enum MethodType {
        SETTER,
        ASSIGN
    }

    /**
     * m_tupleSchema, m_dataClassSchema and m_dataClass must be assigned before createNestedTuples
     * runs, because the resolver reads them on first use.
     */
    private DataClassTupleGen(String className, Schema tupleSchema,
                              Path valuePath, DataClassGen dataClassGen,
                              Schema dataClassSchema, ValueResolver valueResolver) {
        // The tuple schema has to be contained in the data class schema, since every tuple field
        // is looked up by name in the data class.
        if (!SchemaUtil.isSuperSet(dataClassSchema, tupleSchema)) {
            throw new IllegalArgumentException("Desired schema must be a subset of data class schema");
        }
        m_tupleSchema = tupleSchema;
        m_dataClassGen = dataClassGen;
        m_dataClassSchema = dataClassSchema;
        m_dataClass = new FieldDecl(dataClassGen.getType(), "m_dataClass", Modifier.PUBLIC);
        // Sized to the tuple's field count so it can be indexed directly by field index.
        m_nestedTupleInfo = new NestedTupleInfo[tupleSchema.getFieldCount()];

        // With no resolver given, the generator serves a top-level tuple, and each field resolves
        // by name to a value of m_dataClass.
        if (valueResolver == null) {
            assert dataClassSchema.getFieldCount() == dataClassGen.getValueCount();
            m_valueResolver = new ValueResolver() {
                private CLValue[] values;
                public CLValue getValue(int field) {
                    return getValues()[field];
                }

                @Override
                public CLValue[] getValues() {
                    // All values are built together on the first call and then cached, so
                    // getValue(i) and getValues() return the same objects.
                    if (values == null) {
                        int len = m_tupleSchema.getFieldCount();
                        values = new CLValue[len];

                        for (int i = 0; i < len; i++) {
                            Field tupleField = m_tupleSchema.getField(i);
                            Field dcField;
                            try {
                                // Lookup by name rather than position: tuple field 0 may map to
                                // data class field 5 when the tuple holds only a subset.
                                dcField = m_dataClassSchema.getField(tupleField.getName());
                            } catch(TupleException ex) {
                                throw new RuntimeException(
                                        Msg.format("Expected schema to contain field {0}",
                                                   tupleField.getName()),
                                        ex);
                            }
                            // Each value expression reads through this.m_dataClass, so it stays
                            // valid after setDataClass swaps the instance.
                            values[i] = dataClassGen.getValue(m_dataClass.ref(new This()), dcField.getIndex());
                        }
                    }
                    return values;
                }

                @Override
                public Path valuePath() {
                    return Path.EMPTY_PATH;
                }
            };
        } else {
            m_valueResolver = valueResolver;
        }


        // The class name comes from generateKey, so the same schema, data class type and value
        // path always produce the same class name.
        m_tupleClass = new MainClassDecl(CG.Type.forNameNonCached("com.melnodor.cache." + className), Modifier.PUBLIC,
                                         CG.Type.forClass(DataClassTupleBase.class));

        m_tupleClass.add(m_dataClass);

        // An empty path marks the outermost tuple; nested levels carry the dotted path of the
        // field they wrap.
        if (valuePath.isEmpty()) {
            m_tupleClass.addComment("\n Top-level Tuple Class");
        } else {
            m_tupleClass.addComment("\n Nested Tuple Class for " + valuePath);
        }

        m_tupleClass.addComment(tupleSchema.toHumanString());
        // Runs last because it adds wrapper fields to m_tupleClass and recursively creates
        // generators whose resolvers read this one's values.
        createNestedTuples(valuePath);
    }

    /**
     * Adds every generated member to m_tupleClass. It runs only once, inside Builder.buildArtifact
     * on the private generator.
     */
    private void populate() {
        createCtors();
        createSetMethods();
        createGetMethods();
        createOtherMethods();
        createNullMethods();
        createCloneMethod();
        createSetDataMethod();
        createAssignMethod();
        maybeCreateSerializeMethod();
    }

    /**
     * Emits a serialize override only when the tuple's fields differ from those of the data class
     * schema; when they are the same, the method returns early and adds nothing.
     */
    private void maybeCreateSerializeMethod() {
        if (m_dataClassGen.getSchema().sameFieldsAs(m_tupleSchema)) {
            return;
        }
        MethodDecl serializeTupleMethod = MethodDecl.override(DataClassTupleBase.class, "serialize",
                ByteOrderedDataOutput.class, int.class);
        VarDecl outputArg = serializeTupleMethod.getArg(0);
        VarDecl tupleId = serializeTupleMethod.getArg(1);

        m_tupleClass.add(serializeTupleMethod);
        generateInstanceVar(serializeTupleMethod);

        // Final local holding this.m_dataClass, typed as the generated data class.
        VarDecl casted = new VarDecl(m_dataClassGen.getType(), "dcCasted", m_dataClass.ref(new This()));
        casted.setFinal();
        serializeTupleMethod.add(casted);

        DataOutputGen dataOutput = new DataOutputGen(outputArg);

        StmtSequence sb1 = new StmtSequence();
        serializeTupleMethod.add(sb1);

        // With refactoring allowed, the flat serializer places its statements in sb1 and is given
        // literal true; otherwise the plain serializer is used.
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            dataOutput.generateSerializeTupleFlat(serializeTupleMethod,
                    sb1,
                    m_tupleSchema,
                    tupleId,
                    m_valueResolver.getValues(),
                    serializeTupleMethod,
                    CG.literal(true));
        } else {
                dataOutput.generateSerializeTuple(serializeTupleMethod, m_tupleSchema, tupleId, m_valueResolver.getValues());
        }
    }

    /**
     * Replaces the backing instance by reference, cast to the generated data class type. The cached
     * nested wrappers hold the old instance, so they are dropped and built again on next use.
     */
    private void createSetDataMethod() {
        MethodDecl setData = MethodDecl.override(DataClassTupleBase.class, "setDataClass", DataClassBase.class);
        m_tupleClass.add(setData);
        // The incoming DataClassBase is cast to the generated data class type; the value is stored
        // by reference, not copied.
        setData.add(m_dataClass.assign(setData.getArg(0).cast(m_dataClassGen.getType())));
        // Slots for non-tuple fields are null, so only TUPLE fields have their cached wrapper
        // cleared.
        for (NestedTupleInfo nti : m_nestedTupleInfo) {
            if (nti != null)
                setData.add(nti.fieldRef().assign(CG.Null));
        }
    }

    /**
     * A shared data class is made for exactly this schema, so the tuple schema and the data class
     * schema are identical and no serialize override is produced.
     */
    public static DataClassTupleGen createTuple(Schema tupleSchema) {
        DataClassGen dataClassGen = DataClassCache.createSharedDataClass(tupleSchema);
        return createTuple(tupleSchema, Path.EMPTY_PATH, dataClassGen, tupleSchema, null);
    }

    /**
     * Top-level tuple over an existing data class; tupleSchema must be a subset of dataClassSchema
     * or the constructor throws IllegalArgumentException.
     */
    public static DataClassTupleGen createTuple(Schema tupleSchema, DataClassGen dataClassGen, Schema dataClassSchema) {
        return createTuple(tupleSchema, Path.EMPTY_PATH, dataClassGen, dataClassSchema, null);
    }

    private static DataClassTupleGen createTuple(Schema tupleSchema, Path valuePath, DataClassGen dataClassGen,
                                                 Schema dataClassSchema, ValueResolver valueResolver) {
        // Returns the header generator from BinDirManager; population happens later when the
        // manager builds the artifact.
        return BinDirManager.getManager().getHeader(new Builder(tupleSchema, valuePath, dataClassGen, dataClassSchema, valueResolver));
    }

    /**
     * MD5 over the schema hash, the data class type name and the value path, rendered as hex after
     * the GenTuple_ prefix. Two nested tuples with equal schemas but different paths therefore get
     * different class names.
     */
    private static String generateKey(Schema tupleSchema, ValueResolver valueResolver, DataClassGen dataClassGen) {
        MessageDigest digest = Util.newMD5Digest();
        digest.update(tupleSchema.getHash());
        digest.update(dataClassGen.getType().getName().getBytes());
        // A null resolver means a top-level tuple, which hashes the empty path.
        Path valuePath = valueResolver == null ? Path.EMPTY_PATH : valueResolver.valuePath();
        digest.update(valuePath.toString().getBytes());
        return _GEN_CLASS_PREFIX + Util.toHexString(digest.digest());
    }

    /**
     * For each TUPLE field, creates a generator for the nested schema and a private field in this
     * class that caches its wrapper.
     */
    private void createNestedTuples(final Path valuePath) {
        for (int i = 0; i < m_tupleSchema.getFieldCount(); i++) {
            Field f = m_tupleSchema.getField(i);
            if (f.getDataType().equals(DataType.TUPLE)) {
                // The outer lvalue of the tuple field, captured so that nested lookups descend
                // from it.
                final CLValue tupleValue = m_valueResolver.getValue(i);

                final Path childPath = valuePath.child(f.getName());
                // The nested generator reuses this data class generator and passes the nested
                // schema as both its tuple and data class schema, so it reads through the same
                // backing instance.
                DataClassTupleGen nestedGen = createTuple(f.getSchema(), childPath,
                        m_dataClassGen, f.getSchema(), new ValueResolver() {
                    CLValue[] values;

                    @Override
                    public CLValue getValue(int field) {
                        // A fresh sub-declaration is built on every call; only getValues below
                        // caches its results.
                        CTupleType tupleType = (CTupleType)tupleValue.getType();
                        return tupleType.createSubDecl(null,
                                tupleValue,
                                tupleType.getSchema().getField(field));
                    }

                    @Override
                    public CLValue[] getValues() {
                        // Filled once by calling getValue for each field of the nested schema.
                        if (values == null) {
                            values = new CLValue[f.getSchema().getFieldCount()];
                            for (int i = 0; i < values.length; i++)
                                values[i] = getValue(i);
                        }
                        return values;
                    }

                    @Override
                    public Path valuePath() {
                        return childPath;
                    }
                });


                // The wrapper field is declared with no explicit name; it is only ever reached
                // through NestedTupleInfo.fieldRef.
                FieldDecl tupleRef = new FieldDecl(nestedGen.getType(), null,
                        Modifier.PRIVATE);
                m_tupleClass.add(tupleRef);
                m_nestedTupleInfo[f.getIndex()] = new NestedTupleInfo(nestedGen, tupleRef);
            }
        }
    }

    /**
     * Emits setNullImpl, resetSubFields and isNullImpl.
     */
    private void createNullMethods() {
        // protected void setNullImpl(Field field)
        VarDecl setNull_field = new VarDecl(Field.class, "field");
        // setNullImpl switches on field.getIndex() over every field, because the field selector
        // receives a null data type here.
        MethodDecl setNull = new MethodDecl("setNullImpl", Modifier.PROTECTED, Void.TYPE, false, setNull_field);

        // Marks the field null in the data class, and for a tuple field also drops the cached
        // wrapper so a later get builds a new one.
        FieldAssigner nullSetter = new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CLValue fieldVal = m_valueResolver.getValue(index);
                fieldVal.getType().setNull(genCtxt, fieldVal);

                if (fieldVal.getType().getDataType() == DataType.TUPLE) {
                    NestedTupleInfo info = m_nestedTupleInfo[index];
                    genCtxt.add(info.fieldRef().assign(CG.Null));
                }
            }
        };
        // The read-only check comes before the switch, so a read-only tuple throws before any
        // field changes.
        setNull.add(new This().call("throwOnReadOnly"));
        generateInstanceVar(setNull);
        if (!populateFields(m_tupleClass, null, nullSetter, setNull_field, setNull, null, true)) {
            // no fields: the method is abstract in DataClassTupleBase (as is isNullImpl below)
            m_tupleClass.add(setNull);
        }

        // Only clears cached nested wrappers; the data class values are left as they are.
        FieldAssigner resetter = new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CLValue fieldVal = m_valueResolver.getValue(index);
                if (fieldVal.getType().getDataType() == DataType.TUPLE) {
                    NestedTupleInfo info = m_nestedTupleInfo[index];
                    genCtxt.add(info.fieldRef().assign(CG.Null));
                }
            }
        };

        // Public, with no switch: isSwitch is false, so every TUPLE field's reset goes into a
        // single block in field order.
        setNull = new MethodDecl("resetSubFields", Modifier.PUBLIC, Void.TYPE, false);
        setNull.addThrows(TupleException.class);
        setNull.add(new This().call("throwOnReadOnly"));
        generateInstanceVar(setNull);
        // Returns false when there are no TUPLE fields, and then resetSubFields is never added to
        // the class.
        populateFields(m_tupleClass, DataType.TUPLE, resetter, null, setNull, null, false);


        // protected boolean isNullImpl(Field field)
        FieldAssigner nullChecker = new FieldAssigner() {
            // Each case returns the field's null expression directly, so no break is needed.
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CLValue fieldVal = m_valueResolver.getValue(index);
                genCtxt.add(new Return(fieldVal.getType().nullExpr(fieldVal)));
            }
        };

        setNull_field = new VarDecl(Field.class, "field");
        MethodDecl isNull = new MethodDecl("isNullImpl", Modifier.PROTECTED, Boolean.TYPE, false, setNull_field);
        generateInstanceVar(isNull);
        // Since the data type is null, no default case is generated, and an unknown index falls
        // through to the throw added below.
        if (!populateFields(m_tupleClass, null, nullChecker, setNull_field, isNull, null, true)) {
            // no fields: added with the throw alone
            m_tupleClass.add(isNull);
        }
        // Added after the switch so that it runs for any index without a case, for example index 7
        // in a 3-field tuple.
        isNull.add(new Throw(RuntimeException.class,
                new MsgFormat("isNull: invalid field: {0}", setNull_field.call("getName"))));
    }

    /**
     * Declares a local of the generated type, named by RefactorContext and set to this, at the
     * point in the method where it is called.
     */
    private void generateInstanceVar(MethodDecl method) {
        VarDecl instance = new VarDecl(getType(), RefactorContext.getInstanceVarName(), new This());
        method.add(instance);
    }

    /**
     * Returns true and adds methodDecl to the class only if at least one field matched dataType;
     * when it returns false, the caller decides whether to add the method.
     */
    private boolean populateFields(CG.TopClassDecl contextClass, DataType dataType, FieldAssigner method,
            VarDecl enumField, MethodDecl methodDecl, VarDecl valueVar, boolean isSwitch, VarDecl... extraFields) {

        // Returns the container per field index, either a case block or a per-field helper method,
        // into which that field's statements go.
        Map<Integer, StmtContainer> fieldsToGen = createFieldSelector(contextClass, dataType, enumField, methodDecl,
                valueVar != null, isSwitch);

        if (fieldsToGen.size() == 0) {
            return false;
         }

        contextClass.add(methodDecl);

        // The context's capture manager is this.getCaptureManager(), evaluated in the generated
        // code.
        GenerationContext context = new GenerationContext(null, contextClass)
                .pushCaptureManager(new This().call("getCaptureManager"));

        for (Map.Entry<Integer, StmtContainer> now : fieldsToGen.entrySet()) {
            // Each field gets its own declaration sequence at the head of its container, so locals
            // from different cases never clash.
            StmtSequence variables = new StmtSequence();
            now.getValue().add(variables);

            // The context is pushed onto this field's container, so statements the assigner adds
            // land inside that case.
            method.assign(now.getKey(), variables,
                    context.push(now.getValue()),
                    valueVar, extraFields);
        }
        return true;
    }

    /**
     * Gives the base class access to the backing instance through getDataClass.
     */
    private void createOtherMethods() {
        MethodDecl getDataClass = MethodDecl.override(DataClassTupleBase.class, "getDataClass");
        m_tupleClass.add(getDataClass);
        getDataClass.add(new Return(m_dataClass));

    }

    /**
     * Emits four public constructors; the first three create a fresh data class instance and chain
     * to the last.
     */
    private void createCtors() {
        VarDecl schemaDecl = new VarDecl(Schema.class, "schema");
        VarDecl envDecl = new VarDecl(RuntimeEnv.class, "env");
        VarDecl readonlyDecl = new VarDecl(boolean.class, "readOnly");
        VarDecl cmDecl = new VarDecl(CaptureManager.class, "captureManager");

        // ctor(RuntimeEnv env, CaptureManager captureManager)
        CtorMethodDecl ctor = new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, envDecl, cmDecl);
        m_tupleClass.add(ctor);
        // Uses the generator's own schema as a literal and creates a new, writable data class
        // instance.
        ctor.add(new CallThis(envDecl, literal(m_tupleSchema), m_dataClassGen.New(), BOOL_FALSE, cmDecl));

        // ctor(RuntimeEnv env, Schema schema, CaptureManager captureManager)
        ctor = new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, envDecl, schemaDecl, cmDecl);
        m_tupleClass.add(ctor);
        ctor.add(new CallThis(envDecl, schemaDecl, m_dataClassGen.New(), BOOL_FALSE, cmDecl));

        // ctor(RuntimeEnv env, Schema schema, boolean readOnly, CaptureManager captureManager)
        ctor = new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, envDecl, schemaDecl, readonlyDecl,cmDecl);
        m_tupleClass.add(ctor);
        // Passes the caller's schema and readOnly flag through, still with a fresh data class
        // instance.
        ctor.add(new CallThis(envDecl, schemaDecl, m_dataClassGen.New(), readonlyDecl, cmDecl));

        // ctor(RuntimeEnv env, Schema schema, <data class> data, boolean readOnly, CaptureManager captureManager)
        VarDecl dc = new VarDecl(m_dataClassGen.getType());
        ctor = new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, envDecl, schemaDecl, dc, readonlyDecl, cmDecl);
        m_tupleClass.add(ctor);
        // Only this constructor calls super and stores the data class, so every generated instance
        // is initialised along this path.
        ctor.add(new CallSuper(envDecl, schemaDecl, readonlyDecl, cmDecl));
        ctor.add(m_dataClass.assign(dc));
    }

    public Type getType() {
        return m_tupleClass.type;
    }

    /**
     * Builds the constructor argument list as env, then the schema as a literal, then args.
     */
    public Expr New(CaptureManager captureManager, Expr env, Schema tupleSchema, Expr... args) {
        return New(Util.concat(env, literal(tupleSchema), args));
    }

    public Expr New(Expr...args) {
        return getType().New(args);
    }

    /**
     * Emits assign(Tuple), which copies each field from a source tuple in tuple schema order.
     */
    private void createAssignMethod() {
        MethodDecl assignMethod = MethodDecl.override(DataClassTupleBase.class, "assign", false);
        m_tupleClass.add(assignMethod);

        VarDecl tuple = new VarDecl(Tuple.class, "_tuple", assignMethod.getArg(0));
        assignMethod.add(tuple);
        generateInstanceVar(assignMethod);

        If clearBlock = new If();
        assignMethod.add(clearBlock);

        // A null source tuple clears this tuple and returns, skipping all per-field copying.
        Block clearThenBlock = clearBlock.addCondition(tuple.isNull());
        clearThenBlock.add(new This().call("clear"));
        clearThenBlock.add(new Return());

        GenerationContext context = new GenerationContext(assignMethod, m_tupleClass).pushCaptureManager(new This().call("getCaptureManager"));
        int fieldCount = 0;
        // The resolver's values follow tuple field order, so fieldCount matches the source field
        // index: a tuple at index 2 is read through getTupleAtField(2, _tuple).
        for (CLValue field : m_valueResolver.getValues()) {
            // Tuple fields are copied through their nested wrapper instead of being read as flat
            // values.
            if (field.getType().getDataType() == DataType.TUPLE) {
                callNestedTupleAssign(context, MethodType.ASSIGN, tuple, fieldCount);
                fieldCount++;
            } else {
                // A failed read raises EvalException in the generated code.
                field.getDataFromTuple(context, tuple, literal(fieldCount), EvalException.class);
                fieldCount++;
            }
        }
    }

    /**
     * Generates code that makes sure the nested wrapper exists, points at this data class and runs
     * assign on it with the nested source.
     */
    private void callNestedTupleAssign(GenerationContext contextBlock, MethodType methodType, VarDecl tuple, int fIndex) {
        VarDecl nestedTuple;
        // ASSIGN reads the nested tuple into a local named field_ plus the field name.
        if (methodType == MethodType.ASSIGN) {
            Field nestedField = m_tupleSchema.getField(fIndex);

            nestedTuple = new VarDecl(Tuple.class, "field_" + nestedField.getName(),
                    new This().call("getTupleAtField", literal(fIndex), tuple));
            contextBlock.add(nestedTuple);
        } else {
            // SETTER passes the setTupleImpl value straight through; setTupleImpl has already sent
            // a null value to setNullImpl.
            assert methodType == MethodType.SETTER : methodType;
            nestedTuple = tuple;
        }

        assert fIndex < m_nestedTupleInfo.length : fIndex;
        NestedTupleInfo nti = m_nestedTupleInfo[fIndex];
        assert  nti != null : fIndex;

        // For ASSIGN, the wrapper work runs only when the source field is non-null; the else
        // branch is added below.
        if (methodType == MethodType.ASSIGN)
            contextBlock = contextBlock.startIf(nestedTuple.isNotNull());

        contextBlock = contextBlock.startIf(nti.fieldRef().isNull());
        // The wrapper shares this tuple's data class instance, read-only flag and capture manager,
        // so writes through it land in the same backing object.
        contextBlock.add(nti.fieldRef().assign(nti.gen.New(new This().call("getEnv"),
                literal(nti.gen.m_tupleSchema),
                m_dataClass.ref(new This()),
                new This().call("isReadOnly"),
                new This().call("getCaptureManager"))));
        contextBlock = contextBlock.endIf();

        // Slot 0 is cleared ahead of the nested assign call below, whether or not the wrapper was
        // just created.
        contextBlock.add(m_valueResolver.getValue(fIndex).assign(0, BOOL_FALSE));
        // The nested wrapper's own assign copies the sub-fields, which recurses if they contain
        // more tuples.
        contextBlock.add(nti.fieldRef().call("assign", nestedTuple));
        if (methodType == MethodType.ASSIGN) {
            contextBlock = contextBlock.addElse();
            // A null source field sets slot 0 of the field value to true, the opposite of the
            // non-null branch.
            contextBlock.add(m_valueResolver.getValue(fIndex).assign(0, BOOL_TRUE));
            contextBlock = contextBlock.endIf();
        }
    }

    /**
     * One protected set*Impl per data type; each gets a switch over the fields of that type only.
     */
    private void createSetMethods() {
        // protected void set*Impl(Field field, <type> value)
        createSetMethod("setBooleanImpl", DataType.BOOL, boolean.class, getFieldPopulator(DataType.BOOL));
        createSetMethod("setDoubleImpl", DataType.DOUBLE, double.class, getFieldPopulator(DataType.DOUBLE));
        createSetMethod("setIntImpl", DataType.INT, int.class, getFieldPopulator(DataType.INT));
        createSetMethod("setLongImpl", DataType.LONG, long.class, getFieldPopulator(DataType.LONG));
        createSetMethod("setStringImpl", DataType.STRING, CharSequence.class, getFieldPopulator(DataType.STRING));
        createSetMethod("setListImpl", DataType.LIST, List.class, getFieldPopulator(DataType.LIST));
        createSetMethod("setFunctionImpl", DataType.FUNCTION, Function.class, getFieldPopulator(DataType.FUNCTION));
        createSetMethod("setBlobBufferImpl", DataType.BLOB, ByteArrayView.class, getFieldPopulator(DataType.BLOB));
        // Tuple is a reference type, so createSetMethod sends a null value to setNullImpl before
        // TupleFieldSetter runs.
        createSetMethod("setTupleImpl", DataType.TUPLE, Tuple.class, getFieldPopulator(DataType.TUPLE));
        createSetMethod("setCaptureImpl", DataType.CAPTURE, Tuple.class, getFieldPopulator(DataType.CAPTURE));
        createSetMethod("setTimestampImpl", DataType.TIMESTAMP, Timestamp.class, getFieldPopulator(DataType.TIMESTAMP));
        // Second overload taking a long; being primitive, it gets no null redirect.
        createSetMethod("setTimestampImpl", DataType.TIMESTAMP, long.class, getFieldPopulator(DataType.TIMESTAMP));
    }

    /**
     * Picks the setter body by data type; TIMESTAMP uses the primitive setter for both its
     * Timestamp and long overloads.
     */
    private FieldAssigner getFieldPopulator(DataType dt) {
        FieldAssigner populator = null;
        switch (dt) {
        case BOOL:
        case DOUBLE:
        case INT:
        case LONG:
        case TIMESTAMP:
            populator = new PrimitiveFieldSetter(m_valueResolver);
            break;
        case STRING:
            populator = new StringFieldSetter(m_valueResolver);
            break;
        case LIST:
        case FUNCTION:
        case  BLOB:
        case CAPTURE:
            populator = new ObjectFieldSetter(m_valueResolver);
            break;
        // TUPLE needs the generator itself, not just the resolver, to reach the nested wrapper
        // fields.
        case TUPLE:
            populator = new TupleFieldSetter(this);
            break;
        default:
            assert false : dt;
        }
        return populator;
    }

    private void createGetMethods() {
        // protected <type> get*Impl(Field field)
        FieldAssigner primitiveGetter = new FieldAssigner() {
            // Checks for null first, then returns the value converted to its external primitive
            // form.
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CValue fieldVal = m_valueResolver.getValue(index);
                createNullCheck(index, genCtxt, fieldVal);
                genCtxt.add(new Return(fieldVal.toExternalExpressionFlat(decls, genCtxt, literal(true))));
            }
        };

        // Checks for null first, then returns a Java object through toJavaObjectFlat, with
        // RuntimeException given as its exception type.
        FieldAssigner objectGetter = new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CValue fieldVal = m_valueResolver.getValue(index);
                createNullCheck(index, genCtxt, fieldVal);
                genCtxt.add(new Return(fieldVal.getType().toJavaObjectFlat(decls, fieldVal, genCtxt,
                        RuntimeException.class, literal(true))));
            }
        };

        createGetMethod("getBooleanImpl", DataType.BOOL, boolean.class, primitiveGetter);
        createGetMethod("getDoubleImpl", DataType.DOUBLE, double.class, primitiveGetter);
        createGetMethod("getIntImpl", DataType.INT, int.class, primitiveGetter);
        createGetMethod("getLongImpl", DataType.LONG, long.class, primitiveGetter);
        createGetMethod("getBlobBufferImpl", DataType.BLOB, ByteArrayView.class, objectGetter);
        createGetMethod("getListImpl", DataType.LIST, List.class, objectGetter);
        createGetMethod("getFunctionImpl", DataType.FUNCTION, Function.class, objectGetter);
        createGetMethod("getStringImpl", DataType.STRING, String.class, objectGetter);
        createGetMethod("getTimestampImpl", DataType.TIMESTAMP, Timestamp.class, objectGetter);

        // Extra int parameter appended to getTupleImpl's signature and passed to the assigner as
        // extraFields[0].
        VarDecl flagsField = new VarDecl(int.class, "flags");
        createGetMethod("getTupleImpl", DataType.TUPLE, Tuple.class, new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CValue fieldVal = m_valueResolver.getValue(index);
                NestedTupleInfo nti = m_nestedTupleInfo[index];
                // A wrapper is created only when none is cached and either the field is non-null
                // or createIfNullSet(flags) allows creating it for a null field.
                genCtxt = genCtxt.startIf(
                        new And(nti.fieldRef().isNull(),
                                new Or(NOT(fieldVal.getType().nullExpr(fieldVal)),
                                       new This().call("createIfNullSet", extraFields[0]))));
                // The new wrapper shares this tuple's data class and read-only flag, with the
                // context's capture manager.
                genCtxt.add(nti.fieldRef().assign(nti.gen.New(new This().call("getEnv"),
                        literal(nti.gen.m_tupleSchema),
                        m_dataClass.ref(new This()),
                        new This().call("isReadOnly"),
                        genCtxt.getCaptureManager())));

                // Slot 0 is set false whenever a wrapper is created here, including when the field
                // was null and creation came from the flags.
                genCtxt.add(m_valueResolver.getValue(index).assign(0, BOOL_FALSE));
                genCtxt = genCtxt.endIf();

                // Throws only when throwOnNullSet(flags) is set and the field is still null after
                // the creation step.
                genCtxt = genCtxt.startIf(new And(new This().call("throwOnNullSet", extraFields[0]),
                                                  fieldVal.getType().nullExpr(fieldVal)));
                genCtxt.add(new This().call("throwNullValueException", literal(index)));
                genCtxt = genCtxt.endIf();
                // Returns the cached wrapper, which is still null if the field is null and neither
                // flag caused it to be created.
                genCtxt.add(new Return(nti.fieldRef()));
            }
        }, flagsField);

        createGetMethod("getCaptureImpl", DataType.CAPTURE, Tuple.class, objectGetter);

        // Converts the BOOL value to a byte expression and returns it.
        createGetMethod("getBooleanAsByteImpl", DataType.BOOL, byte.class, new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CValue fieldVal = m_valueResolver.getValue(index);
                genCtxt.add(new Return(CType.BOOL.toByteExpression(fieldVal)));
            }
        });
        // Returns the timestamp as a long through its dedicated conversion instead of a Timestamp
        // object.
        createGetMethod("getTimestampAsLongImpl", DataType.TIMESTAMP, long.class, new FieldAssigner() {
            @Override
            public void assign(int index, StmtSequence decls, GenerationContext genCtxt, VarDecl valueVar, VarDecl... extraFields) {
                CValue fieldVal = m_valueResolver.getValue(index);
                genCtxt.add(new Return(CType.TIMESTAMP.toExternalExpressionAsLong(fieldVal, genCtxt)));
            }
        });



    }

    /**
     * Adds an if that calls throwNullValueException with the field index when the value is null.
     */
    private void createNullCheck(int index, GenerationContext contextBlock, CValue fieldVal) {
        If ifBlock = new If();
        contextBlock.add(ifBlock);
        // The branch has no return, so the code after it in the case relies on that call to stop
        // execution.
        Block ifBlockThen = ifBlock.addCondition(fieldVal.getType().nullExpr(fieldVal));
        ifBlockThen.add(new This().call("throwNullValueException", literal(index)));
    }

    /**
     * The generated setter does, in order: redirect null values to setNullImpl, check read-only,
     * declare the instance local, then run the switch inside a try.
     */
    private void createSetMethod(String name, DataType dataType,
            Class<?> argClass, FieldAssigner populator) {
        VarDecl setField_field = new VarDecl(Field.class, "field");
        VarDecl setField_value = new VarDecl(argClass, "value");
        MethodDecl setMethod = new MethodDecl(name, Modifier.PROTECTED, Void.TYPE, setField_field, setField_value);
        setMethod.addThrows(TupleException.class);
        setMethod.addThrows(NullValueException.class);

        // Only reference arguments can be null; primitive overloads skip the redirect.
        if (!argClass.isPrimitive()) {
            If if_null_value = new If();
            setMethod.add(if_null_value);

            Block ifThen = if_null_value.addCondition(setField_value.isNull());
            ifThen.add(new This().call("setNullImpl", setField_field));
            ifThen.add(new Return());
        }

        setMethod.add(new This().call("throwOnReadOnly"));

        generateInstanceVar(setMethod);
        // The value argument is passed, so the selector wraps the switch in the
        // EvalException-to-TupleException try.
        populateFields(m_tupleClass, dataType, populator, setField_field, setMethod, setField_value, true);
    }

    /**
     * Any extra arguments are added after field in the signature and also passed to each case
     * body.
     */
    private void createGetMethod(String name, DataType dataType,
            Class<?> retClass, FieldAssigner getter, VarDecl...extraFields) {
               VarDecl getField_field = new VarDecl(Field.class, "field");

        // Parameter order is field first, then the extras.
        MethodDecl getMethod = new MethodDecl(name,
                Modifier.PROTECTED, retClass, Util.concat(getField_field, extraFields));
        getMethod.addThrows(TupleException.class);

        generateInstanceVar(getMethod);
        populateFields(m_tupleClass, dataType, getter, getField_field, getMethod, null, true, extraFields);
    }

    /**
     * Builds the switch or plain block inside methodDecl and returns the container for each field
     * index that matches dataType; a null dataType matches all fields.
     */
    private Map<Integer, StmtContainer>
    createFieldSelector(CG.TopClassDecl contextClass, DataType dataType,
                        VarDecl enumField, MethodDecl methodDecl,
                        boolean isSetter, boolean switchOnField) {
        Map<Integer, StmtContainer> ret = new HashMap<Integer, StmtContainer>();
        // isSwitch false gives one shared block, which is used only for resetSubFields.
        Switch sw = switchOnField ? new Switch(enumField.call("getIndex")) : null;
        Block normalBlock = switchOnField ? null : new Block();
        // For setters, the switch sits in a try where EvalException is declared for the body and
        // promoted to TupleException.
        if (isSetter) {
                        Try tryBlock = new Try();
                        CGUtil.pretendToThrow(EvalException.class, tryBlock.block);
                        tryBlock.promoteException(EvalException.class, TupleException.class);
            methodDecl.add(tryBlock);
                        tryBlock.block.add(sw == null ? normalBlock : sw);
        } else {
            methodDecl.add(sw == null? normalBlock : sw);
        }

        for (int i = 0; i < m_tupleSchema.getFieldCount(); ++i) {
            Field field = m_tupleSchema.getField(i);
            // Fields of other types get no case, and reach the default throw if one is added.
            if (dataType != null && !dataType.equals(field.getDataType()))
                continue;

            Block swB = switchOnField ? sw.addCase(literal(field.getIndex())) : normalBlock;

            // Flat fields are filled inline; a field with an element type or a sub-schema gets its
            // own helper method instead.
            if (field.getElementType() == null && field.getSchema() == null) {
                Block realBlock;
                 // A void switch case gets an inner block followed by break, so nothing the
                 // assigner adds can follow the break.
                 if (methodDecl.retType.equals(CG.Type.forClass(Void.TYPE)) && switchOnField) {
                    realBlock = new Block();
                    swB.add(realBlock);
                    swB.add(new Break());
                } else {
                    realBlock = swB;
                }

                ret.put(field.getIndex(), realBlock);
                continue;
            } else {
                // Helper named after the method plus underscore and field name, for example
                // setListImpl_tags, with the same modifiers, return type and arguments.
                MethodDecl method = new MethodDecl(methodDecl.name + "_" +
                        field.getName(), methodDecl.modifiers,
                        methodDecl.retType, methodDecl.args);
                method.addThrows(methodDecl.getThrows());
                if (isSetter)
                    method.addThrows(EvalException.class);
                generateInstanceVar(method);
                contextClass.add(method);
                // Void helpers are called and then followed by a break; non-void helpers have
                // their result returned from the case.
                if (methodDecl.retType.equals(CG.Type.forClass(Void.TYPE))) {
                    swB.add(method.call(new This(), methodDecl.args));
                    if (switchOnField)
                        swB.add(new Break());
                } else {
                    swB.add(new Return(method.call(new This(), methodDecl.args)));
                }

                // The field's statements go into the helper's body, not into the case.
                ret.put(field.getIndex(), method);
            }
        }

        // Typed switches throw throwNoSuchField for any other index; untyped switches rely on code
        // after the switch instead.
        if (dataType != null && sw != null) {
            Block defaultBlock = sw.addDefault();
            defaultBlock.add(new Throw(
                    new StaticMethodCall(
                            DataClassTupleBase.class,
                            "throwNoSuchField",
                            enumField)));
        }
        return ret;
    }

    /**
     * copy(readOnly) clones the data class instance and wraps it in a new instance of this
     * generated class with the same env, schema and capture manager.
     */
    private void createCloneMethod() {
        MethodDecl copyMethod = MethodDecl.override(DataClassTupleBase.class, "copy");
        m_tupleClass.add(copyMethod);
        // Holds copy's first argument as a local named readOnly.
        VarDecl readonly = new VarDecl(boolean.class, "readOnly", copyMethod.getArg(0));
        VarDecl dataClassCopy = new VarDecl(m_dataClassGen.getType(), "dataCopy",
                m_dataClass.call("clone").cast(m_dataClassGen.getType()));

        copyMethod.add(readonly);
        copyMethod.add(dataClassCopy);
        // Uses the five-argument constructor, so the copy never shares its backing instance with
        // the original.
        copyMethod.add(new Return(New(new This().call("getEnv"),
                new This().call("getSchema"),
                dataClassCopy, readonly,
                new This().call("getCaptureManager"))));

        // clone is added together with Cloneable on the generated class.
        MethodDecl clone = new MethodDecl("clone", Modifier.PUBLIC, DataClassTupleBase.class);
        clone.addThrows(CloneNotSupportedException.class);
        m_tupleClass.addImplements(Cloneable.class);
        m_tupleClass.add(clone);
        // The clone keeps this tuple's read-only state.
        clone.add(new Return(new This().call("copy", new This().call("isReadOnly"))));
    }

    /**
     * Generates code that sets the given fields on the data class of the tuple.
     */
    public void callSetFields(GenerationContext contextBlock, Expr tuple, CExprList setFields) {
       // Casts the tuple's data class to the generated type so the data class generator can emit
       // direct field stores.
       m_dataClassGen.callSetFields(contextBlock, tuple.call("getDataClass").cast(m_dataClassGen.getType()), setFields);
    }

    /**
     * Generator of the backing data class that this tuple reads and writes through.
     */
    public DataClassGen getDataClass() {
        return m_dataClassGen;
    }

    /**
     * Schema of the tuple view, a subset of the data class schema.
     */
    public Schema getSchema() {
        return m_tupleSchema;
    }

    /**
     * Fills a tuple from a method's output: either by replacing its data class instance or by
     * having the method write into the current one.
     */
    public void assign(GenerationContext contextBlock, CMethodDecl method, Expr tuple, boolean canSetDataClass) {
        CMethodArguments args = method.getInputArgs();

        // Only when allowed and the arguments carry a data class instance does the tuple take that
        // instance by reference through setDataClass.
        if (canSetDataClass && args instanceof DataClassMethodArguments) {
            contextBlock.add(tuple.call("setDataClass", ((DataClassMethodArguments) args).getDataClassInstance(method.getBody())));
        } else {
            // Otherwise the method writes into the tuple's current data class instance, cast to
            // the generated type.
            method.assign(contextBlock, m_dataClassGen, tuple.call("getDataClass").cast(m_dataClassGen.getType()));
        }
    }
}
