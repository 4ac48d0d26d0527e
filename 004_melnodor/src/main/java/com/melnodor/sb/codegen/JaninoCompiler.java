/*
 * Compiles a list of Janino compilation units into class files in two passes: compile() first
 * wraps every unit in a UnitCompiler, then compiles each in order and collects the ClassFiles that
 * getCompilationResults returns. Type lookups made while compiling go through
 * CompilerIClassLoader, which resolves names declared in this batch of units. That loader reads
 * compiledUnits and uncompileUnits and may add to compiledUnits, so the outer class and the loader
 * share this state. compile() must run before the results list has any content.
 */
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

public class JaninoCompiler {

	private final IClassLoader iClassLoader;
	private final List<UnitCompiler> compiledUnits;
	private final List<Java.CompilationUnit> uncompileUnits;
	private final List<ClassFile> classFiles;

	// controls which debugging information is passed to Janino
	private static final boolean debugSource	= CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("source");
	private static final boolean debugLines 	= CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("lines");
	private static final boolean debugVars  	= CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("vars");

	public JaninoCompiler(List<Java.CompilationUnit> units, ClassLoader optionalParentClassLoader) {

		this.uncompileUnits = units;
		this.compiledUnits = new ArrayList<UnitCompiler>();
		this.classFiles = new ArrayList<ClassFile>();

		// With no parent given, the current thread's context class loader is used.
		this.iClassLoader = new CompilerIClassLoader(optionalParentClassLoader != null ? optionalParentClassLoader : Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Compiles the compilation units provided to the constructor.
	 */
	public void compile() throws CompileException {
		for (Java.CompilationUnit unit : uncompileUnits) {
			// Every unit gets a UnitCompiler before any is compiled, so lookups during compilation
			// can find classes declared in any unit through compiledUnits.
			compiledUnits.add(new UnitCompiler(unit, iClassLoader));
		}

		for (UnitCompiler uc : compiledUnits) {
			try {
				// Class files are appended in unit order.
				Util.addAll(classFiles, uc.compileUnit(debugSource, debugLines, debugVars));
			} catch (Throwable t) {
				// On any failure the failing unit can be unparsed to stderr for inspection; the
				// same Throwable is then rethrown unchanged.
				if (CompilerProperties.getInstance().CODEGEN.PRINT_GENNED_CODE) {
					System.err.println("------involved file------");
					UnparseVisitor.unparse(uc.getCompilationUnit(), new BufferedWriter(new OutputStreamWriter(System.err)));
					System.err.println("------end involved file------");
				}
				throw t;
			}
		}
	}


	/**
	 * Returns the results of compiling the units provided to the constructor.
	 */
	public List<ClassFile> getCompilationResults() {
		// The live list, which stays empty until compile runs.
		return classFiles;
	}

	/**
	 * The class loader used by janino during the compilation process. Lets Janino find classes defined in any of the compilation units being compiled.
	 */
	private class CompilerIClassLoader extends IClassLoader {

		public CompilerIClassLoader(ClassLoader parentIClassLoader) {
			// Names not resolved here fall back to the parent class loader, wrapped as an
			// IClassLoader.
			super(new ClassLoaderIClassLoader(parentIClassLoader));
			super.postConstruct();
		}

		@Override
		protected IClass findIClass(String type) throws ClassNotFoundException {

			// Worked example: for a nested class a.b.Outer$Inner, className is "a.b.Outer$Inner",
			// qualifiedTopName is "a.b.Outer" and unqualifiedTopName is "Outer".
			final String className = Descriptor.toClassName(type);
			final String packageName = Descriptor.getPackageName(type);
			final int idx = className.indexOf('$');
			final String qualifiedTopName = idx == -1 ? className : className.substring(0, idx);
			final int idx1 = qualifiedTopName.lastIndexOf('.');
			final String unqualifiedTopName = idx1 == -1 ? qualifiedTopName : qualifiedTopName.substring(idx1 + 1);

			// Names in java packages are never searched for among the generated units.
			if (className.startsWith("java.")) {
				return null;
			}

			for (UnitCompiler uc : compiledUnits) {
				// Units are searched by top-level name first; for a nested name the nested class
				// is looked up in the same unit, and null is returned if it is absent there.
				IClass res = uc.findClass(qualifiedTopName);
				if (res != null) {
					if (!className.equals(qualifiedTopName)) {
						res = uc.findClass(className);
						if (res == null) return null;
					}
					// The found class is registered with this loader before being returned.
					defineIClass(res);
					return res;
				}
			}


			// This logic looks for a given package member in all the compilation units provided to the compile operation.
			for (Java.CompilationUnit cu : uncompileUnits) {
				boolean match;
				// A unit without a package declaration matches only a request with no package.
				if (cu.optionalPackageDeclaration == null)
					match = packageName == null;
				else
					match = cu.optionalPackageDeclaration.packageName.equals(packageName);
				if (match && cu.getPackageMemberTypeDeclaration(unqualifiedTopName) != null) {
					// A matching unit not yet wrapped gets a UnitCompiler here and is added to
					// compiledUnits, so later lookups find it in the first loop.
					UnitCompiler uc = new UnitCompiler(cu, iClassLoader);
					compiledUnits.add(uc);
					IClass res = uc.findClass(className);
					if (res == null) return null;
					defineIClass(res);
					return res;
				}
			}
			// Null tells the caller the type is not declared in any of these units.
			return null;
		}
	}
}
