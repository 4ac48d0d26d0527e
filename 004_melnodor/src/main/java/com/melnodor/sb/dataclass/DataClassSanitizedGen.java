/*
 * Emits Java statements and expressions that work on one generated data class, described by a
 * SanitizedDataClassGen builder. Field access goes through selected-field lvalues on the builder's
 * managed fields. Copying, population and serialization become calls to named methods on the
 * instance. Bulk setters write each simple managed field and then call changed once. Equality and
 * hashing defer entirely to the builder.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Cast;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CFieldDecl.CSelectedField;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

public class DataClassSanitizedGen {

    /**
     * Selected field that also records its position and owning generator, so callers can map it
     * back to this data class.
     */
    public class DataClassSantizedSelectedField extends CSelectedField {
    
        private final int index;
    
        public DataClassSantizedSelectedField(Expr instance, int i) {
            // The managed-field array is indexed here, so an out-of-range i throws
            // ArrayIndexOutOfBoundsException.
            super( builder.getManagedFields()[i], instance);
            index = i;
        }
    
        public int getIndex() {
            return index;
        }
    
        public DataClassSanitizedGen getDataClass() {
            return DataClassSanitizedGen.this;
        }
    }

    private final SanitizedDataClassGen builder;

    public DataClassSanitizedGen( SanitizedDataClassGen builder) {
        this.builder = builder;
    }
    public Type getNonManagedCounterPart() {
        return builder.getNonManagedCounterPart();
    }

    public void assignValue(GenerationContext block, int i, Expr instance, CValue value) {
        builder.getManagedFields()[i].select(instance).assignFrom(block, value);
    }

    public void callAssign(GenerationContext genCtxt, Expr instance, Expr other) {
        genCtxt.add(instance.call("assignThis", other));
    }

    
    public Expr callPopulateFromBytes(Expr dataClass, Expr... args) {
        return dataClass.call("populateFromBytes", args);
    }
    
    public Expr callPopulateFromTuple(Expr dataClass, Expr... args) {
        return dataClass.call("populateFromTuple", args);
    }
    
    public Expr callSerializeToBytes(Expr dataClass, Expr... args) {
        return dataClass.call("serializeToBytes", args);
    }
    
    public Expr callSerializeToTuple(Expr dataClass, Expr... args) {
        return dataClass.call("serializeToTuple", args);
    }

    /**
     * This overload allows simplification by default.
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        callSetFields( genCtxt, instance, newValueExprs, true);
    }

    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs, boolean allowSimplifyExpressions) {
        callSetFields( genCtxt, instance, newValueExprs, builder.getTypes(), allowSimplifyExpressions);
    }

    /**
     * The number of target types must match the builder's types and the number of expressions. All
     * new values are computed before any field is written. The fields are then assigned in order
     * and changed is called once, after the last assignment.
     */
    void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs, CType[] wrappedTypes, boolean allowSimplifyExpressions) {
        assert(wrappedTypes.length == builder.getTypes().length) : Msg.format("Expected {0}, got {1}", Util.toString(wrappedTypes), Util.toString(builder.getTypes()));
        assert(wrappedTypes.length == newValueExprs.size()) : Msg.format("Expected {0}, got {1}", Util.toString(wrappedTypes), Util.toString(CUtil.toCTypes( newValueExprs)));
        Expr[] newDecls = newValueExprs.coerceTo( wrappedTypes).calculate(genCtxt, allowSimplifyExpressions);
        FieldDecl[] simpleManagedFields = builder.getSimpleManagedFields();
        assert(simpleManagedFields.length == newDecls.length);
        for (int i = 0; i < simpleManagedFields.length; i++) {
            genCtxt.add(simpleManagedFields[i].ref(instance).assign(newDecls[i]));
        }
        genCtxt.add(instance.call("changed"));
    }

    void callSetRequiredFieldsOnly(GenerationContext genCtxt, Expr instance, CExprList newValueExprs, CType[] wrappedTypes) {
        // Entries that come back null are skipped, which leaves those fields unchanged. changed is
        // still called even if every entry was skipped.
        Expr[] newDecls = newValueExprs.coerceTo( wrappedTypes).calculateIgnoreNulls(genCtxt, false);
        FieldDecl[] simpleManagedFields = builder.getSimpleManagedFields();
        assert(simpleManagedFields.length == newDecls.length);
        for (int i = 0; i < simpleManagedFields.length; i++) {
            if (newDecls[i] != null) {
                genCtxt.add(simpleManagedFields[i].assign(instance, newDecls[i]));
            }
        }
        genCtxt.add(instance.call("changed"));
    }

    public VarDecl cast(StmtContainer block, Expr value) {
        return cast(block, null, value);
    }

    /**
     * Declares a local of this class type, initialised with an explicit cast of value, and adds it
     * to block.
     */
    public VarDecl cast(StmtContainer block, String name, Expr value) {
        return new VarDecl(getType(), name, new Cast(getType(), value)).addTo(block);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DataClassSanitizedGen) {
            return builder.equals(((DataClassSanitizedGen) other).builder);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return builder.hashCode();
    }

    public FieldDecl FieldDecl(String name, int modifier, Expr value) {
        return new FieldDecl(getType(), name, modifier, value);
    }

    public TopClassDecl getClassDecl() {
        return builder.getClassDecl();
    }

    public Type getType() {
        return builder.getType();
    }

    public CType[] getTypes() {
        return builder.getTypes();
    }

    public CLValue getValue(Expr instance, int i) {
        assert(builder.getManagedFields()[i] != null ) : ( builder.getManagedFields() + ":" + i);
        // No range check is made against len or the field count beyond what the array access does.
        return new DataClassSantizedSelectedField(instance, i);
    }

    public int getValueCount() {
        return builder.getManagedFields().length;
    }

    public CLValue[] getValues(Expr instance, int off, int len) {
        // Returns len lvalues starting at position off. With off=1 and len=2, fields 1 and 2 are
        // returned.
        CLValue[] ret = new CLValue[len];
        for (int i = 0; i < len; i++) {
            ret[i] = getValue(instance, off + i);
        }
        return ret;
    }

    public New New() {
        // Managed instances are built with two constructor arguments, taken from unqualified
        // getPathString() and getPartitionString() calls, which resolve in the generated code's
        // enclosing class. Unmanaged instances use the no-argument constructor.
        if (builder.isManaged()) {
            return new New(getType(), 
     	                new MethodCall("getPathString"),
    	                new MethodCall("getPartitionString"));
        }

        return new New( getType());
    }

    public VarDecl varDecl(String name, Expr value) {
        return new VarDecl(getType(), name, value);
    }

}
