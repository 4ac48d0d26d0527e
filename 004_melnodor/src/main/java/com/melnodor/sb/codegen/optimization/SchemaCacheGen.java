/*
 * Generates Janino expression trees that rebuild Schema constants, and also orders, sizes, names
 * and documents those schemas for the ConstantCacheGen superclass. Each schema becomes new
 * Schema(name, description, Field[]). Each field becomes new Field(name, description, type), and
 * each type becomes a static CompleteDataType factory call whose name comes from CDT_METHODS.
 * Nested tuple schemas and function argument schemas are not inlined but obtained through
 * getRvalueForConstant. The includeMetaData flag is fixed at construction and decides both which
 * names and descriptions are emitted and whether descriptions take part in comparison.
 */
package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.google.common.primitives.Ints;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.AmbiguousName;
import org.codehaus.janino.Java.MethodInvocation;
import org.codehaus.janino.Java.NewClassInstance;
import org.codehaus.janino.Java.NullLiteral;
import org.codehaus.janino.Java.Rvalue;
import org.codehaus.janino.Java.StringLiteral;

public class SchemaCacheGen extends ConstantCacheGen<Schema> {

    // CGTYPES
    private static final CG.Type SCHEMA_TYPE = CG.Type.forClass(Schema.class);
    private static final CG.Type FIELD_TYPE = CG.Type.forClass(Schema.Field.class);
    private static final CG.Type FIELD_ARRAY_TYPE = FIELD_TYPE.array();
    private static final CG.Type CDT_TYPE = CG.Type.forClass(CompleteDataType.class);
    /**
     * Name parts of CompleteDataType, used to build the AmbiguousName that qualifies every
     * generated factory call such as forInt() or forList(...).
     */
    private static final String[] CDT_COMPONENTS = CDT_TYPE.getComponents(null);

    /**
     * Maps each DataType to the name of the CompleteDataType static factory that makeFieldValue
     * emits for it; makeFieldValue looks it up with the complete type itself.
     */
    private static final DataType.Registry<DataType.Registry.Value<String>> CDT_METHODS = new DataType.Registry();

    static {
        CDT_METHODS.register(DataType.BLOB, new DataType.Registry.Value("forBlob"));
        CDT_METHODS.register(DataType.BOOL, new DataType.Registry.Value("forBool"));
        CDT_METHODS.register(DataType.CAPTURE, new DataType.Registry.Value("forCapture"));
        CDT_METHODS.register(DataType.DOUBLE, new DataType.Registry.Value("forDouble"));
        CDT_METHODS.register(DataType.INT, new DataType.Registry.Value("forInt"));
        CDT_METHODS.register(DataType.LIST, new DataType.Registry.Value("forList"));
        CDT_METHODS.register(DataType.LONG, new DataType.Registry.Value("forLong"));
        CDT_METHODS.register(DataType.STRING, new DataType.Registry.Value("forString"));
        CDT_METHODS.register(DataType.TIMESTAMP, new DataType.Registry.Value("forTimestamp"));
        CDT_METHODS.register(DataType.TUPLE, new DataType.Registry.Value("forTuple"));
        CDT_METHODS.register(DataType.FUNCTION, new DataType.Registry.Value("forFunction"));

        // All registrations happen here in the static initializer, before any lookup in
        // makeFieldValue.
        CDT_METHODS.finishedRegistering();
    }

    private final boolean includeMetaData;

    public SchemaCacheGen(final String pkgName, final boolean includeMetaData) throws CompileException {
        // The name passed to the superclass differs by mode, so generators with and without
        // metadata are given distinct names.
        super(pkgName, includeMetaData ? "SchemasWithMetaData" : "Schemas");
        this.includeMetaData = includeMetaData;
    }

    @Override
    protected Class<Schema> getStorageClass() {
        return Schema.class;
    }

    @Override
    public int compare(final Schema o1, final Schema o2) {
        // Identical references return 0 before any field is read.
        if (o1 == o2)
            return 0;

        for (int i = 0, min = Math.min(o1.getFieldCount(), o2.getFieldCount()); i < min; ++i) {

            final Field f1 = o1.getField(i);
            final Field f2 = o2.getField(i);

            final int c = compare(f1, f2);

            if (c != 0)
                return c;
        }

        {
            final int c = Ints.compare(o1.getFieldCount(), o2.getFieldCount());
            if (c != 0)
                return c;
        }

        if (includeMetaData)
            return com.melnodor.sb.util.Util.compare(o1.getDescription(), o2.getDescription());
        else
            return 0;
    }

    /**
     * Orders fields by data type ordinal, then by complete type, then by name, and by description
     * only in metadata mode. Names are compared even without metadata because makeFieldValue emits
     * field names in both modes.
     */
    public int compare(final Field f1, final Field f2) {
        if (f1.getDataType() != f2.getDataType()) {
            return Ints.compare(f1.getDataType().ordinal(), f2.getDataType().ordinal());
        }
        else {
            assert f1.getDataType() == f2.getDataType();

            {
                final int c = compare(f1.getCompleteDataType(), f2.getCompleteDataType());
                if (c != 0)
                    return c;
            }

            {
                final int c = com.melnodor.sb.util.Util.compare(f1.getName(), f2.getName());
                if (c != 0)
                    return c;
            }

            if (includeMetaData) {
                return com.melnodor.sb.util.Util.compare(f1.getDescription(), f2.getDescription());
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Types of different kinds order by ordinal. Types of the same kind recurse into their
     * structure: tuples by schema, lists by element type, captures by capture name, and functions
     * by argument schema, then return type.
     */
    public int compare(final CompleteDataType cdt1, final CompleteDataType cdt2) {
        if (cdt1.getDataType() != cdt2.getDataType()) {
            return Ints.compare(cdt1.getDataType().ordinal(), cdt2.getDataType().ordinal());
        }
        else {
            assert cdt1.getDataType() == cdt2.getDataType();

            switch (cdt1.getDataType()) {
            // A simple type carries nothing beyond its DataType, so two simple types of the same
            // kind compare equal.
            default:
                assert CompleteDataType.isSimpleType(cdt1.getDataType());
                return 0;
            case TUPLE:
                return compare(cdt1.getSchema(), cdt2.getSchema());
            case LIST:
                return compare(cdt1.getElementType(), cdt2.getElementType());
            case CAPTURE:
                return com.melnodor.sb.util.Util.compare(((CaptureType) cdt1).getCaptureName(),
                        ((CaptureType) cdt2).getCaptureName());
            case FUNCTION: {
                final int cmp = compare(cdt1.getArgumentSchema(), cdt2.getArgumentSchema());
                if (cmp != 0)
                    return cmp;
                else
                    return compare(cdt1.getReturnType(), cdt2.getReturnType());
            }
            }
        }
    }

    /**
     * Estimates the bytecode of a schema's construction expression: a fixed 16 plus, for each
     * field, 5 + the field's own estimate + 1. A schema with one INT field gives 16 + (5 + 12 + 1)
     * = 34, since that field costs 4 + 4 + 2 + 2 = 12.
     */
    @Override
    protected int bytecodeSizeForItem(final Schema item) {
        // 4 - new class instance
        // 4 - field names of schema
        // 4 - makeArray query
        // 4 - CDT array instance
        int size = 16;

        for (final Field f : item.getFields()) {
            // 4 -- new class instance
            // 1 -- push reference
            size += 5 + bytecodeSizeForItem(f) + 1;
        }

        return size;
    }

    private int bytecodeSizeForItem(final Field field) {
        // 4 -- new class instance
        // 2 -- pushing field name
        // 2 -- pushing doc
        return 4 + bytecodeSizeForItem(field.getCompleteDataType()) + 2 + 2;
    }

    /**
     * Starts at 4 for the factory call and adds the cost of its arguments: the nested schema's
     * full estimate for tuples, the element type for lists, 2 for a capture name, and argument
     * schema plus return type for functions.
     */
    private int bytecodeSizeForItem(final CompleteDataType cdt) {
        // 4 -- method invocation
        int size = 4;
        switch (cdt.getDataType()) {
        default:
            assert CompleteDataType.isSimpleType(cdt.getDataType());
            break;
        case TUPLE:
            size += bytecodeSizeForItem(cdt.getSchema());
            break;
        case LIST:
            size += bytecodeSizeForItem(cdt.getElementType());
            break;
        case CAPTURE:
            size += 2;
            break;
        case FUNCTION:
            size += bytecodeSizeForItem(cdt.getArgumentSchema());
            size += bytecodeSizeForItem(cdt.getReturnType());
            break;
        }

        return size;
    }

    @Override
    protected String makeFieldNameImpl(final Schema item) {
        return item.getHashString();
    }

    @Override
    protected Rvalue makeFieldValue(final Location location, final Schema item) {
        final Rvalue[] fields = new Rvalue[item.getFieldCount()];
        for (int i = 0; i < fields.length; ++i) {
            fields[i] = makeFieldValue(location, item.getField(i));
        }

        return new NewClassInstance(location, null, JaninoUtil.convertType(SCHEMA_TYPE, null),
                new Rvalue[] {
                        includeMetaData && item.getName() != null ?
                        new StringLiteral(location, CG.quote(item.getName())) :
                        new NullLiteral(location, "null"),
                        includeMetaData && item.getDescription() != null ?
                                new StringLiteral(location, CG.quote(item.getDescription())) :
                                new NullLiteral(location, "null"),
                                JaninoUtil.convertToInitializedArray(location, null, FIELD_ARRAY_TYPE, fields)
                });
    }

    @Override
    protected String doc(final Schema item) {
        // The schema's human-readable form serves as its documentation text.
        return item.toHumanString();
    }

    /**
     * Builds new Field(name, description, type): the name is quoted whenever it is non-null, in
     * either mode, while the description is emitted only with metadata.
     */
    private Rvalue makeFieldValue(final Location location, final Field f) {
        return new NewClassInstance(location, null, JaninoUtil.convertType(FIELD_TYPE, null),
                new Rvalue[] {
                        f.getName() == null ? new NullLiteral(location, "null") :
                            new StringLiteral(location, CG.quote(f.getName())),
                        includeMetaData && f.getDescription() !=  null ?
                            new StringLiteral(location, CG.quote(f.getDescription())) :
                            new NullLiteral(location, "null"),
                        makeFieldValue(location, f.getCompleteDataType())
                });
    }

    /**
     * Emits a CompleteDataType factory call named through CDT_METHODS. Simple types take no
     * arguments. Tuples pass the nested schema through getRvalueForConstant, lists recurse on the
     * element type, captures pass the quoted capture name, and functions pass the argument schema
     * constant followed by the recursively built return type.
     */
    private Rvalue makeFieldValue(final Location location, final CompleteDataType cdt) {
        final String method = CDT_METHODS.get(cdt).val;

        if (CompleteDataType.isSimpleType(cdt.getDataType())) {
            return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS),
                    method, new Rvalue[0]);
        }

        switch (cdt.getDataType()) {
        case TUPLE:
            return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS),
                    method, new Rvalue[] {
                            getRvalueForConstant(location, cdt.getSchema()) });
        case LIST:
            return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS),
                    method, new Rvalue[] {
                            makeFieldValue(location, cdt.getElementType()) });
        case CAPTURE:
            return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS),
                    method, new Rvalue[] {
                            new StringLiteral(location,
                                    CG.quote(((CompleteDataType.CaptureType)cdt).getCaptureName())) });
        case FUNCTION:
            return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS),
                    method, new Rvalue[] {
                            getRvalueForConstant(location, cdt.getArgumentSchema()),
                            makeFieldValue(location, cdt.getReturnType()) });
        }

        // Reached only for a non-simple type outside the four kinds handled above.
        throw new RuntimeException("Unimplemented data type: " + cdt.toHumanString());
    }
}
