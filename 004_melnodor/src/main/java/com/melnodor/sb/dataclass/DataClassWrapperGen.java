/*
 * Generates a public wrapper class named from MutableDataClass or ManagedMutableDataClass, which
 * holds one instance of a shared data class built from a list of CTypes and forwards field access
 * to it. createDataClassWrapper chooses the package and registers the new class as an associated
 * compilable of the main class or of the outer top class. Callers may add managed fields while the
 * state is CONSTRUCTING; populate then builds the data class from the final type list and emits
 * the field, constructors, getDataClass, an optional toString and cloneDCB. getValue, getValues,
 * assignValue and callSetFields build expressions from the field and method that populate creates,
 * so they need populate to have run first.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataClassWrapperGen {
    // Currently unused
    private static final boolean CHECK_EXTRA_FIELDS = false;

    /**
     * Uses no name and an unmanaged base, so each call gets a fresh unique type.
     */
    public static DataClassWrapperGen createDataClassWrapper(CG.ClassDecl outerClass, CType[] types) {
        return createDataClassWrapper(outerClass, Optional.empty(), types, false);
    }

    public static DataClassWrapperGen createDataClassWrapper(CG.ClassDecl outerClass, Optional<String> name,
                                                             CType[] types, boolean managed) {
        String className;
        // The parent is null when the top class has no main class; both the package and the
        // registration below then fall back to the outer top class.
        CG.MainClassDecl parent = outerClass.getTopClassDecl().getMainClassDecl();

        String packageName;

        className = managed ? "ManagedMutableDataClass" : "MutableDataClass";
        packageName = (parent == null)
                      ? outerClass.getTopClassDecl().type.getPackage()
                      : parent.type.getPackage();

        CG.Type type;
        // With a name, the name plus the class suffix is turned into a capitalized valid
        // identifier, so the same name always yields the same type; without one, CG.Type.unique
        // supplies a fresh type name in the package.
        if (name.isPresent()) {
            type = CG.Type.forName
                    (packageName + "." + (Util.getCapitalizedValidIdentifier(name.get() + className)));
        } else {
            type = CG.Type.unique(packageName, className);
        }
        // access flag 1 = public
        final CG.TopClassDecl tcd = new CG.TopClassDecl(type, 1,
                                                  CG.Type.forClass(
                                                          managed ? ManagedDataClassWrapperBase.class
                                                                  : DataClassWrapperBase.class),
                                                  parent);
        final DataClassWrapperGen mdc = new DataClassWrapperGen(tcd, types, managed);

        // Registering the class as an associated compilable is what gets it compiled along with
        // its owner.
        if (parent == null) {
            // Associate the class with the outer class's top class
            outerClass.getTopClassDecl().addAssociatedCompilable(tcd);
        } else {
            // Associate the class with the main class
            parent.addAssociatedCompilable(tcd);
        }

        return mdc;
    }

    private enum GenerationState {
        CONSTRUCTING, CONSTRUCTED
    }

    private DataClassGen dataClassGen;
    /**
     * Moves to CONSTRUCTED once populate finishes; addManagedField refuses calls after that.
     */
    private GenerationState state = GenerationState.CONSTRUCTING;
    private CG.ClassDecl clazz;
    private CType[] types;
    private CG.FieldDecl dataClassFieldDecl;
    private CG.MethodDecl getDataClassMethod;
    /**
     * Collects one line per commented managed field, written onto the data class field when it is
     * created.
     */
    private final StringBuilder dataClassFieldComments = new StringBuilder();

    private final boolean managed;

    private DataClassWrapperGen(CG.ClassDecl clazz, CType[] types, boolean managed) {
        this.clazz = clazz;
        // A null type list becomes an empty array, so later concat and indexing never see null.
        this.types = types == null ? new CType[0] : types;
        this.managed = managed;
    }

    public CG.ClassDecl getClassDecl() {
        return clazz;
    }

    public void populate() {
        // A repeated populate returns at once, so the class is never emitted twice.
        if (state == GenerationState.CONSTRUCTED) return;
        assert state == GenerationState.CONSTRUCTING : state;
        // createDataClass must run first, since the constructors and getDataClass use the data
        // class type and field it sets up.
        createDataClass();
        createConstructors();
        createGetDataClass();
        createToString();
        createCloneDcbOverride();
        state = GenerationState.CONSTRUCTED;
    }

    private void createDataClass() {
        // The data class comes from the shared cache for this exact type list and managed flag, so
        // managed fields must be added before this point.
        this.dataClassGen = DataClassCache.createSharedDataClass(this.types, managed);
        // access flags 18 = private final
        dataClassFieldDecl = new CG.FieldDecl(dataClassGen.getType(),
                                           "m_dataClass",
                                           18);
        // Example: a managed field added at index 2 with comment "x" contributes the line "2: x".
        dataClassFieldDecl.addComment(dataClassFieldComments.toString());
        clazz.add(dataClassFieldDecl);
    }

    private void createConstructors() {
        final List<CG.VarDecl> arguments = new ArrayList<>();
        arguments.add(new CG.VarDecl(CG.Type.STRING, "path"));
        arguments.add(new CG.VarDecl(CG.Type.STRING, "partition"));
        final CG.VarDecl[] empty = new CG.VarDecl[0];

        final CG.VarDecl[] values = arguments.toArray(empty);
        // This super call, built from the first constructor's path and partition, is reused by the
        // cloning constructor below.
        CG.CallSuper callSuper = new CG.CallSuper(values);
        CG.CtorMethodDecl ctor = new CG.CtorMethodDecl(clazz, 1, values);
        ctor.add(callSuper);
        // The first constructor creates a new data class, passing path and partition on to it.
        ctor.add(dataClassFieldDecl.assign(new CG.New(dataClassFieldDecl.type, values)));
        clazz.add(ctor);

        // Constructor that wraps a clone of the given data class
        arguments.clear();
        final CG.VarDecl dcb = new CG.VarDecl(IDataClassBase.class, "dataClass");
        arguments.add(dcb);
        arguments.add(new CG.VarDecl(CG.Type.STRING, "path"));
        arguments.add(new CG.VarDecl(CG.Type.STRING, "partition"));

        ctor = new CG.CtorMethodDecl(clazz, 1, arguments.toArray(empty));
        ctor.addThrows(CloneNotSupportedException.class);
        ctor.add(callSuper);
        // The data class is cloned and cast, so the wrapper never shares the caller's instance.
        ctor.add(dataClassFieldDecl.assign(dcb.call("clone").cast(this.dataClassGen.getType())));
        clazz.add(ctor);

        // Only unmanaged wrappers get a no-argument constructor; it passes empty path and
        // partition strings to super.
        if(!managed) {
            // No-argument constructor with empty path and partition
            ctor = new CG.CtorMethodDecl(clazz, 1);
            callSuper = new CG.CallSuper(CG.literal(""), CG.literal(""));
            ctor.add(callSuper);
            ctor.add(dataClassFieldDecl.assign(this.dataClassGen.New()));
            clazz.add(ctor);
        }
    }

    private void createCloneDcbOverride() {
        // cloneDCB goes through the cloning constructor, so the copy holds a clone of the data
        // class with the same path and partition.
        final CG.MethodDecl cloneMethod = new CG.MethodDecl("cloneDCB", 1, getType());
        cloneMethod.addThrows(CloneNotSupportedException.class);

        CG.Expr[] parameters = {new CG.MethodCall("getDataClass"), new CG.MethodCall("getPath"),
                             new CG.MethodCall("getPartition")};
        CG.Expr initializer = new CG.New(getType(), parameters);
        cloneMethod.add(new CG.Return(initializer));
        clazz.add(cloneMethod);
    }

    private void createGetDataClass() {
        this.getDataClassMethod = new CG.MethodDecl("getDataClass", 1, this.dataClassGen.getType());
        this.getDataClassMethod.add(new CG.Return(this.dataClassFieldDecl));
        this.clazz.add(this.getDataClassMethod);
    }

    private void createToString() {
        // toString is generated only when the DATACLASS_TOSTRING compiler property is enabled.
        if (!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING) return;
        final CG.MethodDecl toString = CG.MethodDecl.override(Object.class, "toString");
        toString.add(new CG.Return(new CG.This().call("getDataClass").call("toString")));
        this.clazz.add(toString);
    }

    private int curIndex = 0;

    /**
     * Walks the fixed type list in order and returns each field's index; the type check runs only
     * with assertions enabled. Example: with types [int, string], the first call returns 0 and the
     * second returns 1.
     */
    public int pretendToAddField(CType type) {
        assert type.equals(types[curIndex]) : "expected " + types[curIndex] + " but got " + type;
        curIndex++;
        return curIndex - 1;
    }

    /**
     * Appends the type and returns its index. Example: with two types already present this returns
     * 2 and the list grows to three.
     */
    public int addManagedField(CType type) {
        if (state != GenerationState.CONSTRUCTING) throw new IllegalStateException("Can only add managed fields before the class is populated.");
        types = Util.concat(types, new CType[] { type });
        return types.length - 1;
    }

    public int addManagedField(CType type, String comment) {
        final int i = addManagedField(type);
        if (comment != null) dataClassFieldComments.append(i).append(": ").append(comment).append('\n');
        return i;
    }

    private final List<CG.FieldDecl> extraFields = new LinkedList<CG.FieldDecl>();

    public void addField(CG.FieldDecl field) {
        this.getClassDecl().add(field);
    }

    public void addFields(CG.FieldDecl[] decls) {
        for (CG.FieldDecl decl : decls) {
            addField(decl);
        }
    }
    /**
     * Adds a public field straight to the wrapper class, outside the data class, with no name and
     * the given initial value.
     */
    public CG.FieldDecl newUnmanagedField(CG.Type type, CG.Expr initialValue) {
        final CG.FieldDecl newField = new CG.FieldDecl(type, null, 1, initialValue);
        clazz.add(newField);
        return newField;
    }
    public CG.FieldDecl newUnmanagedField(Class<?> type, CG.Expr initialValue) {
        final CG.FieldDecl newField = new CG.FieldDecl(type, null, 1, initialValue);
        clazz.add(newField);
        return newField;
    }

    public CG.Type getType() {
        return this.clazz.type;
    }

    /**
     * Field i is read through the generated getDataClass call on the given instance.
     */
    public CLValue getValue(CG.Expr instance, int i) {
        getDataClassMethod.call(instance);
        return dataClassGen.getValue(getDataClassMethod.call(instance), i);
    }

    public CLValue[] getValues(CG.Expr instance) {
        return dataClassGen.getValues(getDataClassMethod.call(instance));
    }

    public CG.VarDecl VarDecl(String name, CG.Expr value) {
        return new CG.VarDecl(getType(), name, value);
    }

    public CG.New New(){
        return new CG.New(getType());
    }

    public CG.New New(CG.Expr... args) {
        return new CG.New(getType(), args);
    }

    /**
     * Unlike getValue, this uses the data class field directly on the instance rather than calling
     * getDataClass.
     */
    public void assignValue(GenerationContext block, int i, CG.Expr instance, CValue value) {
        dataClassGen.assignValue(
          block,
          i,
          this.dataClassFieldDecl.ref(instance),
          value);
    }

    public void callSetFields(GenerationContext genCtxt, CG.Expr instance, CExprList newValueExprs) {
        dataClassGen.callSetFields(
          genCtxt,
          this.dataClassFieldDecl.ref(instance),
          newValueExprs);
    }

    public Schema getDataClassSchema() {
        return dataClassGen.getSchema();
    }


    /**
     * Created lazily by putRef or getIns and keyed by an int hash supplied by the caller.
     */
    private Map<Integer, Object> referenced = null;

    public void putRef(int hash, Object ins) {
        if (referenced == null) referenced = new HashMap<>();
        referenced.put(hash, ins);
    }

    @SuppressWarnings("unchecked")
    public <T> T getIns(int hash, T ins) {
        // The ins argument serves only to fix T; the method returns null when nothing is stored
        // under the hash.
        if (referenced == null) referenced = new HashMap<>();
        return (T)referenced.get(hash);
    }

    /**
     * True until putRef has stored at least one entry.
     */
    public boolean notSetup() {
        return referenced == null || referenced.isEmpty();
    }

    public boolean isManaged() {
        return managed;
    }

}
