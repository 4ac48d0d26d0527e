/*
 * Models a compiled function type with an argument schema and a return type. A value has one
 * component, index EXECUTABLE_IND, that holds the executable function object. The type generates
 * code that stores that object in buffers as a length-prefixed JSON string. Tuples carry the
 * external Function form, and generated code converts between that form and the internal one by
 * wrapping or compiling. coerceFrom and fieldMap adapt other function values or builtins to this
 * type by wrapping them, while rateCoercionFrom and scoreTypeForFunctionCall score how close a
 * candidate type is, lower being better.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CBuiltinFunction;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.FunctionUtil;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;
import java.util.Set;

/**
 * Compiled function type
 *
 */
public class CFunctionType extends CFixedRepType {

    /**
     * Index of the single component of a function value, used by getClassName, setNull and each
     * componentRef here.
     */
    public static final int EXECUTABLE_IND = 0;

    private final Schema input;
    private final CType output;

    public CFunctionType(Schema input, CType output) {
        super(Function.class, DataType.FUNCTION, new Class[]{FunctionBase.class});
        this.input = input;
        this.output = output;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.FunctionEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getFunctionEvalCache";
    }

    public CValue createNullValue() {
        // Typed null whose single component is a Java null literal and whose text is "function",
        // then the type, then {}.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public CG.Expr componentRef(int i) {
                return CG.Null;
            }

            @Override
            protected String getStringRepImpl() {
                return "function " + getType().toString() + "{}";
            }
        };
    }

    public boolean equals(Object other) {
        if (other instanceof CFunctionType) {
            CFunctionType cft = (CFunctionType) other;
            // Two function types are equal when both their argument schemas and their return types
            // are equal.
            return input.equals(cft.input) && output.equals(cft.output);
        }
        return false;
    }

    public String getClassName(int i) {
        // Only component 0 exists; any other index trips the assertion.
        assert i == EXECUTABLE_IND;
        return "function";
    }

    public void setNull(CG.StmtContainer block, CLValue value) {
        block.add(value.assign(EXECUTABLE_IND, CG.Null));
    }

    public CompleteDataType createCompleteDataType() {
        // Built from the return type's own complete type, so nested function types nest here too.
        return CompleteDataType.forFunction(input, output.createCompleteDataType());
    }

    public String toString() {
        return input.toHumanString() + "->" + output.toString();
    }

    /**
     * Reads the layout that putDataToBufferImpl writes: a 4-byte int length at foffset, then that
     * many bytes of JSON text. FunctionGen.readFromString turns the text back into a function of
     * this complete type. The returned length is size plus the 4-byte prefix, passed through
     * roundToWord; a 10-byte string reports roundToWord(14).
     */
    protected CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog,
            CG.VarDecl foffset, CLValue value) {
        // Stored in buffer as string
        CG.VarDecl size = new CG.VarDecl(CG.Type.INT, CG.unique("fnsize"),
                bog.getPrimitive(CG.Type.INT, foffset));
        block.add(size);

        // The text starts 4 bytes past the length field, counted from the start of the backing
        // array.
        CG.Expr off = CG.Op.ADD(bog.getArrayOffset(), foffset, CG.literal(4));
        CG.VarDecl json = new CG.VarDecl(String.class, null,
                StrGen.fromBytes(bog.getArray(), off, size));
        block.add(json);

        value.assignFrom(block, fromJavaObject(block,
                FunctionGen.readFromString(CG.literal(createCompleteDataType()), json)));

        return BitOpsGen.roundToWord(CG.Op.ADD(size, CG.literal(4)));
    }

    /**
     * Writes a 4-byte length, then the bytes of the function's JSON string, then padding up to a
     * word boundary.
     */
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen,
            CValue value) {
        // Stored in buffer as string
        CG.VarDecl json = new CG.VarDecl(String.class, null,
                value.componentRef(EXECUTABLE_IND).call("getJSONString"));
        block.add(json);

        CG.VarDecl lengthPlaceholder = dataGen.prepareMarker(block);
        // The length is not known until the bytes are written, so -1 goes in as a placeholder and
        // is overwritten below.
        block.add(dataGen.writeInt(CG.literal(-1)));
        CG.VarDecl startBytes = dataGen.prepareMarker(block);
        // The length is counted in bytes, not characters, so it matches what StrGen.fromBytes
        // reads back.
        block.add(dataGen.writeBytes(json.call("getBytes")));
        CG.VarDecl endBytes = dataGen.prepareMarker(block);
        block.add(dataGen.advanceToWordBoundary());
        CG.VarDecl endEverything = dataGen.prepareMarker(block);
        // Seeks back to the placeholder and writes endBytes minus startBytes, the byte count
        // without padding. It then returns to the end marker, so later writes follow the padding.
        dataGen.restoreMarker(block, lengthPlaceholder);
        block.add(dataGen.writeInt(CG.Op.SUBSTRACT(endBytes, startBytes)));
        dataGen.restoreMarker(block, endEverything);
    }

    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        return decl.componentRef(EXECUTABLE_IND).isNull();
    }

    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // The text form of a function value is its body text.
        return value.componentRef(EXECUTABLE_IND).call("getBodyText");
    }

    public CValue zero() {
        throw new RuntimeException("Not yet");
    }

    /**
     * Emits code that declares a Function variable. It stays null for a null value; otherwise it
     * wraps the executable in a CompiledFunctionImpl, together with the capture manager, this
     * complete type and fresh instances of shared data classes for the arguments and for the
     * one-field return value.
     */
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        CG.VarDecl external = new CG.VarDecl(Function.class);
        genCtxt.add(external);

        // startIf, addElse and endIf each return the context that later code must be added to,
        // which is why genCtxt is reassigned at every step.
        genCtxt = genCtxt.startIf(value.nullExpr());
        genCtxt.add(external.assign(CG.Null));

        genCtxt = genCtxt.addElse();

        final DataClassGen inputsDC = DataClassCache.createSharedDataClass(input);
        final DataClassGen outputDC = DataClassCache.createSharedDataClass(new CType[]{getReturnType()});

        genCtxt.add(external.assign(new CG.New(CompiledFunctionImpl.class,
                new CG.Expr[]{genCtxt.getCaptureManager(),
                value.componentRef(EXECUTABLE_IND),
                CG.literal(createCompleteDataType()),
                inputsDC.New(),
                outputDC.New()})));

        genCtxt = genCtxt.endIf();

        // The declared variable itself is the result and is readable after the if/else.
        return external;
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, CG.Expr expr) {
        // Uses FunctionGen.OPTIONS_FOR_ENQUEUE as the compile options.
        return fromExternalExpression(block, expr, new CG.StaticVarRef(FunctionGen.class, "OPTIONS_FOR_ENQUEUE"));
    }

    /**
     * Emits a three-way conversion from an external Function. Null gives a null value, and a
     * CompiledFunctionImpl is unwrapped to its FunctionBase. Anything else is compiled at run time
     * by FunctionUtil.compile, using the generated class's class loader, the capture manager, the
     * runtime env and the given options.
     */
    public CValue fromExternalExpression(GenerationContext block, CG.Expr expr, CG.Expr options) {
        CVarDecl decl = new CVarDecl(this);
        // The input expression is stored once in a local, so it is evaluated only once across the
        // null and instanceof tests.
        final CG.VarDecl inputDecl = new CG.VarDecl(Function.class, null, expr);
        block.add(inputDecl);
        // The result is declared before the if, so it stays in scope for the caller after endIf.
        decl.add(block);

        block = block.startIf(inputDecl.isNull());
        decl.setNull(block);

        block = block.addElseIf(new CG.Op.InstanceOf(inputDecl, CompiledFunctionImpl.class));
        block.add(decl.assign(EXECUTABLE_IND,
                new CG.Cast(CompiledFunctionImpl.class, inputDecl)
                .call("getFunctionBase")));

        block = block.addElse();
        final CG.VarDecl exDecl = new CG.VarDecl(ExprException.class);
        block = block.startTry();
        block.add(decl.assign(EXECUTABLE_IND,
                new CG.StaticMethodCall(FunctionUtil.class, "compile",
                        inputDecl,
                        new CG.This().call("getClass").call("getClassLoader"),
                        block.getCaptureManager(),
                        block.getRuntimeEnv(),
                        options)));
        block = block.addCatch(exDecl);

        // A compile failure is rethrown at run time as an EvalException wrapping the
        // ExprException.
        block.add(new CG.Throw(new CG.New(EvalException.class, new CG.Expr[]{exDecl})));
        block = block.endTry();
        block = block.endIf();
        return decl;
    }

    public CG.Type getExternalExpressionType() {
        return CG.Type.forClass(Function.class);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, CG.Expr tuple, CG.Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // Tuples store the external Function form, so reading and writing both go through the
        // Java-object conversion.
        decl.assignFrom(genCtxt, fromJavaObject(genCtxt, tuple.call("getFunction", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(
                tuple.call("setFunction", field,
                        toJavaObject(cValue, block, promoteExceptionsTo)));
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    public Schema getArgumentSchema() {
        return input;
    }

    public CType getReturnType() {
        return output;
    }

    @Override
    public Class<?> getUtilClass() {
        return FunctionUtil.class;
    }

    /**
     * Coerces a function or builtin value to this function type, wrapping it with
     * field transformers where argument or return types differ.
     */
    @Override
    public CValue coerceFrom(CValue value) {
        // Equal types need no wrapping, and the generic NULL becomes a typed null of this type.
        if (value.getType().equals(this)) {
            return value;
        }
        if (CValue.NULL.equals(value)) {
            return CValue.nullValue(this);
        }
        // For another function type, the generated reference calls coerce on the source function.
        // It passes an input transformer only when the argument schemas differ in fields and an
        // output one only when the return types differ. It always passes the source return schema
        // and complete type. The transformers are rebuilt on each componentRef call.
        if (value.getType() instanceof CFunctionType) {
            final CFunctionType fromType = (CFunctionType) value.getType();
            return new CValue(value.getLocation(), this) {
                @Override
                public CG.Expr componentRef(int i) {
                    boolean noInTf = CFunctionType.this.getArgumentSchema().sameFieldsAs(fromType.getArgumentSchema());
                    boolean noOutTf = CFunctionType.this.getReturnType().equals(fromType.getReturnType());

                    // When no transform is needed the data classes stay null and CG.Null is passed
                    // instead.
                    DataClassGen outerInput = noInTf ? null : DataClassCache.createSharedDataClass(CFunctionType.this.getArgumentSchema());
                    DataClassGen innerInput = noInTf ? null : DataClassCache.createSharedDataClass(fromType.getArgumentSchema());
                    DataClassGen outerOutput = noOutTf ? null : DataClassCache.createSharedDataClass(new CType[]{CFunctionType.this.getReturnType()});
                    // Built even when the return types match, because its schema is always passed
                    // to coerce.
                    DataClassGen innerOutput = DataClassCache.createSharedDataClass(new CType[]{fromType.getReturnType()});

                    return value.componentRef(i).call("coerce",
                            noInTf ? CG.Null : innerInput.createFieldTransformer(
                                    outerInput, EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            noOutTf ? CG.Null : outerOutput.createFieldTransformer(
                                    innerOutput, EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            CG.literal(innerOutput.getSchema()),
                            CG.literal(fromType.createCompleteDataType()));
                }

                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }
            };
        } else if (value.getType() instanceof CBuiltinType) {
            // A builtin is bound to this type once, here; if it cannot be bound, bindToFunction
            // throws IllegalArgumentException at this point. Each componentRef then emits a new
            // instance of the bound generator with the builtin's runtime env and an empty data
            // class instance.
            assert value instanceof CBuiltinFunction.CBuiltinValue;
            final CBuiltinType cbt = (CBuiltinType) value.getType();
            final FunctionGen gen = cbt.bindToFunction(value, this);
            final DataClassGen emptyDCG = DataClassCache.createSharedDataClass(new CType[0]);
            return new CValue(value.getLocation(), this) {
                @Override
                public CG.Expr componentRef(int i) {
                    assert i == EXECUTABLE_IND;
                    return gen.New(((CBuiltinFunction.CBuiltinValue)value).getRuntimeEnv(),
                            emptyDCG.New(), null);
                }

                @Override
                protected String getStringRepImpl() {
                    // Renders the word function, the argument schema, an arrow and the return
                    // type, then a braced call of the key with this type's argument names, such as
                    // f(a, b).
                    SQLRep rep = new SQLRep();
                    rep.print("function");
                    rep.printSchema(CFunctionType.this.getArgumentSchema());
                    rep.print(" -> ");
                    rep.print(CFunctionType.this.getReturnType().createCompleteDataType().toHumanString());
                    rep.println("{");
                    rep.print(cbt.getKey());
                    rep.print("(");
                    rep.print(Util.join(", ", CFunctionType.this.getArgumentSchema().getFieldNames()));
                    rep.print(") }");
                    return rep.toString();
                }

            };
        }
        // No other type can be coerced to a function type.
        throw new IllegalArgumentException(Msg.format("cannot coerce {0} to {1}",
                value.getType(), this));
    }

    /* Rates coercion from another function type by comparing argument
     * and return types. */
    public long rateCoercionFrom(CFunctionType fromType) {
        // Scores are combined with bitwise OR, not addition. They cannot overflow, and any
        // Long.MAX_VALUE part forces the total to Long.MAX_VALUE. Two arguments scoring 0 and 2
        // with a return scoring 1 give 3.
        long score = 0;

        Schema mySchema = getArgumentSchema();
        Schema pSchema = fromType.getArgumentSchema();
        // Different argument counts never match.
        if (mySchema.getFieldCount() != pSchema.getFieldCount()) {
            return Long.MAX_VALUE;
        }

        for (int i = 0; i < mySchema.getFieldCount(); i++) {
            // Arguments are rated position by position, from the candidate's type to this type's;
            // field names play no part.
            score |= rateFunctionArgCoercion(pSchema.getField(i).getCompleteDataType(),
                    mySchema.getField(i).getCompleteDataType());
        }

        score |= getReturnType().rateCoercion(fromType.getReturnType());
        return score;
    }

    /**
     * Compares nested structure recursively. A tuple must meet a tuple with the same field count,
     * rated field by field. A list must meet a list, rated by element type. A tuple or list paired
     * with another kind scores Long.MAX_VALUE, and any other pair falls to
     * CompleteDataType.rateCoercion.
     */
    private long rateFunctionArgCoercion(CompleteDataType from, CompleteDataType to) {
        if (from.getDataType() == DataType.TUPLE) {
            if (to.getDataType() != DataType.TUPLE) {
                return Long.MAX_VALUE;
            }

            Schema fromSchema = from.getSchema();
            Schema toSchema = to.getSchema();
            if (fromSchema.getFieldCount() != toSchema.getFieldCount()) {
                return Long.MAX_VALUE;
            }
            long score = 0;
            for (int i = 0; i < fromSchema.getFieldCount(); i++) {
                score |= rateFunctionArgCoercion(fromSchema.getField(i).getCompleteDataType(),
                        toSchema.getField(i).getCompleteDataType());
            }
            return score;
        } else if (from.getDataType() == DataType.LIST) {
            if (to.getDataType() != DataType.LIST) {
                return Long.MAX_VALUE;
            }
            return rateFunctionArgCoercion(from.getElementType(),
                    to.getElementType());
        }

        return from.rateCoercion(to);
    }

    /* Accepts function types or builtins and rates how well they match
     * the given function type. */
    public static long scoreTypeForFunctionCall(CType fnType, CFunctionType hasType) {
        // Builtins are checked first and scored by whether they can bind to hasType. Other types
        // score Long.MAX_VALUE unless their DataType is FUNCTION; in that case fnType is the
        // receiver and hasType the candidate in rateCoercionFrom.
        if (fnType instanceof CBuiltinType) {
            return ((CBuiltinType) fnType).rateCoercion(hasType);
        }
        return fnType.getDataType() == DataType.FUNCTION
            ? ((CFunctionType) fnType).rateCoercionFrom(hasType)
            : Long.MAX_VALUE;
    }

    @Override
    public CValue fieldMap(final CValue value, Set<SchemaUtil.CoercionOptions> options,
                           CapturedSchemas schemaMap,
        GenerationContext genCtxt) {
        // Falls back to plain coerceFrom unless the value is a function and the options allow
        // capture transforms.
        if (!(value.getType() instanceof CFunctionType) || !SchemaUtil.CoercionOptions.canTransformCaptures(options)) {
            return coerceFrom(value);
        }
        CFunctionType fromType = (CFunctionType) value.getType();

        CG.Expr inputArgumentSchema = CG.literal(fromType.getArgumentSchema());
        // Return types are wrapped as one-field schemas with a field f0, so they can use the same
        // schema-to-schema field transformers as arguments.
        CG.Expr inputReturnTypeSchema = CG.literal(new Schema(null, new Schema.Field("f0", fromType.getReturnType().createCompleteDataType())));
        CG.Expr outputArgumentSchema = CG.literal(getArgumentSchema());
        CG.Expr outputReturnTypeSchema = CG.literal(new Schema(null, new Schema.Field("f0", getReturnType().createCompleteDataType())));
        // The transformers are looked up at run time through DataClassFactories, using the
        // captured schemas generated from schemaMap.
        CG.Expr capturedSchemas = CaptureManagerGen.generateRuntimeCapturedSchemas(genCtxt, schemaMap, true);
        // For arguments the two schemas are passed in the opposite order to the return value's,
        // and the options are inverted.
        final CG.Expr in = new CG.StaticMethodCall(DataClassFactories.class,
                "getFieldTransformer", outputArgumentSchema, inputArgumentSchema, CG.literal(SchemaUtil.CoercionOptions.invert(options)), capturedSchemas);
        final CG.Expr out = new CG.StaticMethodCall(DataClassFactories.class,
                "getFieldTransformer", inputReturnTypeSchema, outputReturnTypeSchema, CG.literal(options), capturedSchemas);

        return new CValue(value.getLocation(), this) {
            @Override
            public CG.Expr componentRef(int i) {
                assert i == EXECUTABLE_IND;
                // coerce receives both transformers, the source return schema and the source
                // complete type, in the same order as in coerceFrom but with transformers resolved
                // at run time.
                return value.componentRef(i).call("coerce", in, out, inputReturnTypeSchema,
                        CG.literal(value.getType().createCompleteDataType()));
            }

            @Override
            protected String getStringRepImpl() {
                return value.getStringRep();
            }

        };
    }

}
