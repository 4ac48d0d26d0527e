/*
 * Generates, through the CG code model, a top-level wrapper class that holds one data class
 * instance in a field named m_dataClass and extends ManagedDataClassWrapperBase or
 * DataClassWrapperBase. The static factory picks the class name and package, builds the class
 * declaration and registers it as an associated compilable. Callers may append field types with
 * addManagedField before populate. populate then builds the data class from the collected types
 * and emits the field, the constructors, getDataClass, an optional toString and cloneDCB.
 * getValue, getValues, assignValue, callSetFields and getDataClassSchema rely on state set by
 * populate, so they need it to have run first.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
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

/**
 * Wraps a DataClass and allows for ancillary data members to be added.
 */
public class DataClassWrapperGen {
    private static final boolean CHECK_EXTRA_FIELDS = false;
    
    private DataClassGen dataClassGen;
    /**
     * populate moves the state from CONSTRUCTING to CONSTRUCTED once, and addManagedField throws
     * once it is CONSTRUCTED.
     */
    private enum GenerationState { CONSTRUCTING, CONSTRUCTED }
    private GenerationState state = GenerationState.CONSTRUCTING;
    private CG.ClassDecl clazz;
    private CType[] types;
    private CG.FieldDecl dataClassFieldDecl;
    private CG.MethodDecl getDataClassMethod;
    /**
     * Holds "index: comment" lines from addManagedField; they are attached to the m_dataClass
     * field when populate runs, and the text is empty if no comments were given.
     */
    private final StringBuilder dataClassFieldComments = new StringBuilder();
    private final boolean managed;
    
    /**
     * Builds an unnamed, unmanaged wrapper, so its type comes from CG.Type.unique in the outer
     * class's package.
     */
    public static DataClassWrapperGen createDataClassWrapper(CG.ClassDecl outerClass, CType [] types) {
        return createDataClassWrapper(outerClass, Optional.empty(), types, false);
    }
    
    /**
     * The package comes from the main class declaration, or from the outer class's top class when
     * there is none. For example, name "foo" with managed false yields the package followed by
     * Util.getCapitalizedValidIdentifier("fooMutableDataClass"). Without a name, CG.Type.unique
     * picks the name.
     */
    public static DataClassWrapperGen createDataClassWrapper(CG.ClassDecl outerClass, Optional<String> name, CType [] types, boolean managed) {
        CG.MainClassDecl parent = outerClass.getTopClassDecl().getMainClassDecl();
        String className = managed ? "ManagedMutableDataClass" : "MutableDataClass";
        String packageName = (parent == null) ? outerClass.getTopClassDecl().type.getPackage() : parent.type.getPackage();
        Type type;
        if (name.isPresent())
            type = CG.Type.forName(packageName + "." + Util.getCapitalizedValidIdentifier(name.get() + className));
        else
            type = CG.Type.unique(packageName, className);

        // The superclass follows the managed flag, so managed wrappers get
        // ManagedDataClassWrapperBase and the rest get DataClassWrapperBase.
        CG.TopClassDecl tcd = new CG.TopClassDecl(type,
                1,
                CG.Type.forClass(managed ? ManagedDataClassWrapperBase.class : DataClassWrapperBase.class),
                parent);
        DataClassWrapperGen mdc = new DataClassWrapperGen(tcd, types, managed);
        // The new class is registered with the main class, or with the outer top class when no
        // main class exists, so it is handled along with its owner.
        if (parent == null)
            outerClass.getTopClassDecl().addAssociatedCompilable(tcd);
        else
            parent.addAssociatedCompilable(tcd);
        return mdc;
    }
    
    private DataClassWrapperGen(CG.ClassDecl clazz, CType[] types, boolean managed) {
        this.clazz = clazz;
        // A null type list becomes an empty array, so addManagedField can concat onto it and
        // pretendToAddField can index it.
        this.types = types == null ? new CType[0] : types;
        this.managed = managed;
    }
    
    public CG.ClassDecl getClassDecl() { return clazz; }
    
    /**
     * A second call returns at once. The order of steps matters: createDataClass must run first
     * because the later steps read dataClassGen and dataClassFieldDecl.
     */
    public void populate() {
        if (state == GenerationState.CONSTRUCTED)
            return;
        
        assert (state == GenerationState.CONSTRUCTING) : state;
        createDataClass();
        createConstructors();
        createGetDataClass();
        createToString();
        createCloneDcbOverride();
        state = GenerationState.CONSTRUCTED;
    }
    
    private void createDataClass() {
        // The types fixed here include every type added through addManagedField up to this point.
        dataClassGen = DataClassCache.createSharedDataClass(types, managed);
        dataClassFieldDecl = new CG.FieldDecl(dataClassGen.getType(), "m_dataClass", 18);
        dataClassFieldDecl.addComment(dataClassFieldComments.toString());
        clazz.add(dataClassFieldDecl);
    }
    
    /**
     * Emits a (path, partition) constructor that passes both values to super and to a new data
     * class. It also emits a (dataClass, path, partition) constructor that stores a clone of the
     * given data class. Unmanaged wrappers also get a no-argument constructor.
     */
    private void createConstructors() {
        List<CG.VarDecl> arguments = new ArrayList<CG.VarDecl>();
        arguments.add(new VarDecl(CG.Type.STRING, "path"));
        arguments.add(new VarDecl(CG.Type.STRING, "partition"));
        final VarDecl [] empty = new VarDecl[0];
        VarDecl [] values = arguments.toArray(empty);
        CallSuper callSuper = new CG.CallSuper(values);
        CG.MethodDecl ctor;
        ctor = new CG.CtorMethodDecl(clazz, 
                1,
                values);
        // The second constructor reuses this super call, which names path and partition; that
        // constructor declares parameters with those same names.
        ctor.add(callSuper);
        ctor.add(dataClassFieldDecl.assign(new CG.New(dataClassFieldDecl.type, values)));
        clazz.add(ctor);
        arguments.clear();
        CG.VarDecl dcb = new CG.VarDecl(IDataClassBase.class, "dataClass");
        arguments.add(dcb);
        arguments.add(new VarDecl(CG.Type.STRING, "path"));
        arguments.add(new VarDecl(CG.Type.STRING, "partition"));
        ctor = new CG.CtorMethodDecl(clazz, 
                1,
                arguments.toArray(empty));
        // It declares CloneNotSupportedException because its body calls clone on the dataClass
        // argument.
        ctor.addThrows(CloneNotSupportedException.class);
        ctor.add(callSuper);
        // cloneDCB calls this constructor, passing getDataClass(), getPath() and getPartition().
        ctor.add(dataClassFieldDecl.assign(dcb.call("clone").cast(dataClassGen.getType())));
        clazz.add(ctor);
        
        if (!managed) {
            ctor = new CG.CtorMethodDecl(clazz, 1);
            // With no arguments, both path and partition are passed to super as empty strings.
            callSuper = new CG.CallSuper(CG.literal(""), CG.literal(""));
            ctor.add(callSuper);
            ctor.add(dataClassFieldDecl.assign(dataClassGen.New()));
            clazz.add(ctor);
        }
    }
    
    private void createCloneDcbOverride() {
        // Returns a new wrapper of this generated type through the three-argument constructor, so
        // it carries that constructor's CloneNotSupportedException.
        CG.MethodDecl cloneMethod = new CG.MethodDecl("cloneDCB", 1, getType());
        cloneMethod.addThrows(CloneNotSupportedException.class);
        Expr [] parameters = {new MethodCall("getDataClass"), 
                              new MethodCall("getPath"),
                              new MethodCall("getPartition")};
        CG.Expr initializer = new CG.New(getType(), parameters);
        cloneMethod.add(new CG.Return(initializer));
        clazz.add(cloneMethod);
    }
    
    private void createGetDataClass() {
        getDataClassMethod = new CG.MethodDecl("getDataClass",
                1, dataClassGen.getType());
        getDataClassMethod.add(new CG.Return(dataClassFieldDecl));
        clazz.add(getDataClassMethod);
    }
    
    private void createToString() {
        // toString is emitted only when the DATACLASS_TOSTRING property is set; it returns the
        // data class's toString.
        if (!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING)
            return;
        MethodDecl toString = MethodDecl.override(Object.class, "toString");
        toString.add(new CG.Return(new This().call("getDataClass").call("toString")));
        clazz.add(toString);
    }
    
    private int curIndex = 0;
    /**
     * Walks the existing types in order without adding any and returns the index of the one
     * matched. With types [A, B], calls with A and then B return 0 and 1. The order check applies
     * only when assertions are enabled.
     */
    public int pretendToAddField(CType type) {
        assert (type.equals(types[curIndex])) : "expected " + types[curIndex] + " but got " +
            type;
        ++curIndex;
        return curIndex - 1;
    }
    
    /**
     * The new type goes at the end and its index is returned; with two types already present, the
     * result is 2.
     */
    public int addManagedField(CType type) {
        if (state != GenerationState.CONSTRUCTING)
            throw new IllegalStateException("Can only add managed fields before the class is populated.");
        types = Util.concat(types, new CType [] { type });
        return types.length - 1;
    }
    
    public int addManagedField(CType type, String comment) {
        int i = addManagedField(type);
        // A null comment adds nothing to the field's comment text.
        if (comment != null)
            dataClassFieldComments.append(i).append(": ").append(comment).append('\n');
        return i;
    }
    
    private final List<FieldDecl> extraFields = new LinkedList<FieldDecl>();
    
    public void addField(FieldDecl field) {
        getClassDecl().add(field);
    }
    
    public void addFields(FieldDecl [] decls) {
        for (FieldDecl decl : decls)
            addField(decl);
    }
    
    /**
     * Unlike managed fields, these go straight onto the wrapper class and are not part of the data
     * class or its types.
     */
    public FieldDecl newUnmanagedField(Type type, Expr initialValue) {
        FieldDecl newField = new CG.FieldDecl(type, null, 1, initialValue);
        clazz.add(newField);
        return newField;
    }
    
    public FieldDecl newUnmanagedField(Class<?> type, Expr initialValue) {
        FieldDecl newField = new CG.FieldDecl(type, null, 1, initialValue);
        clazz.add(newField);
        return newField;
    }
    
    public Type getType() {
        return clazz.type;
    }
    
    public CLValue getValue(Expr instance, int i) {
        getDataClassMethod.call(instance);
        // Builds the expression instance.getDataClass() and lets the data class generator select
        // value i from it.
        return dataClassGen.getValue(getDataClassMethod.call(instance), i);
    }
    
    public CLValue [] getValues(Expr instance) {
        return dataClassGen.getValues(getDataClassMethod.call(instance));
    }
    
    public VarDecl VarDecl(String name, Expr value) {
        return new CG.VarDecl(getType(), name, value);
    }
    
    public New New() {
        return new CG.New(getType());
    }
    
    public New New(Expr... args) {
        return new CG.New(getType(), args);
    }

    public void assignValue(GenerationContext block, int i, Expr instance, CValue value) {
        // Reaches the data class through a direct reference to m_dataClass on the instance, not
        // through the getter.
        dataClassGen.assignValue(block, i, dataClassFieldDecl.ref(instance), value);
    }
    
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        dataClassGen.callSetFields(genCtxt, dataClassFieldDecl.ref(instance), newValueExprs);
    }

    public Schema getDataClassSchema() {
        return dataClassGen.getSchema();
    }
    
    /**
     * The map is created on first use and keyed by the int hash; a later putRef with the same hash
     * replaces the earlier entry.
     */
    public void putRef(int hash, Object ins) {
        if (referenced == null)
            referenced = new HashMap<Integer, Object>();
        referenced.put(hash, ins);
    }
    
    public <T> T getIns(int hash, T ins) {
        if (referenced == null)
            referenced = new HashMap<Integer, Object>();
        // Returns whatever was stored under hash, cast to T, or null if nothing was stored.
        return (T)referenced.get(hash);
    }
    
    public boolean notSetup() {
        // Stays true until putRef has stored at least one entry.
        return (referenced == null) || referenced.isEmpty();
    }
    
    public boolean isManaged() {
        return managed;
    }
    
    private Map<Integer, Object> referenced = null;
}
