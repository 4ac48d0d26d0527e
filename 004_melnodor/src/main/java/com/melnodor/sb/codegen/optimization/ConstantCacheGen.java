package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.JaninoUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Java.Rvalue;

/**
 * Collects constants (strings, schemas) that generated code uses, so that each distinct value is
 * built once, in a public static final field of a generated holder class, and every use refers to
 * that field. A holder class is named {@code <base>_<stamp>_<n>} in the package of the generated
 * application and keeps its fields in nested classes {@code <base>0}, {@code <base>1}, ... so that
 * no static initializer grows past the size of a Java method.
 *
 * @param <T> the type of the constants; equal constants are those the comparator finds equal
 */
public abstract class ConstantCacheGen<T> implements java.util.Comparator<T> {

    /** Approximate bytecode of the fields of one nested class; a method may hold 64K. */
    private static final int MAX_BYTECODE_PER_CLASS = 30000;
    private static final long STAMP = System.currentTimeMillis();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String pkgName;
    private final String baseName;
    private final String className;
    private final TreeMap<T, String[]> references = new TreeMap<>(this);
    /** Per nested class, the fields in the order they must be initialized. */
    private final List<List<Field<T>>> nested = new ArrayList<>();
    private final Set<String> fieldNames = new HashSet<>();
    private int currentSize;

    private static final class Field<T> {
        final String name;
        final Location location;
        final T item;
        Rvalue value;

        Field(String name, Location location, T item) {
            this.name = name;
            this.location = location;
            this.item = item;
        }
    }

    protected ConstantCacheGen(String pkgName, String baseName) throws CompileException {
        this.pkgName = pkgName;
        this.baseName = baseName;
        this.className = baseName + "_" + STAMP + "_" + COUNTER.incrementAndGet();
    }

    /** The Java type of the constants. */
    protected abstract Class<T> getStorageClass();

    /** Rough size of the bytecode that builds one constant. */
    protected abstract int bytecodeSizeForItem(T item);

    /** Text the field name of a constant is made from (it is mangled into an identifier). */
    protected abstract String makeFieldNameImpl(T item);

    /** Javadoc of the field of a constant, or null. */
    protected abstract String doc(T item);

    /** The expression that builds a constant. */
    protected abstract Rvalue makeFieldValue(Location location, T item);

    /** Fully qualified name of the holder class. */
    public String getClassName() {
        return pkgName == null || pkgName.isEmpty() ? className : pkgName + "." + className;
    }

    /**
     * An expression for the constant: a reference to its field, which is declared on first use.
     */
    public synchronized Rvalue getRvalueForConstant(Location location, T item) {
        String[] ref = references.get(item);
        if (ref == null) {
            int size = bytecodeSizeForItem(item);
            if (nested.isEmpty() || (currentSize > 0 && currentSize + size > MAX_BYTECODE_PER_CLASS)) {
                nested.add(new ArrayList<Field<T>>());
                currentSize = 0;
            }
            currentSize += size;
            int index = nested.size() - 1;
            Field<T> f = new Field<>(uniqueFieldName(AppGenUtil.mangle(makeFieldNameImpl(item))), location, item);
            ref = reference(index, f.name);
            references.put(item, ref);
            // The value may refer to other constants, which are then declared first.
            f.value = makeFieldValue(location, item);
            nested.get(index).add(f);
        }
        return new Java.AmbiguousName(location, ref);
    }

    private String uniqueFieldName(String base) {
        String name = base;
        for (int i = 1; !fieldNames.add(name); i++) {
            name = base + "_" + i;
        }
        return name;
    }

    private String[] reference(int nestedIndex, String field) {
        List<String> parts = new ArrayList<>();
        if (pkgName != null && !pkgName.isEmpty()) {
            Collections.addAll(parts, pkgName.split("\\."));
        }
        parts.add(className);
        parts.add(baseName + nestedIndex);
        parts.add(field);
        return parts.toArray(new String[parts.size()]);
    }

    public synchronized boolean isEmpty() {
        return references.isEmpty();
    }

    /**
     * The compilation unit of the holder class; none if no constant was used.
     */
    public synchronized List<Java.CompilationUnit> getCompUnits() throws CompileException {
        if (references.isEmpty()) {
            return Collections.emptyList();
        }
        Location loc = JaninoUtil.getLocation();
        Java.CompilationUnit cu = new Java.CompilationUnit(getClassName().replace('.', '/') + ".java");
        if (pkgName != null && !pkgName.isEmpty()) {
            cu.setPackageDeclaration(new Java.PackageDeclaration(loc, pkgName));
        }
        Java.PackageMemberClassDeclaration top = new Java.PackageMemberClassDeclaration(loc, null,
            JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.FINAL), className, null, null,
            new Java.Type[0]);
        for (int i = 0; i < nested.size(); i++) {
            Java.MemberClassDeclaration holder = new Java.MemberClassDeclaration(loc, null,
                JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL),
                baseName + i, null, null, new Java.Type[0]);
            for (Field<T> f : nested.get(i)) {
                holder.addFieldDeclaration(new Java.FieldDeclaration(f.location, doc(f.item),
                    JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL),
                    // Janino AST nodes belong to one enclosing scope each, so every field gets its
                    // own type node.
                    JaninoUtil.convertType(CG.Type.forClass(getStorageClass()), null), new Java.VariableDeclarator[] {
                        new Java.VariableDeclarator(f.location, f.name, 0, f.value) }));
            }
            top.addMemberTypeDeclaration(holder);
        }
        cu.addPackageMemberTypeDeclaration(top);
        return Collections.singletonList(cu);
    }
}
