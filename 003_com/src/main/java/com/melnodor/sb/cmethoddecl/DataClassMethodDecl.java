/*
 * Generates a method declaration whose CValue inputs arrive together as one final parameter named
 * "dc", declared as DataClassBase, followed by one parameter per simple type. setupMethodDecl
 * builds the data class from the CTypes, creates the parameter declarations and the MethodDecl,
 * and opens a GenerationContext on the method body. Inside the body, the CValues are read from a
 * "dcCast" local that is inserted at the top of the method the first time it is needed. Callers
 * receive a CMethodCallSite. When enabled, a pass-through site forwards an existing instance of a
 * matching data class. Otherwise an assign-all site copies the values into a private final field
 * of the calling class and passes that field.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Comment;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassCache.DataClassMethodArguments;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen.DataClassSantizedSelectedField;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

/**
 * A {@link CMethodDecl} whose CValue arguments are passed as a single data class instance ("dc"), followed by the
 * simple typed arguments. Inside the method body the data class argument is cast to the concrete data class type.
 */
@SkipForCodeGenComments
public class DataClassMethodDecl extends AbstractMethodDecl {
    /**
     * Data class built from the CTypes; its type is what dc is cast to inside the body, and its
     * values become the CArgs.
     */
    private DataClassGen dataClassGen;
    private MethodDecl method;
    private VarDecl[] simpleDecls;
    private VarDecl dcArgDecl;
    /**
     * Created lazily by getCastedDecl and left null for abstract methods.
     */
    private VarDecl dcCastDecl;
    /**
     * Current body context; pushBlock replaces it with the pushed child, so later statements go
     * into the nested block.
     */
    private GenerationContext block;
    private int modifiers;
    /**
     * Cached result of getCArgs, built once as expressions over dcCast.
     */
    private CLValue[] cargs;

    /**
     * Body-side view of the arguments: the simple expressions are the parameter declarations, and
     * the CValues and the data class instance come from dcCast.
     */
    private class MethodArguments implements DataClassMethodArguments {
        /**
         * Created on the first stash or unstash. It belongs to this instance, so stashArguments
         * and unstashArguments only share a field when they are called on the same
         * MethodArguments.
         */
        private FieldDecl field;

        @Override
        public Expr[] getSimpleExprs() {
            return simpleDecls;
        }

        @Override
        public CValue[] getCValues() {
            return DataClassMethodDecl.this.getCArgs();
        }

        @Override
        public Expr getDataClassInstance(GenerationContext genCtxt) {
            // genCtxt is unused; this returns dcCast, creating it on first use, and returns null
            // when the method is abstract.
            return getCastedDecl();
        }

        @Override
        public boolean sameDataClass(DataClassGen other) {
            return dataClassGen.sameTypes(other);
        }

        @Override
        public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
            // Only the data class instance is stored, so simple arguments would be lost; stashing
            // is allowed only when simple types are ignored or there are none.
            if (!ignoreSimpleTypes && simpleDecls != null && simpleDecls.length != 0) {
                throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
            } else {
                lazyInitStashField();
                clazz.add(this.field);
                // The field is added to clazz, and its value on obj is assigned from dcCast in
                // block.
                block.add(this.field.assign(obj, getDataClassInstance(block)));
            }
        }

        private void lazyInitStashField() {
            if (this.field == null) {
                this.field = new FieldDecl(dataClassGen.getType(), null, 0);
            }

        }

        @Override
        public CMethodArguments unstashArguments(Expr obj, StmtContainer block) {
            if (!ignoreSimpleTypes && simpleDecls != null && simpleDecls.length != 0) {
                throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
            } else {
                this.lazyInitStashField();
                // Declares a local in block with dcCast's type and name and fills it from the
                // stashed field on obj; the returned MethodArguments has its own, still null,
                // field.
                VarDecl myDcCastDecl = new VarDecl(dcCastDecl.getType(), dcCastDecl.getNameIfDefined());
                block.add(myDcCastDecl);
                block.add(myDcCastDecl.assign(this.field.ref(obj)));
                return new MethodArguments();
            }
        }

        @Override
        public DataClassGen getDataClassGen() {
            return dataClassGen;
        }

        @Override
        public VarDecl newDataClassInstance(GenerationContext genCtxt) {
            return dataClassGen.newVarDecl(null).addTo(genCtxt);
        }

        @Override
        public boolean ignoreSimpleFields() {
            return ignoreSimpleTypes;
        }
    }

    /**
     * Forwards an existing data class expression as the dc argument, without copying any values.
     */
    private class PassThroughCallSite implements CMethodCallSite {
        private Expr[] simpleExprs;
        private final Expr dataClassArg;
        private final Type returnType;

        public PassThroughCallSite(Expr[] simpleExprs, Expr dataClassArg, Type returnType) {
            this.simpleExprs = simpleExprs;
            this.dataClassArg = dataClassArg;
            this.returnType = returnType;
        }

        @Override
        public MethodCall call(GenerationContext ctxt, Expr obj) {
            // The data class expression comes first, then the simple expressions, matching the
            // parameter order dc, simple1, and so on.
            return new MethodCall(obj, getName(), getReturnType(), Util.concat(this.dataClassArg, this.simpleExprs));
        }

        @Override
        public CMethodArguments getCallSiteArgument() {
            return new MethodArguments();
        }

        @Override
        public Type getReturnType() {
            return this.returnType;
        }
    }

    /**
     * Call site that assumes the calling arguments can't be passed directly, so their values are first assigned to a
     * data class field of the enclosing class which is then passed to the method.
     */
    private class AssignAllCallSite implements CMethodCallSite {
        private Expr[] simpleExprs;
        /**
         * Values accumulated by assignCValues; they are copied into callingArgDecl on the first
         * call.
         */
        private CValue[] cvals;
        private FieldDecl callingArgDecl;
        /**
         * Sum of getModificationCount over cvals; sharing is refused when a cached site's sum
         * differs.
         */
        private int cvalsModificationCount;
        private Type returnType;

        @Override
        public MethodCall call(GenerationContext ctxt, Expr obj) {

            AssignAllCallSite cachedCallSite = null;
            // When sharing is enabled, the last site recorded in ctxt under this data class's key
            // becomes the candidate to reuse.
            if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_SHARE_ASSIGNALL) {
                cachedCallSite = (AssignAllCallSite) ctxt.getProperty(dataClassGen.getKey());
            }
            // check to see if we can share the callingArgDecl from previous assigners in this contextt
            if (reuseCallingArgDecl(cachedCallSite)) {
                this.callingArgDecl = cachedCallSite.callingArgDecl;
                ctxt.add(new Comment("AssignAllCallSite optimization used - reusing previously defined callsite"));
            }

            // When nothing is shared and no field exists yet, this creates a private final field
            // named from the mangled method name plus "MethodArg". It adds the field to the
            // enclosing class, sets its fields from cvals through "this", and records this site in
            // ctxt. A second call on the same site reuses the field without assigning again.
            if (this.callingArgDecl == null) {
                this.callingArgDecl = dataClassGen.newFieldDecl(AppGenUtil.mangleUnique(getName()) + "MethodArg",
                        Modifier.PRIVATE);
                this.callingArgDecl.setFinal();
                ctxt.getEnclosingClass().add(this.callingArgDecl);
                dataClassGen.callSetFields(ctxt, this.callingArgDecl.ref(new This(ctxt.getEnclosingClass().type)),
                        new CExprList(this.cvals), false);
                ctxt.setProperty(dataClassGen.getKey(), this);
            }

            return new MethodCall(obj, getName(), getReturnType(),
                    Util.concat(this.callingArgDecl.ref(new This(ctxt.getEnclosingClass().type)), this.simpleExprs));
        }

        /**
         * Reuse requires an equal modification sum and the very same CValue objects, by reference
         * and in the same order. For example, cached [a,b] against this site's [a,b], both with
         * sum 3, gives true; [a,c] returns false at i=1.
         */
        private boolean reuseCallingArgDecl(AssignAllCallSite cachedCallSite) {
            if (cachedCallSite == null) {
                return false;
            } else if (this.cvalsModificationCount == cachedCallSite.cvalsModificationCount) {
                int thisSize = Util.size(this.cvals);
                int cachedSize = Util.size(cachedCallSite.cvals);
                if (thisSize == cachedSize) {
                    for (int i = 0; i < thisSize; i++) {
                        if (this.cvals[i] != cachedCallSite.cvals[i]) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        public void assignSimpleExprs(Expr... exprs) {
            // Appends rather than replaces, so repeated calls accumulate expressions after earlier
            // ones.
            this.simpleExprs = Util.concat(this.simpleExprs, exprs);
        }

        public void assignReturnType(Type returnType) {
            this.returnType = returnType;
        }

        public void assignCValues(CValue... args) {
            // Recomputes the sum over all accumulated values, not just the new ones; counts 2, 0
            // and 5 give 7.
            this.cvals = Util.concat(this.cvals, args);
            this.cvalsModificationCount = 0;

            for (CValue cval : this.cvals) {
                this.cvalsModificationCount += cval.getModificationCount();
            }
        }

        @Override
        public Type getReturnType() {
            return this.returnType;
        }

        @Override
        public CMethodArguments getCallSiteArgument() {
            return new MethodArguments();
        }
    }

    public DataClassMethodDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, ClassDecl enclosingClass) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass);
    }

    public DataClassMethodDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass, allowRefactoring,
                ignoreSimpleTypes);
    }

    public Type getType() {
        return dataClassGen.getType();
    }

    public DataClassGen getDataClassGen() {
        return this.dataClassGen;
    }

    @Override
    protected void setupMethodDecl(String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, boolean allowRefactoring) {
        this.dataClassGen = DataClassCache.createSharedDataClass(types);
        this.modifiers = modifiers;

        // One unnamed declaration per simple type, in the given order.
        this.simpleDecls = new VarDecl[simpleTypes.length];
        for (int i = 0; i < this.simpleDecls.length; ++i) {
            this.simpleDecls[i] = new VarDecl(simpleTypes[i]);
        }

        this.dcArgDecl = new VarDecl(DataClassBase.class, "dc");
        this.dcArgDecl.setFinal();

        // Parameters are dc first, then the simple declarations; every call site builds its
        // argument list in this order.
        this.method = new MethodDecl(name, modifiers, this.getReturnType(), allowRefactoring,
                Util.concat(this.dcArgDecl, this.simpleDecls));
        // The body context ties statements to this method and lets them reach the enclosing class,
        // where assign-all fields are added.
        this.block = new GenerationContext(this.getMethod(), this.getEnclosingClass());
    }

    @Override
    protected void setupMethodDecl(String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments) {
        // Same setup as above, minus the allowRefactoring flag passed to MethodDecl.
        this.dataClassGen = DataClassCache.createSharedDataClass(types);
        this.modifiers = modifiers;

        this.simpleDecls = new VarDecl[simpleTypes.length];
        for (int i = 0; i < this.simpleDecls.length; ++i) {
            this.simpleDecls[i] = new VarDecl(simpleTypes[i]);
        }

        this.dcArgDecl = new VarDecl(DataClassBase.class, "dc");
        this.dcArgDecl.setFinal();

        this.method = new MethodDecl(name, modifiers, this.getReturnType(),
                Util.concat(this.dcArgDecl, this.simpleDecls));
        this.block = new GenerationContext(this.getMethod(), this.getEnclosingClass());
    }

    private Expr getCastedDecl() {
        // Abstract methods have no body, so no cast is inserted and null is returned.
        if (this.dcCastDecl == null && !Modifier.isAbstract(this.modifiers)) {
            this.dcCastDecl = new VarDecl(dataClassGen.getType(), "dcCast", this.dcArgDecl.cast(dataClassGen.getType()));
            this.dcCastDecl.setFinal();
            // insertFirst places the cast ahead of any statements already generated, so they can
            // all refer to dcCast.
            this.method.insertFirst(this.dcCastDecl);
        }

        return this.dcCastDecl;
    }

    @Override
    public Expr[] getSimpleDecls() {
        return this.simpleDecls;
    }

    @Override
    public void pushBlock(StmtContainer newBlock) {
        this.block = this.block.push(newBlock);
    }

    @Override
    public GenerationContext getBody() {
        return this.block;
    }

    @Override
    public CValue[] getCArgs() {
        if (this.cargs == null) {
            // Calling getCastedDecl here inserts dcCast into the method as a side effect the first
            // time the CArgs are requested.
            this.cargs = dataClassGen.getValues(this.getCastedDecl());
        }
        return this.cargs;
    }

    @Override
    public CType[] getCTypes() {
        return dataClassGen.getTypes();
    }

    @Override
    public MethodDecl getMethod() {
        return this.method;
    }

    @Override
    public CMethodDecl subMethod(Class<?> returnType, String name, int modifiers, ClassDecl enclosingClass,
            Type... simpleTypes) {
        // The sub-method is declared over this method's CTypes, with the caller's own return type,
        // name and simple types.
        return MethodFactory.newDecl(returnType, name, modifiers, simpleTypes, getCTypes(), enclosingClass, false);
    }

    @Override
    public CMethodArguments getInputArgs() {
        return new MethodArguments();
    }

    @Override
    public CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] args, Expr... simpleArgs) {
        // When pass-through is enabled and args are exactly the fields of one instance of a
        // matching data class, that instance is passed directly.
        if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH) {
            Expr dcArg = recoverArgFromCValues(dataClassGen, args);
            if (dcArg != null) {
                return new PassThroughCallSite(simpleArgs, dcArg, Type.forClass(getReturnType()));
            }
        }

        // Fallback that copies the values into a field at call time; return type is taken from
        // getReturnType.
        AssignAllCallSite site = new AssignAllCallSite();
        site.assignCValues(args);
        site.assignSimpleExprs(simpleArgs);
        site.assignReturnType(Type.forClass(getReturnType()));
        return site;
    }

    @Override
    public CMethodCallSite createCallSite(GenerationContext genCtxt, CMethodArguments args, Expr... simpleArgs) {
        // Unless the arguments ignore simple fields, their simple expressions are placed before
        // the caller's extra simple arguments.
        simpleArgs = args.ignoreSimpleFields() ? simpleArgs : Util.concat(args.getSimpleExprs(), simpleArgs);
        if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH
                && args instanceof DataClassCache.DataClassMethodArguments) {
            DataClassCache.DataClassMethodArguments inputArgs = (DataClassCache.DataClassMethodArguments) args;
            // An argument set from a data class with the same types can hand over its instance
            // unchanged.
            if (inputArgs.sameDataClass(this.dataClassGen)) {
                return new PassThroughCallSite(simpleArgs, inputArgs.getDataClassInstance(genCtxt),
                        Type.forClass(getReturnType()));
            }
        }

        // Otherwise the CValues go through the other overload, which may still recover an instance
        // or falls back to assign-all.
        return this.createCallSite(genCtxt, args.getCValues(), simpleArgs);
    }

    @Override
    public CMethodCallSite createCallSite() {
        // Empty site; assignCValues, assignSimpleExprs and assignReturnType must fill it before
        // call is used.
        return new AssignAllCallSite();
    }

    /**
     * If otherDataClassGen and this method's input args are of the same dataclass then this will do a callAssign
     * otherwise this will do a field by field assignment
     */
    @Override
    public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance) {
        // getInputArgs always returns a MethodArguments, which implements
        // DataClassMethodArguments, so this cast holds.
        DataClassMethodArguments thisMethodArgs = (DataClassCache.DataClassMethodArguments) this.getInputArgs();
        if (thisMethodArgs.sameDataClass(otherDataClassGen)) {
            otherDataClassGen.callAssign(genCtxt, otherInstance, dcArgDecl);
        } else {
            // Values are read from dcCast, so this path also inserts the cast into the body.
            otherDataClassGen.callSetFields(genCtxt, otherInstance, new CExprList(thisMethodArgs.getCValues()), true);
        }
    }

    /**
     * Returns the target object when args are exactly the fields, in order, of one data class
     * instance with the same value count; otherwise null. With three values, args for fields 0, 1
     * and 2 of x return x, and any mismatch returns null.
     */
    public static Expr recoverArgFromCValues(DataClassGen dataClassGen, CValue... args) {
        if (dataClassGen.getValueCount() == args.length && args.length != 0) {
            // Only the first argument supplies the candidate object; the loop then checks that
            // each argument equals dataClassGen's i-th value read from that object.
            if (args[0] instanceof DataClassSantizedSelectedField) {
                DataClassSantizedSelectedField arg = (DataClassSantizedSelectedField) args[0];
                Expr ret = arg.getTargetObject();
                DataClassSanitizedGen argDataClass = arg.getDataClass();
                // A source data class with a different value count can't match, even when the
                // first field lines up.
                if (argDataClass.getValueCount() != dataClassGen.getValueCount()) {
                    return null;
                } else {
                    for (int i = 0; i < args.length; ++i) {
                        CValue other = dataClassGen.getValue(ret, i);
                        if (!other.exprEquals(args[i])) {
                            return null;
                        }
                    }

                    return ret;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
