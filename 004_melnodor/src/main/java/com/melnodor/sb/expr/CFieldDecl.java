/*
 * Represents one logical field as a run of generated Java field declarations, one for each class
 * component of its CType. The declarations sit in an array that can be shared with other
 * instances, and each instance sees only the range from start to end. The constructors all lead to
 * makeFieldDecls, which names each component after the base name and gives it an initial value
 * from the matching component of a value. addTo puts that range into a generated class. select,
 * selectThis and selectStatic wrap the declaration as an assignable expression that reads it
 * through an object, the implicit this, or a type.
 */
package com.melnodor.sb.expr;

import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.Op.NOT;

import java.lang.reflect.Modifier;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * This class binds the names of a tuple field to a set of CG.FieldDecl
 */
public class CFieldDecl extends TypedExpr implements LocatedItem {
    /**
     * Prefix joined with the field name in addWithTypeInfo to name a private static final String
     * field that holds the text of the field's type.
     */
    private static final String TYPE_INFO_DECL = "TYPE_INFO_"; //$NON-NLS-1$

    /**
     * This array can be shared with sub-views made by createSubDecl, and only the indices from
     * start (inclusive) to end (exclusive) belong to this instance.
     */
    private final FieldDecl[] decls;
    /**
     * For example, start 2 and end 5 give a three-component view in which getFieldDecl(0) returns
     * decls[2].
     */
    private final int start, end;
    /**
     * May be null, and then makeFieldDecls gives every generated declaration a null name.
     */
    private final String name;
    private final Location loc;

    public CFieldDecl(Field field, int modifiers) {
        this(Location.NOWHERE, field, modifiers);
    }

    public CFieldDecl(Field field, String name, int modifiers) {
        this(Location.NOWHERE, field, name, modifiers);
    }

    public CFieldDecl(Field field, int modifiers, CValue value) {
        this(Location.NOWHERE, field, modifiers, value);
    }

    public CFieldDecl(Field field, String name, int modifiers, CValue value) {
        this(Location.NOWHERE, field, name, modifiers, value);
    }

    public CFieldDecl(CType type, String name, int modifiers, CValue value) {
        this(Location.NOWHERE, type, name, modifiers, value);
    }

    public CFieldDecl(CType type, String name, int modifiers) {
        this(Location.NOWHERE, type, name, modifiers);
    }

    public CFieldDecl(CType type, int modifiers, CValue value) {
        this(Location.NOWHERE, type, modifiers, value);
    }

    public CFieldDecl(CType type, int modifiers) {
        this(Location.NOWHERE, type, modifiers);
    }

    public CFieldDecl(Location loc, Field field, int modifiers) {
        this(loc, field, null, modifiers, null);
    }

    public CFieldDecl(Location loc, Field field, String name, int modifiers) {
        this(loc, field, name, modifiers, null);
    }

    public CFieldDecl(Location loc, Field field, int modifiers, CValue value) {
        this(loc, field, null, modifiers, value);
    }

    /**
     * A schema Field is first turned into a CType, and from there it is built the same way as in
     * the type-based constructors.
     */
    public CFieldDecl(Location loc, Field field, String name, int modifiers, CValue value) {
        this(loc, CUtil.toCType(field), name, modifiers, value);
    }

    public CFieldDecl(Location loc, CType type, String name, int modifiers, CValue value) {
        this(loc, type, name, makeFieldDecls(type, name, modifiers, value));
    }

    /**
     * A null value is still created here, but passing false for withInitializer means it is
     * ignored and the declarations carry no initializer.
     */
    public static CFieldDecl makeWithoutInitializer(Location loc, CType type, String name, int modifiers) {
        return new CFieldDecl(loc, type, name, makeFieldDecls(type, name, modifiers, type.createNullValue(), false));
    }

    public CFieldDecl(Location loc, CType type, String name, int modifiers) {
        this(loc, type, name, modifiers, null);
    }

    public CFieldDecl(Location loc, CType type, int modifiers, CValue value) {
        this(loc, type, null, modifiers, value);
    }

    public CFieldDecl(Location loc, CType type, int modifiers) {
        this(loc, type, modifiers, null);
    }

    private static FieldDecl[] makeFieldDecls(CType type, String name, int modifiers, CValue value) {
        return makeFieldDecls(type, name, modifiers, value, true);
    }

    /**
     * Builds one declaration per type class. Each name is the base name followed by
     * getClassName(i), so a name "x" with suffixes A and B gives xA and xB. When withInitializer
     * is set, component i is initialized from value.componentRef(i).
     */
    private static FieldDecl[] makeFieldDecls(CType type, String name,
            int modifiers, CValue value, boolean withInitializer) {
        int typeClassCount = type.getClassCount();
        FieldDecl[] decls = new FieldDecl[typeClassCount];
        // A missing value falls back to the type's null value, so every component still gets an
        // initializer.
        if (value == null)
            value = type.createNullValue();
        for (int i = 0; i < typeClassCount; i++) {
            String dname = (name != null) ? name + type.getClassName(i) : null;
            if (withInitializer)
                decls[i] = new FieldDecl(type.getClass(i), dname, modifiers, value.componentRef(i));
            else
                decls[i] = new FieldDecl(type.getClass(i), dname, modifiers);
        }
        return decls;
    }

    /**
     * Covers the whole array as this instance's range.
     */
    public CFieldDecl(Location loc, CType type, String name, FieldDecl[] decls) {
        this(loc, type, decls, 0, decls.length, name);
    }

    /**
     * Keeps the given array by reference and does not check start and end against its length;
     * callers that build sub-views depend on this.
     */
    public CFieldDecl(Location loc, CType type, FieldDecl[] decls, int start, int end, String name) {
        super(type);
        this.loc = loc;
        this.decls = decls;
        this.start = start;
        this.end = end;
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return LocatedString.wrap(name, loc);
    }

    /**
     * The index is relative to start. It is not checked against end, only against the underlying
     * array's bounds.
     */
    public FieldDecl getFieldDecl(int i) {
        return decls[i + start];
    }

    /**
     * Returns a fresh array that holds only this range, so writing to it does not change the
     * shared array. Index 0 of the result corresponds to start.
     */
    public FieldDecl[] getFieldDecls() {
        FieldDecl[] res = new FieldDecl[end - start];
        System.arraycopy(decls, start, res, 0, res.length);
        return res;
    }

    /** @deprecated Use {@link #addTo(CG.ClassDecl)}. */
	@Deprecated
    public CFieldDecl add(ClassDecl clazz) {
        for (int i = start; i < end; i++)
            clazz.add(decls[i]);
        return this;
    }

    /**
     * Adds only the declarations in this instance's range and returns this so calls can be
     * chained.
     */
    public CFieldDecl addTo(ClassDecl clazz) {
        for (int i = start; i < end; i++)
            clazz.add(decls[i]);
        return this;
    }

    /**
     * Adds the field components, then a companion field named with the TYPE_INFO_ prefix plus the
     * field name, whose value is the string form of this declaration's type.
     */
    public CFieldDecl addWithTypeInfo(ClassDecl clazz) {
        CFieldDecl fd = add(clazz);
        assert name != null : "Name must be non-null to add with type info";
        FieldDecl typeDecl = new FieldDecl(String.class, TYPE_INFO_DECL + name,
                Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL, literal(this.getType().toString()));
        clazz.add(typeDecl);
        return fd;
    }

    @SkipForCodeGenComments
    public static class CSelectedField extends CLValue {
        private final CG.Expr obj;
        private CFieldDecl fieldDecl;
        /**
         * True only for instances built by selectThis; it makes componentRef emit a field
         * reference with no target object.
         */
        private boolean defaultObj;

        /** Constructor for ordinary decls. */
        protected CSelectedField(CFieldDecl fieldDecl, CG.Expr obj) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            assert obj != null;
            defaultObj = false;
            this.obj = obj;
            this.fieldDecl = fieldDecl;
        }

        /** Return true if this expression type is able to report all of its external
         * (and presumably StreamBase) expressions */
        @Override
        public boolean collectExternalExpressionsImplemented() {
            return true;
        }

        /** Return the Java expressions that directly access streambase data fields,
         * or null if none or this expression type is not enabled for it */
        @Override
        public Expr[] collectExternalExpressions(Expr targetObject) {
            // Uses identity, not equality, so declarations come back only when the caller passes
            // the same Expr instance this selection was built with.
            if (targetObject == obj)
                return fieldDecl.getFieldDecls();
            else
                return null;
        }

        public String getFieldName() {
            return fieldDecl.name;
        }

        /** Constructor for this decls.  Uses CG.This as the obj, and indicates
         * that the this decl doesn't actually change in the generated code,
         * since it's on the .this. For instance, this lets the simplifier do
         * the right thing in assignments. */
        private CSelectedField(CFieldDecl fieldDecl) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            defaultObj = true;
            obj = new CG.This();
            this.fieldDecl = fieldDecl;
        }

        @Override
        protected String getStringRepImpl() {
            return getName() + "(" + getType() + ")";
        }

        @Override
        public Expr componentRef(int i) {
            FieldDecl cgFieldDecl = fieldDecl.getFieldDecl(i);
            String name = cgFieldDecl.getNameIfDefined();
            if (defaultObj)
                return new FieldRef((Expr)null, name);
            else
                return new FieldRef(obj, name);
        }

        @Override
        public Stmt assignImpl(int i, Expr expr) {
            return fieldDecl.getFieldDecl(i).assign(obj, expr);
        }

        @Override
        public CLValue createSubDecl(StmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
            if (includeAssert)
                assertNotNull(block, refOffset);
            return new CFieldDecl(getLocation(), parentType, fieldDecl.getFieldDecls(), refOffset, refOffset + parentType.getClassCount(), Loc.unwrap(fieldDecl.getName())).select(obj);
        }

        /**
         * Compares by identity of the CFieldDecl instances, not by exprEquals.
         */
        public boolean sameField(CSelectedField other) {
            return fieldDecl == other.fieldDecl;
        }

        public Expr getTargetObject() {
            return obj;
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if (o instanceof CSelectedField) {
                CSelectedField csf = (CSelectedField) o;
                return Objects.equal(obj, csf.obj) &&
                    fieldDecl.exprEquals(csf.fieldDecl) &&
                    defaultObj == csf.defaultObj;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(obj, fieldDecl, defaultObj);
        }

        @Override
        public void assertNotNull(StmtContainer block, int componentRefOffset) {
            if (block != null)
                block.add(new CG.Assert(NOT(nullExpr()), DEFAULT_MSG));
        }
    }

    @SkipForCodeGenComments
    public class CStaticallySelectedField extends CLValue {
        private final CG.Type typ;
        private CFieldDecl fieldDecl;

        private CStaticallySelectedField(CFieldDecl fieldDecl, CG.Type typ) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            assert typ != null;
            this.typ = typ;
            this.fieldDecl = fieldDecl;
        }

        @Override
        protected String getStringRepImpl() {
            return "<internally-generated expression; insufficient information present to stringify>";
        }

        @Override
        public Expr componentRef(int i) {
            FieldDecl cgFieldDecl = fieldDecl.getFieldDecl(i);
            String name = cgFieldDecl.getNameIfDefined();
            return new FieldRef(typ, name);
        }

        @Override
        public Stmt assignImpl(int i, Expr expr) {
            return fieldDecl.getFieldDecl(i).assign(typ, expr);
        }

        @Override
        public CLValue createSubDecl(StmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
            if (includeAssert)
                assertNotNull(block, refOffset);
            return new CFieldDecl(CFieldDecl.this.loc, parentType, fieldDecl.getFieldDecls(), refOffset, refOffset + parentType.getClassCount(), Loc.unwrap(fieldDecl.getName())).selectStatic(typ);
        }

        @Override
        public void assertNotNull(StmtContainer block, int componentRefOffset) {
            if (block != null)
                block.add(new CG.Assert(NOT(nullExpr()), DEFAULT_MSG));
        }
    }

    /**
     * obj must not be null; the constructor asserts this.
     */
    public CSelectedField select(CG.Expr obj) {
        return new CSelectedField(this, obj);
    }

    public CStaticallySelectedField selectStatic(CG.Type fromType) {
        return new CStaticallySelectedField(this, fromType);
    }

    public CSelectedField selectThis() {
        return new CSelectedField(this);
    }

    @Override
    public Location getLocation() {
        return loc;
    }

    @Override
    public String toString() {
        return "CFieldDecl: " + getType().toStringExternal() + " " + name; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected boolean exprEquals(TypedExpr o) {
        if (o instanceof CFieldDecl) {
            CFieldDecl that = (CFieldDecl) o;
            if (!super.exprEquals(o)) {
                return false;
            } else if (end - start != that.end - that.start) {
                return false;
            }
            for (int i = 0; i < end - start; i++) {
                if (!decls[start + i].equals(that.decls[that.start + i]))
                    return false;
            }
            return true;
        }
        return false;
    }
}
