/*
 * Converts type descriptions (CompleteDataType, Schema fields, DataType) into CType instances for
 * expression code generation, and builds declarations, schemas and hashes from collections of
 * them. Behaviour for each DataType lives in a static registry of Helper objects, filled once in
 * the static initializer. Each helper maps a complete type to a CType, renders a null-expression
 * string, feeds a type into an MD5 digest and sanitizes field names. The tuple, list and function
 * helpers recurse through the registry for their field, element, argument or return types, so
 * nested types are handled at every depth. The remaining methods adapt arrays and lists to these
 * conversions and to CVarDecl/CFieldDecl.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Functions for manipulating collections of CType objects and tuple declaration information
 */
public class CUtil {
    private CUtil() { }

    /**
     * Default behaviour for every helper: the null-expression string is the type name followed by
     * "()", hashing feeds the name and then the DataType's string form, and sanitizing returns the
     * type unchanged.
     */
    private static abstract class Helper implements DataType.Registry.Functor {

        public abstract CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames);

        public String getNullExprString(CompleteDataType type) {
            return type.getName() + "()";
        }

        void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
            // The name goes into the digest before the type. Two int fields named "a" and "b"
            // therefore hash differently unless ignoreNames is set or the name is null.
            if (!ignoreNames && name != null) {
                md.update(name.getBytes());
            }
            
            md.update(dt.getDataType().toString().getBytes());
        }

        public CType sanitizeType(CType orig) {
            return orig;
        }
    }

    /** Generates a name for a field declaration. */
    public static interface Namer {
        public String createName();
    }


    /**
     * Registry keyed by DataType. Lookups pass either a CompleteDataType (as toCType does) or a
     * plain DataType (as the hashing and sanitizing code does).
     */
    private static DataType.Registry<Helper> helper = new DataType.Registry<Helper>();
    static {
        helper.register(DataType.BOOL, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.BOOL;
            }
        });
        helper.register(DataType.BLOB, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.BLOB;
            }
        });
        helper.register(DataType.DOUBLE, new Helper() {

            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.DOUBLE;
            }
        });
        helper.register(DataType.INT, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.INT;
            }
        });
        helper.register(DataType.LONG, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.LONG;
            }
        });
        helper.register(DataType.STRING, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.STRING;
            }
        });
        helper.register(DataType.TIMESTAMP, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                return CType.TIMESTAMP;
            }
        });
        helper.register(DataType.TUPLE, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                if (type == null) throw new RuntimeException("Cannot create an unparameterized CTupleType");
                // When sanitizing is requested, field names are sanitized before the CTupleType is
                // built, and the flag is passed on so nested types are sanitized as well.
                Schema s = sanitizeFieldNames ? SchemaUtil.sanitizeFieldNames(type.getSchema()) : type.getSchema();
                return CTupleType.forSchema(s, sanitizeFieldNames);
            }
            
            @Override
            public String getNullExprString(CompleteDataType type) {
                // Uses the schema's name instead of the type name, so a tuple's null expression is
                // named after its schema.
                return type.getSchema().getName() + "()";
            }
            
            @Override
            void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                super.hashType(dt, name, md, ignoreNames);
                // Appends the 16-byte hash of the nested schema, using the same ignoreNames
                // setting, so names in nested fields follow the outer choice.
                md.update(buildTypeHash(dt.getSchema(), ignoreNames));
            }
            
            @Override
            public CType sanitizeType(CType orig) {
                // Rebuilds the tuple type from a sanitized copy of its schema, using the
                // single-argument forSchema.
                return CTupleType.forSchema(SchemaUtil.sanitizeFieldNames(((CTupleType)orig).getSchema()));
            }

        });
        helper.register(DataType.CAPTURE, new Helper() {
            @Override
            public String getNullExprString(CompleteDataType type) {
                return type.toHumanString() + "()";
            }
            
            @Override
            void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                super.hashType(dt, name, md, ignoreNames);
                // The capture name is hashed unconditionally, even when ignoreNames is true, so
                // two captures with different names never share a digest.
                md.update(((CompleteDataType.CaptureType)dt).getCaptureName().getBytes());
            }
        
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                // No sanitizeType override here, so capture types come back unchanged from
                // sanitizeType.
                return new CCaptureType(((CompleteDataType.CaptureType)type).getCaptureName());
            }
        });
        helper.register(DataType.LIST, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                if (type == null) throw new RuntimeException("Cannot create an unparameterized CListType");
                // The element type is converted recursively with the same sanitizing flag, so a
                // list of tuples gets sanitized tuple fields.
                CType elementType = toCType(type.getElementType(), sanitizeFieldNames);
                return CListType.forType(elementType);
            }
            @Override
            public String getNullExprString(CompleteDataType type) {
                // The element's null-expression string is nested inside parentheses after the
                // list's name, so a list of lists produces two levels of nesting.
                return type.getName() + "(" + CUtil.getNullExprString(type.getElementType()) + ")";
            }
            @Override
            void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                super.hashType(dt, name, md, ignoreNames);
                // The element is hashed with a null name, so only its type, not any name, reaches
                // the digest.
                helper.get(dt.getElementType().getDataType()).hashType(dt.getElementType(), null, md, ignoreNames);
            }
            @Override
            public CType sanitizeType(CType orig) {
                return CListType.forType(CUtil.sanitizeType(((CListType)orig).getElementType()));
            }
        });
        helper.register(DataType.FUNCTION, new Helper() {
            public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                if (type == null) throw new RuntimeException("Cannot create an unparameterized CFunctionType");
                // The return type goes through the one-argument toCType, which passes false, so
                // the sanitizing flag does not reach it during this conversion. The argument
                // schema is kept as given.
                return new CFunctionType(type.getArgumentSchema(), toCType(type.getReturnType()));
            }
            @Override
            public String getNullExprString(CompleteDataType type) {
                return "function " + type.toHumanString() + "{}";
            }
            @Override
            void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                super.hashType(dt, name, md, ignoreNames);
                helper.get(dt.getReturnType().getDataType()).hashType(dt.getReturnType(), null, md, ignoreNames);
                // The argument schema is hashed with ignoreNames fixed to false, so argument names
                // affect the digest even when the caller asked to ignore names.
                md.update(buildTypeHash(dt.getArgumentSchema(), false));
            }
            
            @Override
            public CType sanitizeType(CType orig) {
                CFunctionType cft = (CFunctionType)orig;
                // new instance with the same argument schema and a sanitized return type
                return new CFunctionType(cft.getArgumentSchema(), CUtil.sanitizeType(cft.getReturnType()));
            }
        });
        // All registrations happen before this call, and every later lookup runs after class
        // initialization.
        helper.finishedRegistering();
    }

    /** Construct the correct CType instance to represent this CompleteDataType */
    public static CType toCType(CompleteDataType type) {
        // Only this overload guards against null. The two-argument form hands its input straight
        // to the registry.
        if (type == null) return null;
        return helper.get(type).fromCompleteType(type, false);
    }

    public static CType toCType(CompleteDataType type, boolean sanitizeFieldNames) {
        return helper.get(type).fromCompleteType(type, sanitizeFieldNames);
    }

    /** Convenience method to parse a string to a type and invoke {@link #toCType(CompleteDataType, boolean)}. Assumes Location.NOWHERE. */
    public static CType toCType(String name, SchemaUtil.SchemaProvider provider) throws StreamBaseException {
        // Parse failures surface as the declared StreamBaseException, and Location.NOWHERE is used
        // for any error position.
        return toCType(ExprUtil.parseCompleteType(Location.NOWHERE, name, provider), false);
    }

    public static CType[] toCTypes(CompleteDataType[] types) {
        return toCTypes(types, false);
    }
    public static CType[] toCTypes(CompleteDataType[] types, boolean sanitizeFieldNames) {
        // One CType per input, in the same order, with the sanitizing flag applied to each.
        CType[] ret = new CType[types.length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = toCType(types[i], sanitizeFieldNames);
        }
        return ret;
    }

    public static CType toCType(Schema.Field field) {
        return toCType(field.getCompleteDataType(), false);
    }

    public static CType toCType(Schema.Field field, boolean sanitizeFieldNames) {
        return toCType(field.getCompleteDataType(), sanitizeFieldNames);
    }

    public static CType[] toCTypes(Schema s) {
        return toCTypes(s.getFields(), false);
    }

    public static CType[] toCTypes(Schema s, boolean sanitizeFieldNames) {
        return toCTypes(s.getFields(), sanitizeFieldNames);
    }

    public static CType[] toCTypes(Schema.Field[] fields) {
        return toCTypes(fields, false);
    }
    
    public static CType[] toCTypes(Schema.Field[] fields, boolean sanitizeFieldNames) {
        CType[] ret = new CType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ret[i] = toCType(fields[i], sanitizeFieldNames);
        }
        return ret;
    }

    public static CType[] toCTypes(CExprList exprs) {
        CType[] ret = new CType[exprs.size()];
        for (int i = 0; i < ret.length; i++) {
            // Reads the types the expressions already carry; no conversion from CompleteDataType
            // happens.
            ret[i] = exprs.get(i).getType();
        }
        return ret;
    }

    public static CType[] toCTypes(CValue[] cArgs) {
        CType[] types = new CType[cArgs.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = cArgs[i].getType();
        }
        return types;
    }

    public static CompleteDataType[] toCompleteDataTypes(TypedExpr[] exprs) {
        CompleteDataType[] completeTypes = new CompleteDataType[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            completeTypes[i] = exprs[i].getType().createCompleteDataType();
        }
        return completeTypes;
    }

    public static CompleteDataType[] toCompleteDataTypes(CType[] types) {
        CompleteDataType[] completeTypes = new CompleteDataType[types.length];
        for (int i = 0; i < types.length; i++) {
            completeTypes[i] = types[i].createCompleteDataType();
        }
        return completeTypes;
    }

    public static String getNullExprString(CompleteDataType type) {
        // Dispatch uses only the DataType. The selected helper reads any element, schema or
        // capture details from the full type itself.
        return helper.get(type.getDataType()).getNullExprString(type); // type ID only
    }

    /**
     * Convert a simple type to a CType
     */
    public static CType toCType(DataType type) {
        return toCType(CompleteDataType.forSimpleType(type));
    }

    public static EnumSet<DataType> toDataTypeSet(Collection<CType> ctypes) {
        // Duplicates collapse, so INT, INT, STRING gives {INT, STRING}, iterated in DataType
        // declaration order.
        EnumSet<DataType> dtypes = EnumSet.noneOf(DataType.class);
        for (CType t : ctypes) {
            dtypes.add(t.getDataType());
        }
        return dtypes;
    }

    public static CType[] toCTypes(List<? extends TypedExpr> exprs) {
        CType[] ctypes = new CType[exprs.size()];
        for (int i = 0; i < exprs.size(); i++) {
            ctypes[i] = exprs.get(i).getType();
        }
        return ctypes;
    }

    public static CType[] toCTypes(TypedExpr[] exprs) {
        int exprCount = exprs.length;
        CType[] ctypes = new CType[exprCount];
        for (int i = 0; i < exprCount; i++) {
            ctypes[i] = exprs[i].getType();
        }
        return ctypes;
    }

    public static List<CVarDecl> toVarDecls(Schema s) {
        return toVarDecls(toCTypes(s.getFields(), false));
    }

    public static List<CVarDecl> toVarDecls(Schema.Field... fields) {
        return toVarDecls(toCTypes(fields, false));
    }

    public static List<CVarDecl> toVarDecls(CType... types) {
        return toVarDecls(Arrays.asList(types));
    }

    public static List<CVarDecl> toVarDecls(List<? extends CType> types) {
        List<CVarDecl> decls = new ArrayList<CVarDecl>(types.size());
        for (CType t : types) {
            decls.add(new CVarDecl(t));
        }
        return decls;
    }

    public static List<CFieldDecl> toFieldDecls(int modifier,  Schema.Field... fields) {
        return toFieldDecls(modifier, null, toCTypes(fields, false));
    }

    public static List<CFieldDecl> toFieldDecls(int modifier, Namer namer, CType... types) {
        // Empty input returns Collections.emptyList(), which is immutable, so callers cannot add
        // to that result.
        if (Util.isEmpty(types)) return Collections.emptyList();
        List<CFieldDecl> decls = new ArrayList<CFieldDecl>(types.length);
        for (CType t : types) {
            // With no namer, each field gets a null name. Otherwise createName is called once per
            // type, in input order.
            decls.add(new CFieldDecl(t, namer == null ? null : namer.createName(), modifier));
        }
        return decls;
    }

    /** Collect a list of {@link com.melnodor.sb.expr.CVarDecl} into a flat array of {@link com.melnodor.sb.codegen.CG.VarDecl} */
    public static CG.VarDecl[] getSimpleVarDecls(List<CVarDecl> decls) {
        List<CG.VarDecl> res = new ArrayList<CG.VarDecl>();
        for (CVarDecl vd : decls) {
            // Each CVarDecl can contribute several underlying declarations, and they are appended
            // in declaration order to one flat array.
            Util.addAll(res, vd.getDecls());
        }
        return res.toArray(new CG.VarDecl[res.size()]);
    }

    public static CG.FieldDecl[] getSimpleFieldDecls(List<CFieldDecl> decls) {
        List<CG.FieldDecl> res = new ArrayList<CG.FieldDecl>();
        for (CFieldDecl vd : decls) {
            // The same flattening as getSimpleVarDecls, applied to field declarations.
            Util.addAll(res, vd.getFieldDecls());
        }
        return res.toArray(new CG.FieldDecl[res.size()]);
    }

    public static CG.FieldDecl[] getSimpleFieldDecls(CFieldDecl[] decls) {
        List<CG.FieldDecl> res = new ArrayList<CG.FieldDecl>();
        for (CFieldDecl vd : decls) {
            Util.addAll(res, vd.getFieldDecls());
        }
        return res.toArray(new CG.FieldDecl[res.size()]);
    }

    public static void addDeclsToBlock(CG.StmtContainer block, List<CVarDecl> decls) {
        for (CVarDecl d : decls) {
            d.add(block);
        }
    }

    public static void addDeclsToClass(CG.ClassDecl clazz, List<CFieldDecl> decls) {
        for (CFieldDecl d : decls) {
            d.add(clazz);
        }
    }
    /** For each {@link com.melnodor.sb.expr.CFieldDecl} in decls, call {@link com.melnodor.sb.expr.CFieldDecl#select(CG.Expr)} and return expressions for the fields as CLValues. */
    public static List<CLValue> select(CG.Expr obj, List<CFieldDecl> decls) {
        List<CLValue> res = new ArrayList<CLValue>(decls.size());
        for (CFieldDecl fd : decls) {
            // Each field is selected on the same object expression, and the results keep the order
            // of decls.
            res.add(fd.select(obj));
        }
        return res;
    }


    public static void buildTypeHash(CType type, String name, MessageDigest md, boolean ignoreNames) {
        if (CType.NULL.equals(type)) {
            // A null type ignores its name and always writes the same bytes, so null types at the
            // same position hash identically.
            md.update("null".getBytes()); //all null types must match
        } else {
            // The CType is turned back into a CompleteDataType so the helper can walk nested
            // schemas, element types or capture names.
            helper.get(type.getDataType()).hashType(type.createCompleteDataType(), name, md, ignoreNames);
        }
    }

    public static byte[] buildTypeHash(CType[] types, boolean ignoreNames) {
        // All types feed one digest in order, each with a null name. Swapping two types' positions
        // therefore changes the result.
        MessageDigest md = Util.newMD5Digest();
        for (CType type : types) {
            buildTypeHash(type, null, md, ignoreNames);
        }
        byte[] b = md.digest();
        byte[] out = new byte[16];
        // The digest is copied into a fixed 16-byte array. An MD5 digest is exactly 16 bytes, so
        // the whole digest is kept.
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return out;
    }

    public static byte[] buildTypeHash(Schema s, boolean ignoreNames) {
        MessageDigest md = Util.newMD5Digest();
        for (Schema.Field f : s) {
            // Each field's name is passed in, so renaming a field changes this hash unless
            // ignoreNames is true. The array overload above never includes names.
            buildTypeHash(toCType(f), f.getName(), md, ignoreNames);
        }
        byte[] b = md.digest();
        byte[] out = new byte[16];
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return out;
    }

    public static CType sanitizeType(CType type) {
        // Null types are returned as they are, because the registry dispatch would need their
        // DataType.
        return CType.NULL.equals(type) ? type : helper.get(type.getDataType()).sanitizeType(type);
    }
    
    public static CType[] sanitizeTypes(CType[] types) {
        CType[] ret = new CType[types.length];
        for (int i = 0; i < ret.length; i++) {
            // One sanitized type per input, in the same order.
            ret[i] = sanitizeType(types[i]);
        }
        return ret;
    }

    public static Schema getSchema(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());

        for (TargetedExpr expr : exprs) {
            // An expression whose type has no complete type takes the same-named field from
            // nullTypeHints if one exists. Otherwise it falls back to int, so an untyped "x" with
            // no matching hint becomes an int field named x.
            if (expr.getType().createCompleteDataType() == null) {
                int ind = nullTypeHints == null ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
                if (ind != -1) {
                    fields.add(new Schema.Field(nullTypeHints.getField(ind)));
                } else {
                    // no type hint: fall back to int
                    fields.add(new Schema.Field(expr.getNameString(), CompleteDataType.forInt()));
                }
            } else {
                fields.add(new Schema.Field(expr.getNameString(), expr.getType().createCompleteDataType()));
            }
        }

        // The resulting schema has no name, and its fields follow the order of exprs.
        return new Schema(null, fields);
    }

    /**
     * Builds the same fields as getSchema, but attaches each expression's location to the fields
     * it creates. Hinted fields come from the hint field's copy constructor instead.
     */
    public static Schema getSchemaWithLocations(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());

        for (TargetedExpr expr : exprs) {
            if (expr.getType().createCompleteDataType() == null) {
                int ind = nullTypeHints == null ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
                if (ind != -1) {
                    fields.add(new Schema.Field(nullTypeHints.getField(ind)));
                } else {
                    // no type hint: fall back to int
                    fields.add(new Schema.Field(expr.getNameString(), CompleteDataType.forInt(), expr.getLocation()));
                }
            } else {
                fields.add(new Schema.Field(expr.getNameString(), expr.getType().createCompleteDataType(), expr.getLocation()));
            }
        }

        return new Schema(null, fields);
    }
}
