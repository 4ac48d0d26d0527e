package com.melnodor.sb.codegen;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ClassLoaderIClassLoader;
import org.codehaus.janino.Descriptor;
import org.codehaus.janino.IClass;
import org.codehaus.janino.IClassLoader;
import org.codehaus.janino.Java;
import org.codehaus.janino.UnitCompiler;
import org.codehaus.janino.util.ClassFile;

/**
 * Encapsulates a list of {@link UnitCompiler}s (and all their sub classes) as well as the state of the
 * compilation. This object further encapsulates a {@link IClassLoader} which it creates based on the parent
 * {@link ClassLoader} given in the constructor.
 */
@SuppressWarnings("deprecation")
public class JaninoCompiler {

    /**
     * Class loader used to resolve types during compilation.
     */
    private final IClassLoader iClassLoader;

    /**
     * Compiled {@link UnitCompiler}s. Since each {@link Java.CompilationUnit} may have only a single public
     * class this is the same as the list of "units", but we augment the units so we can compile units
     * lazily. (see {@link #uncompileUnits})
     */
    private final List<UnitCompiler> compiledUnits;

    /**
     * {@link Java.CompilationUnit}s by definition may have their inner classes all compiled because of how
     * the compilation happens and we need the inner classes to generate constant field initializers. Since a
     * unit can only have a single public class this all works out for us.
     * 
     * Upon each initial compile, each unit is used to construct a {@link UnitCompiler}. Yet more units may be
     * added as they are asked for by compiled units. When this occurs, a compiler is created for them. To be
     * notified when a unit is requested, we extend {@link IClassLoader} and delegate to a
     * {@link ClassLoaderIClassLoader}.
     */
    private final List<Java.CompilationUnit> uncompileUnits;

    /**
     * Contains all the compiled class files that result from any compile.
     */
    private final List<ClassFile> classFiles;

    /**
     * @param compilationUnits
     *            Janino AST
     * @param parentClassLoader
     *            Class objects for classes referenced in {@code compilationUnits}. If null, the current
     *            thread's context class loader is used.
     */
    public JaninoCompiler(List<Java.CompilationUnit> compilationUnits, ClassLoader parentClassLoader) {
        // The caller's list is stored as given, not copied, and findIClass reads it on every
        // lookup.
        this.uncompileUnits = compilationUnits;
        this.compiledUnits = new ArrayList<UnitCompiler>();
        this.classFiles = new ArrayList<ClassFile>();
        // A null parent falls back to the context class loader of the thread that builds this
        // compiler.
        this.iClassLoader = new CompilerIClassLoader(parentClassLoader != null ? parentClassLoader : Thread
                .currentThread().getContextClassLoader());
    }

    /**
     * Compiles all units and collects the resulting class files.
     * 
     * @throws CompileException
     */
    public void compile() throws CompileException {
        // Every unit gets a UnitCompiler before any is compiled, so a type lookup made during
        // compilation finds it in compiledUnits.
        for (Java.CompilationUnit unit : uncompileUnits) {
            compiledUnits.add(new UnitCompiler(unit, iClassLoader));
        }

        // Compile each unit, printing the involved source on failure if configured.
        for (UnitCompiler uc : compiledUnits) {
            try {
                // Results from every unit, and from every call to compile, accumulate in the same
                // classFiles list.
                Util.addAll(classFiles, uc.compileUnit(DEBUG_SOURCE, DEBUG_LINES, DEBUG_VARS));
            } catch (Throwable t) {
                // The generated source is printed only when PRINT_GENNED_CODE is set. Printing
                // always happens before the rethrow.
                if (CompilerProperties.getInstance().CODEGEN.PRINT_GENNED_CODE) {
                    System.err.println("------involved file------");
                    UnparseVisitor.unparse(uc.getCompilationUnit(), new BufferedWriter(new OutputStreamWriter(
                            System.err)));
                    System.err.println("------end involved file------");
                }
                // Rethrows the original throwable unchanged. Only CompileException or unchecked
                // throwables can reach here, so the declared throws clause still holds.
                throw t;
            }
        }
    }

    /**
     * Return the list of compiled classes. This can be called at any time including during a compile (but
     * partially compiled results are obviously not helpful).
     */
    public List<ClassFile> getCompilationResults() {
        // Returns the live list, not a copy, so it reflects compiles that happen after the call.
        return classFiles;
    }

    /**
     * Adds the ability to lazily compile {@link Java.CompilationUnit}s under {@link #uncompileUnits}.
     */
    private class CompilerIClassLoader extends IClassLoader {

        public CompilerIClassLoader(ClassLoader parentIClassLoader) {
            super(new ClassLoaderIClassLoader(parentIClassLoader));
            // The base IClassLoader must have postConstruct called before it resolves any type.
            super.postConstruct();
        }

        @Override
        protected IClass findIClass(String type) throws ClassNotFoundException {
            // Example: descriptor "Lcom/foo/Outer$Inner;" gives className "com.foo.Outer$Inner",
            // packageName "com.foo", qualifiedTopName "com.foo.Outer" and unqualifiedTopName
            // "Outer". A name without '$' or '.' is kept whole at each step.
            String className = Descriptor.toClassName(type);
            String packageName = Descriptor.getPackageName(type);

            // handle both unqualified and qualified top classes names after gobbling up
            // any trailing sub-classes.
            int idx = className.indexOf('$');
            String qualifiedTopName = idx == -1 ? className : className.substring(0, idx);

            idx = qualifiedTopName.lastIndexOf('.');
            String unqualifiedTopName = idx == -1 ? qualifiedTopName : qualifiedTopName.substring(idx + 1);

            // Let the parent handle classes from the JDK. Most times the
            // top level test catches this but class serializers explicitly seek out the subclasses.
            if (className.startsWith("java."))
                return null;

            // Check the compiled classes.
            for (UnitCompiler uc : compiledUnits) {
                IClass res = uc.findClass(qualifiedTopName);
                if (res != null) {
                    if (!className.equals(qualifiedTopName)) {
                        res = uc.findClass(className);
                        // Once a unit owns the top class but not the requested member, the search
                        // ends here and no other unit is tried.
                        if (res == null)
                            return null;

                    }
                    // Registers the found class with this loader, so a later request for the same
                    // type can be answered without searching the units again.
                    defineIClass(res);
                    return res;
                }
            }

            // if not found in the compiled units check non-compiled units.
            for (Java.CompilationUnit cu : uncompileUnits) {
                boolean match;
                if (cu.optionalPackageDeclaration == null) {
                    // A unit with no package declaration matches only when the requested type has
                    // no package.
                    match = packageName == null;
                } else {
                    match = cu.optionalPackageDeclaration.packageName.equals(packageName);
                }
                if (match && cu.getPackageMemberTypeDeclaration(unqualifiedTopName) != null) {
                    // Create a compiler and store it
                    UnitCompiler uc = new UnitCompiler(cu, iClassLoader);
                    // Added to compiledUnits so that later lookups find this unit in the first
                    // loop and no second compiler is built for it.
                    compiledUnits.add(uc);
                    IClass res = uc.findClass(className);
                    if (res == null)
                        return null;

                    defineIClass(res);
                    return res;
                }
            }

            // Null means this loader does not know the type.
            return null;
        }
    }

    // ---------------------------------------------------------------------------
    // properties
    // ---------------------------------------------------------------------------
    private static final boolean DEBUG_SOURCE = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG
            .contains("source");
    /**
     * The debug flags are read once when the class loads, and each is a substring test on
     * COMPILE_DEBUG_FLAG.
     */
    private static final boolean DEBUG_LINES = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG
            .contains("lines");
    private static final boolean DEBUG_VARS = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG
            .contains("vars");

}
