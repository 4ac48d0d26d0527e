/*
 * Builds classes from CG declarations, compiles them in memory with JaninoCompiler, and loads the
 * bytecode through JarClassLoader. compile gathers the class's own compilation unit and any
 * further units the OptimizationContext collected, then forces the context's type promises before
 * compiling. One test runs a generated static method and checks its result. The other expects a
 * CompileException that carries the Location set on the method.
 */
package com.melnodor.sb.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.classloader.JarClassLoader;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.util.ClassFile;
import org.junit.Test;

/** Classes built with CG, compiled in memory by JaninoCompiler, as the application generators do. */
public class JaninoCompilerTest {
    private static JaninoCompiler compile(CG.MainClassDecl cls) throws CompileException {
        // The context is scoped to the class's package. Creating the main unit can add helper
        // units to it, so getCompUnits is read only after createCompilationUnit.
        OptimizationContext opCtxt = new OptimizationContext(cls.type.getPackage());
        List<Java.CompilationUnit> units = new ArrayList<Java.CompilationUnit>();
        units.add(cls.createCompilationUnit(opCtxt));
        units.addAll(opCtxt.getCompUnits());
        // Pending type promises are forced after both unit lists are gathered and before the
        // compiler runs.
        opCtxt.forceAllTypePromises();
        // Types the generated code refers to are resolved through the test's class loader.
        JaninoCompiler jc = new JaninoCompiler(units, JaninoCompilerTest.class.getClassLoader());
        jc.compile();
        return jc;
    }

    @Test
    public void generatedMethodCompilesLoadsAndComputes() throws Exception {
        CG.MainClassDecl cls = new CG.MainClassDecl(CG.Type.forName("sbtest.gen.Calc"), Modifier.PUBLIC);
        CG.VarDecl x = new CG.VarDecl(int.class, "x");
        CG.VarDecl y = new CG.VarDecl(int.class, "y");
        // This declares static int calc(int x, int y). The same VarDecl objects serve as
        // parameters and as expressions in the body.
        CG.MethodDecl calc = new CG.MethodDecl("calc", Modifier.PUBLIC | Modifier.STATIC, int.class, x, y);
        // The body is return x * y + 1, so the call below with 6 and 7 gives 6 * 7 + 1 = 43.
        calc.add(new CG.Return(CG.Op.ADD(CG.Op.MULTIPLY(x, y), CG.literal(1))));
        cls.add(calc);

        Map<String, byte[]> classes = new HashMap<String, byte[]>();
        // Each compiled class is keyed by its class name with its bytes, the form addToClassPath
        // takes below.
        for (ClassFile cf : compile(cls).getCompilationResults()) {
            classes.put(cf.getThisClassName(), cf.toByteArray());
        }
        JarClassLoader loader = new JarClassLoader(getClass().getClassLoader(), "test");
        loader.addToClassPath(classes, Collections.emptyMap());
        Object ret = loader.loadClass("sbtest.gen.Calc").getMethod("calc", int.class, int.class).invoke(null, 6, 7);
        assertEquals(43, ret);
    }

    @Test
    public void generatedMethodWithoutReturnFailsAtItsLocation() throws Exception {
        CG.MainClassDecl cls = new CG.MainClassDecl(CG.Type.forName("sbtest.gen.Broken"), Modifier.PUBLIC);
        // The method is declared to return int but is given no statements, so compilation must
        // fail.
        CG.MethodDecl broken = new CG.MethodDecl("broken", Modifier.PUBLIC | Modifier.STATIC, int.class);
        broken.setLocation(new Location("app.sbapp", 12, 3));
        cls.add(broken);
        try {
            compile(cls);
            fail();
        } catch (CompileException e) {
            assertEquals("app.sbapp", e.getLocation().getFileName());
            assertEquals(12, e.getLocation().getLineNumber());
            assertTrue(e.getMessage(), e.getMessage().contains("must return a value"));
        }
    }
}
