/*
 * Names a group of generated field declarations that together hold one value of a CType, one
 * declaration per class component of the type, covering the slice [start, end) of an array. The
 * convenience constructors all end in makeFieldDecls, which builds the declarations from type,
 * name, modifiers and an optional initial value. select, selectThis and selectStatic wrap the
 * declaration in lvalues that read and assign the fields on a given object, on the implicit
 * receiver, or statically on a type. createSubDecl on those lvalues carves a narrower CFieldDecl
 * out of the same declarations, and addTo places the fields into a generated class.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A declaration for a field.  This ascribes a name to a {@link com.melnodor.sb.codegen.CG.FieldDecl} or
 * multiple {@link com.melnodor.sb.codegen.CG.FieldDecl}s.
 */
public class CFieldDecl extends TypedExpr implements LocatedItem {

    /**
     * The prefix for the static String type information field.
     */
    private static final String TYPE_INFO_DECL = "TYPE_INFO_";

    /**
     * Stored as passed without copying; only indices start through end - 1 belong to this
     * declaration.
     */
    private final CG.FieldDecl[] decls;

    private final int start;

    private final int end;

    /**
     * May be null, in which case the generated fields are unnamed.
     */
    private final String name;

    private final Location loc;

    /**
     * Constructors without a Location use Location.NOWHERE.
     */
    public CFieldDecl(Schema.Field f, int modifiers) {
        this(Location.NOWHERE, f, modifiers);
    }

    public CFieldDecl(Schema.Field f, String name, int modifiers) {
        this(Location.NOWHERE, f, name, modifiers);
    }

    public CFieldDecl(Schema.Field f, int modifiers, CValue initVal) {
        this(Location.NOWHERE, f, modifiers, initVal);
    }

    public CFieldDecl(Schema.Field f, String name, int modifiers, CValue initVal) {
        this(Location.NOWHERE, f, name, modifiers, initVal);
    }

    public CFieldDecl(CType type, String name, int modifiers, CValue initVal) {
        this(Location.NOWHERE, type, name, modifiers, initVal);
    }

    public CFieldDecl(CType type, String name, int modifiers) {
        this(Location.NOWHERE, type, name, modifiers);
    }

    public CFieldDecl(CType type, int modifiers, CValue initVal) {
        this(Location.NOWHERE, type, modifiers, initVal);
    }

    public CFieldDecl(CType type, int modifiers) {
        this(Location.NOWHERE, type, modifiers);
    }

    public CFieldDecl(Location loc, Schema.Field f, int modifiers) {
        // A null name gives unnamed fields, and a null initial value falls back to the type's null
        // value inside makeFieldDecls.
        this(loc, f, null, modifiers, null);
    }

    public CFieldDecl(Location loc, Schema.Field f, String name, int modifiers) {
        this(loc, f, name, modifiers, null);
    }

    public CFieldDecl(Location loc, Schema.Field f, int modifiers, CValue initVal) {
        this(loc, f, null, modifiers, initVal);
    }

    public CFieldDecl(Location loc, Schema.Field field, String name, int modifiers, CValue initVal) {
        // Converts the schema field to its CType, then continues as a typed declaration.
        this(loc, CUtil.toCType(field), name, modifiers, initVal);
    }

    public CFieldDecl(Location loc, CType type, String name, int modifiers, CValue initVal) {
        this(loc, type, name, makeFieldDecls(type, name, modifiers, initVal));
    }

    /**
     * @return a field declaration with no initialization.
     */
    public static CFieldDecl makeWithoutInitializer(Location loc,
                                                    CType type, String name, int modifiers) {
        // The null value is passed along, but because withInitializer is false no initializer is
        // attached to the fields.
        CValue initVal = type.createNullValue();
        return new CFieldDecl(loc, type, name,
                              makeFieldDecls(type, name, modifiers, initVal, false));
    }

    public CFieldDecl(Location loc, CType type, String name, int modifiers) {
        this(loc, type, name, modifiers, null);
    }

    public CFieldDecl(Location loc, CType type, int modifiers, CValue initVal) {
        this(loc, type, null, modifiers, initVal);
    }

    public CFieldDecl(Location loc, CType type, int modifiers) {
        this(loc, type, modifiers, null);
    }

    private static CG.FieldDecl[] makeFieldDecls(CType type, String name,
                                              int modifiers, CValue initVal) {
        return makeFieldDecls(type, name, modifiers, initVal, true);
    }

    private static CG.FieldDecl[] makeFieldDecls(CType type, String name,
            int modifiers, CValue value,
            boolean withInitializer) {
        // There is one declaration per class component of the type; names join the given name with
        // each component's class name, so name "x" over components named A and B gives fields "xA"
        // and "xB".
        int count = type.getClassCount();
        CG.FieldDecl[] fields = new CG.FieldDecl[count];

        if (value == null) {
            // A missing value falls back to the type's null value, whose component i initializes
            // field i.
            value = type.createNullValue();
        }
        for (int i = 0; i < count; i++) {
            String fieldName;
            if (name != null) {
                fieldName = name + type.getClassName(i);
            } else {
                fieldName = null;
            }
            if (withInitializer) {
                fields[i] = new CG.FieldDecl(type.getClass(i), fieldName, modifiers,
                                          value.componentRef(i));
            } else {
                fields[i] = new CG.FieldDecl(type.getClass(i), fieldName, modifiers);
            }
        }

        return fields;
    }

    public CFieldDecl(Location loc, CType type, String name,
                      CG.FieldDecl[] decls) {
        // Covers the whole array.
        this(loc, type, decls, 0, decls.length, name);
    }

    public CFieldDecl(Location loc, CType type,
                      CG.FieldDecl[] decls, int start, int end, String name) {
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

    public CG.FieldDecl getFieldDecl(int i) {
        // i counts from the start of the slice, so with start 2, getFieldDecl(1) returns decls[3].
        return decls[i + start];
    }

    public CG.FieldDecl[] getFieldDecls() {
        // Copies out just the slice, giving end - start entries indexed from 0.
        CG.FieldDecl[] res = new CG.FieldDecl[end - start];
        System.arraycopy(decls, start, res, 0, res.length);
        return res;
    }

    @Deprecated
    public CFieldDecl add(CG.ClassDecl to) {
        for (int i = start; i < end; i++) {
            to.add(decls[i]);
        }
        return this;
    }

    public CFieldDecl addTo(CG.ClassDecl to) {
        for (int i = start; i < end; i++) {
            to.add(decls[i]);
        }
        return this;
    }

    /**
     * Add the fields to the {@link com.melnodor.sb.codegen.CG.ClassDecl}, and add an additional
     * static String field containing the declared type.
     * @param to the target class decl
     * @return this, for chaining
     */
    public CFieldDecl addWithTypeInfo(CG.ClassDecl to) {
        add(to);
        // Without a name, the type-info field would be called TYPE_INFO_null; assertions rule that
        // out.
        assert name != null : "Name must be non-null to add with type info";
        // Adds a String field named TYPE_INFO_ followed by the name, for example TYPE_INFO_price,
        // initialized with the type's string form.
        CG.FieldDecl typeDecl = new CG.FieldDecl(
            String.class,
            TYPE_INFO_DECL + name,
            26,
            CG.literal(getType().toString()));
        to.add(typeDecl);
        return this;
    }


     /**
      * Lvalue over the fields as static members of typ; as an inner class, its createSubDecl
      * reuses the enclosing declaration's location.
      */
     @SkipForCodeGenComments
    public class CStaticallySelectedField extends CLValue {
        private final CG.Type typ;
        private CFieldDecl fieldDecl;

        private CStaticallySelectedField(CFieldDecl f, CG.Type typ) {
            super(f.getLocation(), f.getType());
            assert typ != null;
            this.typ = typ;
            this.fieldDecl = f;
        }

        @Override
        protected String getStringRepImpl()
        {
            return "<internally-generated expression; insufficient information present to stringify>";
        }

        @Override
        public CG.Expr componentRef(int i) {
            // Refers to field i of the slice by its name, qualified by the type instead of an
            // object.
            CG.FieldDecl fd = fieldDecl.getFieldDecl(i);
            String name = fd.getNameIfDefined();
            return new CG.FieldRef(typ, name);
        }

        @Override
        public CG.Stmt assignImpl(int i, CG.Expr value) {
            CG.FieldDecl decl = fieldDecl.getFieldDecl(i);
            return decl.assign(typ, value);
        }

        @Override
        public CLValue createSubDecl(CG.StmtContainer block, CType type, int offset, boolean checkNullable) {
            // The null assertion is emitted only when checkNullable is set.
            if (checkNullable) {
                assertNotNull(block, offset);
            }
            CG.FieldDecl[] fields = fieldDecl.getFieldDecls();
            // The offset indexes the copied slice, so with offset 1 and a sub-type of two
            // components, the new declaration covers entries 1 and 2 of this field's declarations.
            return new CFieldDecl(CFieldDecl.this.loc, type, fields, offset, offset + type.getClassCount(),
                                  Loc.unwrap(fieldDecl.getName()))
                    .selectStatic(typ);
        }

        @Override
        public void assertNotNull(CG.StmtContainer block, int i) {

            // The index argument is not used: one assertion on nullExpr() is added, and nothing is
            // emitted when block is null.
            if ( block != null ) {
                block.add(new CG.Assert(CG.Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }
    }

    /**
     * Lvalue over the fields as members of an explicit object, or of the implicit receiver when
     * built by selectThis.
     */
    @SkipForCodeGenComments
    public static class CSelectedField extends CLValue {
        private final CG.Expr obj;
        private CFieldDecl fieldDecl;
        private boolean defaultObj;

        protected CSelectedField(CFieldDecl fieldDecl, CG.Expr obj) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            assert obj != null;
            this.defaultObj = false;
            this.obj = obj;
            this.fieldDecl = fieldDecl;
        }

	@Override
        public boolean collectExternalExpressionsImplemented() {
            return true;
        }

        @Override
        public CG.Expr[] collectExternalExpressions(CG.Expr targetedObj) {
            // Compares by identity, returning this declaration's field decls only for the exact
            // object instance it was selected on, and null otherwise.
            if (targetedObj == obj) {
                return fieldDecl.getFieldDecls();
            } else {
                return null;
            }
        }

	public String getFieldName() {
	    // Raw name, which may be null.
	    return fieldDecl.name;
	}


        private CSelectedField(CFieldDecl fieldDecl) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            this.defaultObj = true;
            // Stored as the target, but componentRef emits unqualified field references while
            // defaultObj is set.
            this.obj = new CG.This();
            this.fieldDecl = fieldDecl;
        }

        @Override
        protected String getStringRepImpl() {
            return getName() + "(" + getType() + ")";
        }

        @Override
        public CG.Expr componentRef(int i) {
            CG.FieldDecl fd = fieldDecl.getFieldDecl(i);
            String name = fd.getNameIfDefined();
            // defaultObj selects the unqualified form FieldRef(null, name) instead of qualifying
            // by obj.
            return defaultObj
                    ? new CG.FieldRef((CG.Expr) null, name)
                    : new CG.FieldRef(obj, name);
        }

        @Override
        public CG.Stmt assignImpl(int i, CG.Expr value) {
            CG.FieldDecl decl = fieldDecl.getFieldDecl(i);
            return decl.assign(obj, value);
        }

        @Override
        public CLValue createSubDecl(CG.StmtContainer block, CType type, int offset, boolean checkNullable) {
            if ( checkNullable ) {
                assertNotNull(block, offset);
            }
            CG.FieldDecl[] fields = fieldDecl.getFieldDecls();
            // Slices the same way as the static variant, then selects the new declaration on the
            // same object.
            return new CFieldDecl(getLocation(), type, fields, offset, offset + type.getClassCount(),
                                  Loc.unwrap(fieldDecl.getName())).select(obj);
        }

        public boolean sameField(CSelectedField other) {
            // Compares declarations by identity, not structurally as exprEquals does.
            return fieldDecl == other.fieldDecl;
        }

        public CG.Expr getTargetObject() {
            return obj;
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if (! (o instanceof CSelectedField)) {
                return false;
            }
            CSelectedField csf = (CSelectedField) o;
            // Equal when the targets are equal, the declarations are structurally equal, and both
            // use the same receiver form.
            return Objects.equal(this.obj, csf.obj)
                && this.fieldDecl.exprEquals(csf.fieldDecl)
                && this.defaultObj == csf.defaultObj;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(obj, fieldDecl, defaultObj);
        }

        @Override
        public void assertNotNull(CG.StmtContainer block, int i) {

            if ( block != null ) {
                block.add(new CG.Assert(CG.Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }
    }

    public CSelectedField select(CG.Expr obj) {
        return new CSelectedField(this, obj);
    }

    public CStaticallySelectedField selectStatic(CG.Type type) {
        return new CStaticallySelectedField(this, type);
    }

    /**
     * Builds the implicit-receiver form, whose field references carry no object.
     */
    public CSelectedField selectThis() {
        return new CSelectedField(this);
    }

    @Override
    public Location getLocation() {
        return loc;
    }

    @Override
    public String toString() {
        // Uses the type's external string form.
        return "CFieldDecl: " + getType().toStringExternal()
            + " " + name;
    }

    @Override
    protected boolean exprEquals(TypedExpr o) {
        if (!(o instanceof CFieldDecl)) {
            return false;
        }

        CFieldDecl that = (CFieldDecl) o;

        if (!super.exprEquals(o)) {
            return false;
        }

        // Slices of different length differ; otherwise declarations are compared pairwise from
        // each start, and the name and location play no part.
        if (end - start != that.end - that.start) {
            return false;
        }

        for (int i = 0; i < end - start; i++) {
            if(!decls[start + i].equals(that.decls[that.start + i])) {
                return false;
            }
        }

        return true;
    }
}
