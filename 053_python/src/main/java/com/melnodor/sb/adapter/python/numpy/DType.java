package com.melnodor.sb.adapter.python.numpy;

import static com.melnodor.sb.adapter.python.utils.PickleUtils.cast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.razorvine.pickle.PickleException;
import net.razorvine.pickle.objects.ClassDictConstructor;

/**
 * Describes the structure of an ndarray item. The structure could be either
 * elementary or contain a record of sub-items. "Subitems" can be labeled, in
 * which case the descriptor is said to be a record. The DType class is modeled
 * on the DType class in numpy.
 */
public class DType implements Cloneable {

    /**
     * One named member of a record dtype: its dtype, its byte offset from the start of the record,
     * and its position in the names list.
     */
    public static class Field {

        private final DType type;

        private final int offset;

        private final int index;

        public Field(DType type, int offset, int index) {
            this.type = type;
            this.offset = offset;
            this.index = index;
        }

        public DType getType() {
            return type;
        }

        public int getOffset() {
            return offset;
        }

        public int getIndex() {
            return index;
        }

    }

    /**
     * Element dtype and shape of a sub-array dtype, built from the pickled (base, shape) tuple.
     */
    public static class Subarray {

        private final DType base;

        private final int[] shape;

        /**
         * Unpacks a (base dtype, shape tuple) pair; None yields null. Shape entries must arrive as
         * Integer, since (int) unboxes them.
         */
        public static Subarray fromArgs(Object s) {
            if (s == null) {
                return null;
            }
            Object[] args = cast(s, Object[].class);

            DType base = cast(args[0], DType.class);

            Object[] shapeArg = cast(args[1], Object[].class);
            int[] shape = new int[shapeArg.length];
            for (int i = 0; i < shape.length; i++) {
                shape[i] = (int)shapeArg[i];
            }

            return new Subarray(base, shape);
        }

        private Subarray(DType base, int[] shape) {
            this.base = base;
            this.shape = shape;
        }

        public DType getBase() {
            return base;
        }

        /**
         * Returns the internal array, so changes made by the caller alter this dtype's shape.
         */
        public int[] getShape() {
            return shape;
        }

    }

    // instance fields ==============================================================================

    /**
     * A unique letter for each kind of data. It is used by
     * operations that do not depend on the size of the data type
     * (e.g. sorting).
     */
    private char kind;

    /**
     * A unique numeric character representing the data type of the object.
     */
    private char type;

    /**
     * A character indicating the byte-order of this data-type object...
     */
    private char byteorder;

    /**
     * A data-type bit-flag that determines if the data-type exhibits
     * object-array like behavior.  Each bit in this member is a flag which are
     * defined as consts.
     */
    private int flags;

    /**
     * A unique number for each of the built-in types.
     */
    private int type_num;

    /**
     * The element size of this data-type object.
     */
    private int elsize;

    /**
     * The alignment needed for this data-type object.
     */
    private int alignment;

    /**
     * Information about sub-arrays for the dtype. If it is not NULL
     * then shape must be non-NULL.
     */
    private Subarray subarray;

    /**
     * A map of field-description structures for this data-type object.
     */
    private Map<String, Field> fields;

    private List<String> names;

    private List<DType> types;

    private Map<?, ?> metadata;

    /**
     * The type of time unit used (s, ms, ...). Valid for datetime64 and timedelta64 only.
     */
    private String datetimeBase;

    /**
     * The number of time units. Valid for datetime64 and timedelta64 only.
     */
    private int datetimeNum;

    private ClassDictConstructor typeobj;

    // static fields ================================================================================

    // Bit-flags stored in the flags field
    public static final int NPY_ITEM_REFCOUNT = 1;

    /**
     * Same bit as NPY_ITEM_REFCOUNT, so getHasobject tests that bit.
     */
    public static final int NPY_ITEM_HASOBJECT = 1;

    public static final int NPY_LIST_PICKLE = 2;

    public static final int NPY_ITEM_IS_POINTER = 4;

    public static final int NPY_NEEDS_INIT = 8;

    public static final int NPY_NEEDS_PYAPI = 16;

    public static final int NPY_USE_GETITEM = 32;

    public static final int NPY_USE_SETITEM = 64;

    public static final int NPY_ALIGNED_STRUCT = 128;

    public static final int NPY_BOOL = 0; // Boolean
    public static final int NPY_BYTE = 1;
    public static final int NPY_UBYTE = 2;
    public static final int NPY_SHORT = 3;
    public static final int NPY_USHORT = 4;
    public static final int NPY_INT = 5;
    public static final int NPY_UINT = 6;
    public static final int NPY_LONG = 7;
    public static final int NPY_ULONG = 8;
    public static final int NPY_LONGLONG = 9;
    public static final int NPY_ULONGLONG = 10;
    public static final int NPY_FLOAT = 11;
    public static final int NPY_DOUBLE = 12;
    public static final int NPY_LONGDOUBLE = 13;
    public static final int NPY_CFLOAT = 14;
    public static final int NPY_CDOUBLE = 15;
    public static final int NPY_CLONGDOUBLE = 16;
    public static final int NPY_OBJECT = 17;
    public static final int NPY_STRING = 18;
    public static final int NPY_UNICODE = 19;
    public static final int NPY_VOID = 20;
    public static final int NPY_DATETIME = 21;
    public static final int NPY_TIMEDELTA = 22;
    public static final int NPY_HALF = 23;

    /**
     * Derived values: NPY_NTYPES is 24, NPY_NOTYPE 25 and NPY_CHAR 26.
     */
    public static final int NPY_NTYPES = NPY_HALF + 1;
    public static final int NPY_NOTYPE = NPY_NTYPES + 1;
    public static final int NPY_CHAR = NPY_NTYPES + 2;

    public static final int NPY_USERDEF = 256;  /* leave room for characters */

    // Type character codes
    public static final char NPY_BOOLLTR = '?';
    public static final char NPY_BYTELTR = 'b';
    public static final char NPY_UBYTELTR = 'B';
    public static final char NPY_SHORTLTR = 'h';
    public static final char NPY_USHORTLTR = 'H';
    public static final char NPY_INTLTR = 'i';
    public static final char NPY_UINTLTR = 'I';
    public static final char NPY_LONGLTR = 'l';
    public static final char NPY_ULONGLTR = 'L';
    public static final char NPY_LONGLONGLTR = 'q';
    public static final char NPY_ULONGLONGLTR = 'Q';
    public static final char NPY_HALFLTR = 'e';
    public static final char NPY_FLOATLTR = 'f';
    public static final char NPY_DOUBLELTR = 'd';
    public static final char NPY_LONGDOUBLELTR = 'g';
    public static final char NPY_CFLOATLTR = 'F';
    public static final char NPY_CDOUBLELTR = 'D';
    public static final char NPY_CLONGDOUBLELTR = 'G';
    public static final char NPY_OBJECTLTR = 'O';
    public static final char NPY_STRINGLTR = 'S';
    public static final char NPY_STRINGLTR2 = 'a';
    public static final char NPY_UNICODELTR = 'U';
    public static final char NPY_VOIDLTR = 'V';
    public static final char NPY_DATETIMELTR = 'M';
    public static final char NPY_TIMEDELTALTR = 'm';
    public static final char NPY_CHARLTR = 'c';

    // Built-in aliases
    public static final char NPY_INTPLTR = 'p';
    public static final char NPY_UINTPLTR = 'P';
    /**
     * Kind letters reuse type characters: 'b' here is the boolean kind, while NPY_BYTELTR 'b' is
     * the int8 type char. decode switches on kind, so there 'b' means bool.
     */
    public static final char NPY_GENBOOLLTR = 'b';
    public static final char NPY_SIGNEDLTR = 'i';
    public static final char NPY_UNSIGNEDLTR = 'u';
    public static final char NPY_FLOATINGLTR = 'f';
    public static final char NPY_COMPLEXLTR = 'c';

    /**
     * First letters accepted in create's descriptor string.
     */
    private static final String DTYPE_KINDS = "biufcmMOSUV";

    /**
     * Builds a dtype from the pickled (descriptor, align, copy) arguments. The result is always a
     * fresh clone, so the caller may set its state.
     */
    public static DType create(Object... args) {
        if (args.length != 3) {
            throw new PickleException("Unexpected number of arguments");
        }

        // The first parameter ({@code descr}) is a string describing the data-type kind.
        // It is composed of a letter denoting the data-type 'kind', followed by the number of bytes
        // in the type, e.g. 'f8'.
        String odescr = cast(args[0], String.class);

        // This field controls the alignment of the resulting type; only 0 is accepted.
        int align = cast(args[1], Integer.class);

        // Determines whether the data type should be copied; only 1 is accepted.
        int copy = cast(args[2], Integer.class);

        if (align != 0) {
            throw new PickleException("Unexpected argument value");
        }

        if (copy != 1) {
            throw new PickleException("Unexpected argument value");
        }

        if (!isValidOdesc(odescr)) {
            throw new PickleException("Unexpected argument value");
        }

        // Templates are shared, so a clone is returned; later __setstate__ calls on the result
        // then leave the template untouched. The clone is shallow, which is enough because
        // templates hold no subarray, fields or metadata.
        DType template = typeDict.get(odescr);
        if (template != null) {
            return template.clone();
        }

        // Only object, string, unicode and void accept sizes missing from typeDict. For example,
        // "f16" or "i3" pass isValidOdesc but reach default and are rejected.
        char kind = odescr.charAt(0);
        // isValidOdesc checks for digits only, not magnitude, so a count beyond int range makes
        // parseInt throw NumberFormatException rather than PickleException.
        int elsize = Integer.parseInt(odescr.substring(1));
        switch (kind) {
            case NPY_OBJECTLTR:
                template = _builtin_descrs[NPY_OBJECT].clone();
                template.elsize = elsize;
                return template;
            case NPY_STRINGLTR:
            case NPY_STRINGLTR2:
                template = _builtin_descrs[NPY_STRING].clone();
                template.elsize = elsize;
                return template;
            case NPY_UNICODELTR:
                template = _builtin_descrs[NPY_UNICODE].clone();
                // The unicode count is in characters, stored as 4 bytes each: "U10" gives elsize
                // 40.
                template.elsize = elsize << 2;
                return template;
            case NPY_VOIDLTR:
                template = _builtin_descrs[NPY_VOID].clone();
                template.elsize = elsize;
                return template;
            default:
                throw new PickleException("Unexpected argument value");
        }
    }

    private static boolean isValidOdesc(String odescr) {
        // Requires a kind letter plus at least one digit, so substring(1) is never empty when
        // passed to parseInt.
        if (odescr.length() < 2) {
            return false;
        }
        char k = odescr.charAt(0);
        if (DTYPE_KINDS.indexOf(k) < 0) {
            return false;
        }
        for (int i = 1; i < odescr.length(); i++) {
            char c = odescr.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private DType() { }

    private DType(final char kind, final char type, final char byteorder,
                          final int flags, final int type_num,
                          final int elsize, final int alignment) {
        this.kind = kind;
        this.type = type;
        this.byteorder = byteorder;
        this.flags = flags;
        this.type_num = type_num;
        this.elsize = elsize;
        this.alignment = alignment;
    }

    /**
     * A standalone instance with the same values as _builtin_descrs[NPY_BYTE], not the same
     * object.
     */
    public final static DType BYTE_Descr = new DType('i', 'b', '|', 0, NPY_BYTE, 1, 1);

    /**
     * Indexed by type number: entry i must describe NPY type i, because create and typeDict fetch
     * templates as _builtin_descrs[NPY_...]. Keep that order when editing, e.g. NPY_HALF (23) must
     * stay the last entry.
     */
    private static DType[] _builtin_descrs = {
        new DType('b', NPY_BOOLLTR, '|', 0, NPY_BOOL, 1, 1),
        new DType('i', NPY_BYTELTR, '|', 0, NPY_BYTE, 1, 1),
        new DType('u', NPY_UBYTELTR, '|', 0, NPY_UBYTE, 1, 1),
        new DType('i', NPY_SHORTLTR, '=', 0, NPY_SHORT, 2, 2),
        new DType('u', NPY_USHORTLTR, '=', 0, NPY_USHORT, 2, 2),
        new DType('i', NPY_INTLTR, '=', 0, NPY_INT, 4, 4),
        new DType('u', NPY_UINTLTR, '=', 0, NPY_UINT, 4, 4),
        new DType('i', NPY_LONGLTR, '=', 0, NPY_LONG, 4, 4),
        new DType('u', NPY_ULONGLTR, '=', 0, NPY_ULONG, 4, 4),
        new DType('i', NPY_LONGLONGLTR, '=', 0, NPY_LONGLONG, 8, 8),
        new DType('u', NPY_ULONGLONGLTR, '=', 0, NPY_ULONGLONG, 8, 8),
        new DType('f', NPY_FLOATLTR, '=', 0, NPY_FLOAT, 4, 4),
        new DType('f', NPY_DOUBLELTR, '=', 0, NPY_DOUBLE, 8, 8),
        new DType('f', NPY_LONGDOUBLELTR, '=', 0, NPY_LONGDOUBLE, 8, 8),
        new DType('c', NPY_CFLOATLTR, '=', 0, NPY_CFLOAT, 8, 8),
        new DType('c', NPY_CDOUBLELTR, '=', 0, NPY_CDOUBLE, 16, 8),
        new DType('c', NPY_CLONGDOUBLELTR, '=', 0, NPY_CLONGDOUBLE, 16, 8),
        new DType('O', NPY_OBJECTLTR, '|', NPY_ITEM_REFCOUNT | NPY_LIST_PICKLE | NPY_ITEM_IS_POINTER | NPY_NEEDS_INIT | NPY_NEEDS_PYAPI | NPY_USE_GETITEM,
            NPY_OBJECT, 8, 8),
        new DType('S', NPY_STRINGLTR, '=', 0, NPY_STRING, 0, 1),
        new DType('U', NPY_UNICODELTR, '|', NPY_NEEDS_INIT, NPY_UNICODE, 0, 4),
        new DType('V', NPY_VOIDLTR, '=', 0, NPY_VOID, 0, 1),
        new DType('M', NPY_DATETIMELTR, '=', 0, NPY_DATETIME, 8, 8),
        new DType('m', NPY_TIMEDELTALTR, '=', 0, NPY_TIMEDELTA, 8, 8),
        new DType('f', NPY_HALFLTR, '=', 0, NPY_HALF, 2, 2)
    };

    /** Map used to do a quick interpretation of basic dtype strings. */
    private static Map<String, DType> typeDict = new HashMap<>();
    static {
        typeDict.put("b1", _builtin_descrs[NPY_BOOL]);
        typeDict.put("i1", _builtin_descrs[NPY_BYTE]);
        typeDict.put("u1", _builtin_descrs[NPY_UBYTE]);
        typeDict.put("i2", _builtin_descrs[NPY_SHORT]);
        typeDict.put("u2", _builtin_descrs[NPY_USHORT]);
        // "i4" and "u4" map to NPY_LONG and NPY_ULONG, which are 4 bytes in this table, the same
        // as NPY_INT and NPY_UINT.
        typeDict.put("i4", _builtin_descrs[NPY_LONG]);
        typeDict.put("u4", _builtin_descrs[NPY_ULONG]);
        typeDict.put("i8", _builtin_descrs[NPY_LONGLONG]);
        typeDict.put("u8", _builtin_descrs[NPY_ULONGLONG]);
        typeDict.put("f2", _builtin_descrs[NPY_HALF]);
        typeDict.put("f4", _builtin_descrs[NPY_FLOAT]);
        typeDict.put("f8", _builtin_descrs[NPY_DOUBLE]);
        typeDict.put("c8", _builtin_descrs[NPY_CFLOAT]);
        typeDict.put("c16", _builtin_descrs[NPY_CDOUBLE]);
        typeDict.put("M8", _builtin_descrs[NPY_DATETIME]);
        typeDict.put("m8", _builtin_descrs[NPY_TIMEDELTA]);
    }

    /**
     * Returns the shared template itself, not a clone. Mutating it, for example via __setstate__,
     * changes what create hands out for that descriptor.
     */
    public static DType getType(String name) {
        return typeDict.get(name);
    }

    private static class State {
        int version;
        String endian;
        Subarray subarray;
        List<String> names;
        List<DType> types;
        Map<String, Field> fields;
        int elsize;
        int alignment;
        int flags;
        Map<?, ?> metadata;
        String datetimeBase;
        int datetimeNum;
    }

    /**
     * All three stay null when the dtype has no named fields.
     */
    private static class Fields {
        List<String> names;
        List<DType> types;
        Map<String, Field> fields;
    }

    /**
     * Reads only this.kind and fills a fresh State, so a failure here leaves the dtype unchanged.
     * kind must already be set, which create does through the template it clones.
     */
    private State parseState(Object... args) {
        State state = new State();
        if (args.length < 8 || args.length > 9) {
            throw new PickleException("Unexpected number of arguments");
        }

        state.version = cast(args[0], Integer.class);

        // The second field {@code endian} is one of '<', '>', '=' or '|'.
        // It indicates the byte-order of all fields.
        state.endian = cast(args[1], String.class);

        // The third field describes a sub-array data-type.
        // If {@code subarray} is None, the data-type has no sub-array.
        // If {@code subarray} is not None, then it is expected to be a tuple consisting of the data-type
        // (a {@link DType DType} instance) of each element of the sub-array and a shape tuple.
        state.subarray = Subarray.fromArgs(args[2]);

        // The fourth field is the {@code names} tuple, which gives the field names in order;
        // the fifth field is the dictionary mapping each name to a (dtype, offset) tuple.
        // Both are either None or present together.
        Fields fields = decodeFields(cast(args[3], Object[].class, true), cast(args[4], Map.class, true));

        state.names = fields.names;
        state.types = fields.types;
        state.fields = fields.fields;

        // The sixth field is the {@code elsize} of the data-type.
        state.elsize = cast(args[5], Integer.class);

        // The seventh field is the {@code alignment} of the data-type.
        state.alignment = cast(args[6], Integer.class);

        // The eighth field is the bit-flags of the data-type.
        state.flags = cast(args[7], Integer.class);

        // The ninth field, if present, is either the metadata dictionary,
        // or, for datetime and timedelta types, a tuple with the datetime data information which consists of two parts:
        //   1) A dictionary with the metadata values.
        //   2) The tuple with the time unit data, which itself contains two pieces:
        //      - The ascii representation of the datetime time unit.
        //      - The number of time units in this base unit.
        if (kind == 'm' || kind== 'M') {
            // Datetime kinds require the ninth argument because their time unit lives there. For
            // other kinds it is optional plain metadata.
            if (args.length != 9) {
                throw new PickleException("Unexpected number of arguments");
            }

            Object[] t1 = cast(args[8], Object[].class);
            state.metadata = cast(t1[0], Map.class);
            Object[] t2 = cast(t1[1], Object[].class);
            // The unit arrives as bytes and is decoded with the platform default charset.
            // getDatetime and getTimedelta match it against "Y" through "ns".
            state.datetimeBase = new String(cast(t2[0], byte[].class));
            state.datetimeNum = cast(t2[1], Integer.class);
        } else {
            if (args.length == 9) {
                state.metadata = cast(args[8], Map.class);
            }
        }

        // Version and endian are checked only after all casts, so a malformed argument surfaces as
        // a cast error before these checks run.
        if (state.version != 3 && state.version != 4) {
            throw new PickleException("Unexpected argument value");
        }
        if (state.endian.length() != 1 || "<>=|".indexOf(state.endian.charAt(0)) < 0) {
            throw new PickleException("Unexpected argument value");
        }

        return state;
    }

    private static Fields decodeFields(Object[] names, Map<?, ?> types) {
        Fields fields = new Fields();

        // The names tuple and the field map must be both present or both absent.
        if ((names == null) ^ (types == null)) {
            throw new PickleException("Unexpected argument value");
        }
        if ((names == null) & (types == null)) {
            return fields;
        }

        // Sizes must match; each name in the tuple is then looked up in the map.
        if (names.length != types.size()) {
            throw new PickleException("Unexpected argument value");
        }

        fields.names = new ArrayList<>(names.length);
        fields.types = new ArrayList<>(names.length);
        fields.fields = new HashMap<>();

        for (int index = 0; index < names.length; index++) {
            String name = cast(names[index], String.class);
            Object[] tuple = cast(types.get(name), Object[].class);

            DType dtype = cast(tuple[0], DType.class);
            int offset = cast(tuple[1], Integer.class);
            fields.names.add(name);
            fields.types.add(dtype);
            // The index is the position in the names tuple, so getRecord and getFieldType(int)
            // follow the tuple's order, not the map's.
            fields.fields.put(name, new Field(dtype, offset, index));
        }

        return fields;
    }

    public void __setstate__(Object... args) {
        State state = parseState(args);

        // Byte order is always taken from the state. elsize and alignment are taken only for
        // flexible types, whose sizes vary; fixed-size types keep their template values.
        byteorder = state.endian.charAt(0);
        switch (type_num) {
            case NPY_STRING:
            case NPY_UNICODE:
            case NPY_VOID:
                // FlexibleArrayDType
                elsize = state.elsize;
                alignment = state.alignment;
                break;
            default:
        }

        // Flags, metadata, subarray and fields are replaced wholesale, including with null when
        // the state has none.
        flags = state.flags;
        metadata = state.metadata;

        subarray = state.subarray;

        names = state.names;
        types = state.types;
        fields = state.fields;

        datetimeBase = state.datetimeBase;
        datetimeNum = state.datetimeNum;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Returns the base element of an array.
     * If the array has no subarray dtype, the return value is the dtype itself.
     * If the array has a subarray dtype, the return value is the base element (the element dtype of the subarray item).
     */
    public DType getBase() {
        if (subarray != null) {
            return subarray.getBase();
        }
        return this;
    }

    /**
     * Returns the byte-order of the data-type.
     */
    public char getByteorder() {
        return byteorder;
    }

    /**
     * A unique letter for each of the built-in types.
     */
    public char getChar() {
        return type;
    }

    public Object getDescr() {
        return "";
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /**
     * Turns a position in names into the name, then resolves it as getFieldType(String) does.
     */
    public DType getFieldType(int index) {
        if (index >= 0 && index < names.size()) {
            return getFieldType(names.get(index));
        }
        throw new IllegalArgumentException("No field of such index: " + index);
    }

    public DType getFieldType(String name) {
        if (fields == null) {
            throw new IllegalArgumentException("DType does not have any named fields");
        }
        Field field = fields.get(name);
        if (field == null) {
            throw new IllegalArgumentException("No field of such name: " + name);
        }
        return field.type;
    }

    public int getFieldIndex(String name) {
        if (fields == null) {
            throw new IllegalArgumentException("DType does not have any named fields");
        }
        Field field = fields.get(name);
        if (field == null) {
            throw new IllegalArgumentException("DType does not have field: " + name);
        }
        return field.index;
    }

    public int getFlags() {
        return flags;
    }

    public boolean getHasobject() {
        return (flags & NPY_ITEM_HASOBJECT) != 0;
    }

    /**
     * @return true if the {@link #NPY_ALIGNED_STRUCT} flag is set, false otherwise.
     */
    public boolean getIsalignedstruct() {
        return (flags & NPY_ALIGNED_STRUCT) != 0;
    }

    /**
     * Integer indicating how this dtype relates to the built-in dtypes.
     *
     * @return 1 if the dtype has no named fields, 2 if it has fields and a user-defined type number,
     * 0 otherwise.
     */
    public int getIsbuiltin() {
        // A dtype without named fields counts as builtin whatever its type number.
        if (fields == null) {
            return 1;
        }
        if (type_num >= NPY_USERDEF) {
            return 2;
        }
        return 0;
    }

    public Boolean getIsnative() {
        return false;
    }

    public int getItemsize() {
        return elsize;
    }

    /**
     * A character code (one of ‘biufcmMOSUV’) indicating the general kind of data.
     */
    public char getKind() {
        return kind;
    }

    /**
     * Returns the map of the metadata.
     */
    public Map<?, ?> getMetadata() {
        return metadata;
    }

    public String getName() {
        if (type_num >= NPY_USERDEF) {
            return "userdefined";
        }

        String res = "";
        // Flexible types with a set size report it in bits: S5 gives "40", and U10 (elsize 40)
        // gives "320". Other types get an empty string.
        if (type_num >= NPY_STRING && type_num <= NPY_VOID && elsize != 0) {
            res += elsize * 8;
        }

        if (type_num >= NPY_DATETIME && type_num <= NPY_TIMEDELTA) {
        }

        return res;
    }

    public List<String> getNames() {
        return names;
    }

    public List<DType> getTypes() {
        return types;
    }

    public int getNdim() {
        if (subarray == null) {
            return 0;
        }
        return subarray.getShape().length;
    }

    public int getNum() {
        return type_num;
    }

    /**
     * Returns an empty array, not null, when there is no subarray, matching getNdim returning 0.
     */
    public int[] getShape() {
        if (subarray == null) {
            return new int[0];
        }
        return subarray.getShape();
    }

    public String getStr() {
        return "";
    }

    public Subarray getSubdtype() {
        return subarray;
    }

    public ClassDictConstructor getType() {
        return typeobj;
    }

    /**
     * Shallow copy: subarray, field map, name and type lists and metadata are shared with the
     * original.
     */
    @Override
    public DType clone() {
        try {
            return (DType)super.clone();
        } catch (CloneNotSupportedException e) {
            // Should not happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes a dtyped value from a byte array.
     *
     * @param buffer a byte array
     * @param offset an index of the first byte of the value
     * @param dtype the dtype of the value
     * @return an object
     */
    public static Object decode(byte[] buffer, int offset, DType dtype) {
        // Dispatch is on kind, not type char, so all types of one kind share a branch chosen by
        // elsize. An elsize not listed falls through to the "Unsupported dtype" exception.
        switch (dtype.kind) {
            case NPY_OBJECTLTR:
                throw new IllegalArgumentException("Object dtype decoding unsupported; the data should have" +
                        " arrived as records");
            case NPY_GENBOOLLTR:
                switch (dtype.elsize) {
                    case 1:
                        return buffer[offset] != 0;
                }
                break;
            case NPY_VOIDLTR:
                return getRecord(buffer, offset, dtype);
            case NPY_SIGNEDLTR:
            case NPY_UNSIGNEDLTR:
                switch (dtype.elsize) {
                    case 1:
                        return dtype.kind == NPY_UNSIGNEDLTR ? buffer[offset] & 0xff : (int)buffer[offset];
                    case 2:
                        // For signed kinds the short is widened with sign extension before being
                        // boxed as Integer.
                        return dtype.kind == NPY_UNSIGNEDLTR
                                ? getBitsShort(buffer, offset, dtype.byteorder) & 0xffff
                                : (int)getBitsShort(buffer, offset, dtype.byteorder);
                    case 4:
                        if (dtype.kind == NPY_UNSIGNEDLTR) {
                            return Integer.toUnsignedLong(getBitsInt(buffer, offset, dtype.byteorder));
                        }
                        return getBitsInt(buffer, offset, dtype.byteorder);
                    case 8:
                        return getBitsLong(buffer, offset, dtype.byteorder);
                }
                break;
            case NPY_COMPLEXLTR:
                switch (dtype.elsize) {
                    case 8:
                        // The real part fills the first half of the element and the imaginary part
                        // the second: 4-byte floats for c8, 8-byte doubles at offset + 8 for c16.
                        return new Complex(
                                Float.intBitsToFloat(getBitsInt(buffer, offset + 0, dtype.byteorder)),
                                Float.intBitsToFloat(getBitsInt(buffer, offset + 4, dtype.byteorder))
                        );
                    case 16:
                        return new Complex(
                                Double.longBitsToDouble(getBitsLong(buffer, offset + 0, dtype.byteorder)),
                                Double.longBitsToDouble(getBitsLong(buffer, offset + 8, dtype.byteorder))
                        );
                }
                break;
            case NPY_FLOATINGLTR:
                switch (dtype.elsize) {
                    case 2:
                        // Half values are decoded to float and then widened, so every floating
                        // kind returns a Double.
                        return (double)intBitsToHalf(getBitsShort(buffer, offset, dtype.byteorder));
                    case 4:
                        return (double)Float.intBitsToFloat(getBitsInt(buffer, offset, dtype.byteorder));
                    case 8:
                        return Double.longBitsToDouble(getBitsLong(buffer, offset, dtype.byteorder));
                }
                break;
            case NPY_DATETIMELTR:
                switch (dtype.elsize) {
                    case 8:
                        return getDatetime(buffer, offset, dtype);
                }
                break;
            case NPY_TIMEDELTALTR:
                switch (dtype.elsize) {
                    case 8:
                        return getTimedelta(buffer, offset, dtype);
                }
                break;
            case NPY_STRINGLTR:
                return getString(buffer, offset, dtype);
            case NPY_UNICODELTR:
                return getUnicode(buffer, offset, dtype);
        }
        throw new IllegalArgumentException("Unsupported dtype");
    }

    private static short getBitsShort(byte[] buffer, int offset, char order) {
        short v = 0;
        for (int i = 0; i < 2; i++) {
            // Only '>' reads big-endian; '<', '=' and '|' are all read little-endian. Bytes 01 02
            // give 0x0102 with '>' and 0x0201 otherwise.
            int j = (order == '>') ? i : 1 - i;
            v = (short)(v << 8);
            v += (short)(buffer[offset + j] & 0x0ff);
        }
        return v;
    }

    private static int getBitsInt(byte[] buffer, int offset, char order) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 01 02 03 04 give 0x01020304 with '>' and 0x04030201 otherwise.
            int j = (order == '>') ? i : 3 - i;
            v = v << 8;
            v += buffer[offset + j] & 0x0ff;
        }
        return v;
    }

    private static long getBitsLong(byte[] buffer, int offset, char order) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            int j = (order == '>') ? i : 7 - i;
            v = v << 8;
            v += buffer[offset + j] & 0x0ffL;
        }
        return v;
    }

    private static String getString(byte[] buffer, int offset, DType dtype) {
        int s = 0;
        // Stops at the first NUL byte or after elsize bytes, whichever comes first: "ab" padded to
        // S5 gives "ab". The bytes are decoded with the platform default charset.
        while (s < dtype.elsize && buffer[offset + s] != 0) {
            s += 1;
        }
        return new String(buffer, offset, s);
    }

    private static String getUnicode(byte[] buffer, int offset, DType dtype) {
        // Each character is a 4-byte code point in the dtype's byte order. Elsize 40 gives 10
        // slots, and the first zero code point ends the string.
        final int chars = dtype.elsize >> 2;
        int[] codePoints = new int[chars];
        int s = 0;
        while (s < chars) {
            int cp = getBitsInt(buffer, offset + (s << 2), dtype.byteorder);
            if (cp == 0) {
                break;
            }
            codePoints[s] = cp;
            s++;
        }
        return new String(codePoints, 0, s);
    }

    private static Object getDatetime(byte[] buffer, int offset, DType dtype) {
        long t = getBitsLong(buffer, offset, dtype.byteorder);
        // Values count units from the Unix epoch. For "M", t = 25 means 25 / 12 = 2 years past the
        // epoch year and month 25 % 12 + 1 = 2.
        switch (dtype.datetimeBase) {
            case "Y":
                return Year.of((int)(1970 + t)).atDay(1);
            case "M":
                return YearMonth.of((int)(1970 + Math.floorDiv(t, 12L)), (int)(Math.floorMod(t, 12L) + 1)).atDay(1);
            case "W":
                return LocalDate.ofEpochDay(t * 7);
            case "D":
                return LocalDate.ofEpochDay(t);
            case "h":
                return LocalDateTime.ofEpochSecond(t * 3600, 0, ZoneOffset.UTC);
            case "m":
                return LocalDateTime.ofEpochSecond(t * 60, 0, ZoneOffset.UTC);
            case "s":
                return LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC);
            case "ms":
                // Sub-second units are split into whole seconds and a nanosecond remainder: t =
                // 1500 ms gives 1 s and 500,000,000 ns.
                return LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000L), (int)(Math.floorMod(t, 1000L) * 1000000), ZoneOffset.UTC);
            case "us":
                return LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000000L), (int)(Math.floorMod(t, 1000000L) * 1000), ZoneOffset.UTC);
            case "ns":
                return LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000000000L), (int)Math.floorMod(t, 1000000000L), ZoneOffset.UTC);
        }
        throw new RuntimeException("Unsupported time unit: " + dtype.datetimeBase);
    }

    private static Object getTimedelta(byte[] buffer, int offset, DType dtype) {
        long t = getBitsLong(buffer, offset, dtype.byteorder);
        // Year, month, week and day units become calendar Periods, with weeks as 7 * t days. Hour
        // and finer units become exact Durations.
        switch (dtype.datetimeBase) {
            case "Y":
                return Period.of((int)t, 0, 0);
            case "M":
                return Period.of(0, (int)t, 0);
            case "W":
                return Period.of(0, 0, (int)(7 * t));
            case "D":
                return Period.of(0, 0, (int)t);
            case "h":
                return Duration.ofHours(t);
            case "m":
                return Duration.ofMinutes(t);
            case "s":
                return Duration.ofSeconds(t);
            case "ms":
                return Duration.ofMillis(t);
            case "us":
                return Duration.ofNanos(t * 1000);
            case "ns":
                return Duration.ofNanos(t);
        }
        throw new RuntimeException("Unsupported time unit: " + dtype.datetimeBase);
    }

    private static Record getRecord(byte[] buffer, int offset, DType dtype) {
        // Fields are decoded in names order, each at its byte offset from the record start. Nested
        // record fields recurse through decode.
        Object[] values = new Object[dtype.names.size()];
        for (int i = 0; i < dtype.names.size(); i++) {
            Field f = dtype.fields.get(dtype.names.get(i));
            values[i] = decode(buffer, offset + f.offset, f.type);
        }
        return new Record(dtype, values);
    }

    /**
     * Convert a 16-bit floating point number (half precision) represented as a raw int value
     * (using the bits of that int number) to a single floating point.
     *
     * @return the decoded floating point number.
     *
     * <p>
     * This method implements the following semantics:
     * <ul>
     * <li>If the argument is a signalling NaN, the result is a signalling NaN.</li>
     * <li>If the argument is a quiet NaN, the result is a quiet NaN.</li>
     * <li>If the argument is zero, the result preserves zero's sign bit.</li>
     * <li>If the argument is infinity, the result preserves infinity's sign bit.</li>
     * <li>If the argument is subnormal, the result is a normal number.</li>
     * </ul>
     *
     */
    private static float intBitsToHalf(int hbits) {
        // The half's exponent stays in its own bit position (bits 10 to 14) throughout, and only
        // the final shift by 13 moves it into the float's exponent field.
        int mant = hbits & 0x03ff;            // 10 bits mantissa
        int exp =  hbits & 0x7c00;          // 5 bits exponent

        if (exp == 0x7c00) {                      // generate NaN or INF

            // 0x3fc00 is 255 << 10, the all-ones float exponent. The mantissa is kept, so a zero
            // mantissa yields infinity and any other yields NaN.
            exp = 0x3fc00;

        } else if (exp != 0) {                    // normalized
            // 0x1c000 is 112 << 10, the bias difference 127 - 15. For example, hbits 0x3e00 (1.5)
            // gives exp 0x1fc00, and (0x1fc00 | 0x200) << 13 = 0x3fc00000, which is 1.5f.
            exp += 0x1c000;           // exp - 15 + 127
            if (mant == 0 && exp > 0x1c400) {
                return Float.intBitsToFloat((hbits & 0x8000) << 16 | exp << 13);
            }
        } else if (mant != 0) {               // subnormal
            // 0x1c400 is 113 << 10, the rebiased exponent of half exponent 1. Each shift below
            // lowers it by one until the implicit bit 0x400 appears. For hbits 0x0001 that takes
            // 10 shifts and ends at 103 << 10, i.e. 2^-24.
            exp = 0x1c400;        // make it normal
            do {
                mant <<= 1;       // mantissa * 2
                exp -= 0x400;     // decrease exp by 1
            } while ((mant & 0x400) == 0); // while not normal
            mant &= 0x3ff;        // discard subnormal bit
        }                             // else +/-0 -> +/-0

        return Float.intBitsToFloat(                              // combine all parts
                (hbits & 0x8000) << 16         // sign  << ( 31 - 15 )
                        | (exp | mant) << 13); // value << ( 23 - 10 )
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("dtype").append("(");
        b.append("kind=" + kind);
        b.append(",");
        b.append("char=" + type);
        b.append(",");
        b.append("size=" + elsize);
        b.append(",");
        b.append("byteorder=" + byteorder);
        b.append(",");
        b.append("typenum=" + type_num);
        b.append(",");
        b.append("ndim=" + getNdim());
        if (names != null) {
            b.append(",");
            b.append("fields=(");
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    b.append(",");
                }
                // Nested field dtypes print through their own toString.
                b.append("'" + names.get(i) + "': " + getFieldType(i));
            }
            b.append(")");
        }
        if (subarray != null) {
            b.append(",");
            b.append("shape=(");
            for (int i = 0; i < subarray.shape.length; i++) {
                if (i > 0) {
                    b.append(",");
                }
                b.append(subarray.shape[i]);
            }
            b.append(")");
        }
        b.append(")");
        return b.toString();
    }

}
