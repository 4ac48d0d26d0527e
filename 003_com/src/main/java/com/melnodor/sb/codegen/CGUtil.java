/*
 * Helper functions for code generation. They build mangled names and Java identifiers, map classes
 * and class names to source type names and file paths, join strings, create directories, and add
 * statements to generated blocks that do or do not throw. One shared temporary directory is
 * created on first request and, when the compiler properties ask for it, removed at shutdown. A
 * debug section puts the system properties into a javac compile that keeps its sources.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.Md5Helper;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.codehaus.commons.compiler.Location;

/*-- Utility methods for the code-generation development.
 *
 * <p>
 * A collection of helper functions.
 * This class is basically a C-style package of functions... so not all
 * necessarily make good Java programming.
 * </p>
--*/
public final class CGUtil {

    /**
     * The name is "_SB_", then the mangled string form of the expression, then the index and field
     * numbers joined by underscores. With index 3 and field 0 the result is "_SB_<mangled>_3_0".
     */
    public static final String generateMangledName(CExpr expr, int indexNumber, int fieldIndex) {
        String mangled = AppGenUtil.mangle(expr.getStringRep());
        return "_SB_" + mangled + "_" + indexNumber + "_" + fieldIndex;
    }

    /**
     * Same format as the CExpr overload, so an expression whose getStringRep equals this string
     * gives the same name.
     */
    public static final String generateMangledName(String expr, int indexNumber, int fieldIndex) {
        String mangled = AppGenUtil.mangle(expr);
        return "_SB_" + mangled + "_" + indexNumber + "_" + fieldIndex;
    }

    /**
     * Holds the one temporary directory for the process; createTempDirectory and the shutdown hook
     * guard it with the class lock.
     */
    private static File temporaryDirectory = null;
    /**
     * Creates the directory lazily on the first call; later calls return the same File. Holding
     * the class lock keeps two threads from each creating a directory.
     */
    public static File createTempDirectory() {
        synchronized (CGUtil.class) {
            if (temporaryDirectory == null) {
                temporaryDirectory = Util.createTempDirectory(".sb-XXXXXXXX");
                // A cleanup hook is registered only when DELETE_TEMP_DIR is set, and only on the
                // first creation, so at most one hook is registered.
                if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR) {
                    Shutdown.addShutdownHook(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The hook takes the same lock as the creator, so a directory is
                                // not removed while it is being handed out.
                                synchronized (CGUtil.class) {
                                    try {
                                        Util.removeAll(temporaryDirectory);
                                    } finally {
                                        // Resetting to null in finally means a later call creates
                                        // a new directory even if the removal failed.
                                        temporaryDirectory = null;
                                    }
                                }
                            }
                        });
                }
                return temporaryDirectory;
            } else {
                return temporaryDirectory;
            }
        }
    }


    /**
     * Only JaninoUtil.StackFrameLocations carries comments; any other Location, including null,
     * gives the empty string.
     */
    static String buildComment(Location location) {
        String comment = ""; // no comment
        if (location instanceof JaninoUtil.StackFrameLocations) {
            List<String> comments = ((JaninoUtil.StackFrameLocations)location).getComments();
            StringBuilder builder = new StringBuilder();
            // Each comment becomes its own line with a leading space and a trailing newline, so
            // comments "a" and "b" give " a\n b\n".
            for (String c : comments) {
                builder.append(' ').append(c).append("\n");
            }
            comment = builder.toString();
        }
        return comment;
    }

    /*
     * Calculates the MD5 on given seed string.
     */
    public static String getMD5(
            final String seed
            ) {
        // A null or empty seed is only logged at debug level with a stack trace; hashing then goes
        // on with that seed.
        if ((seed == null) || seed.isEmpty()) {
            Msg.debug(new Throwable("Getting MD5 for null or emptry string ["+seed+"]"));
        }
        Md5Helper md5 = new Md5Helper();
        md5.update(seed);
        return md5.toHexString();
    }
    
    public static String join(String delim, List<String> entries) {
        return join(delim, entries.toArray());
    }
    
    private static String join(String delim, Object[] entries) {
        return join(delim, entries, 0, entries.length);
    }
    
    /**
     * len is used as an exclusive end index, not a count: join(",", [a,b,c], 1, 3) gives "b,c".
     * The delimiter goes before every entry but the first one taken.
     */
    private static String join(String delim, Object[] entries, int offset, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < len; ++i) {
            if (i != offset) out.append(delim);
            out.append(entries[i]);
        }
        return out.toString();
    }
    
    /**
     * Same rule as the array form: offset is the first index, len the exclusive end, and an empty
     * range gives "".
     */
    public static String join(String delim, List<String> entries, int offset, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < len; ++i) {
            if (i != offset) out.append(delim);
            out.append(entries.get(i));
        }
        return out.toString();
    }
    
    /**
     * The directory must not already exist; an existing one is an error. The parent must exist,
     * because only File.mkdir is used.
     */
    public static void mkdir(File dir) throws IOException {
        Msg.debug("create dir: {0}", dir.getCanonicalPath());
        if (dir.exists())
            throw new IOException("Unable to create directory "+dir.getCanonicalPath()+": directory exists");
        if (!dir.mkdir())
            throw new IOException("Unable to create directory "+dir.getCanonicalPath());
    }
    
    /**
     * Like mkdir, except that missing parents are created too. An existing target still throws.
     */
    public static void mkdirs(File dir) throws IOException {
        Msg.debug("create dir: {0}", dir.getCanonicalPath());
        if (dir.exists())
            throw new IOException("Unable to create directory "+dir.getCanonicalPath()+": directory exists");
        if (!dir.mkdirs())
            throw new IOException("Unable to create directory "+dir.getCanonicalPath());
    }
    
    /**
     * Array types recurse on the component type and add "[]" per level, so int[][] gives
     * "int[][]". Nested class names have '$' replaced by '.', so a.B$C gives "a.B.C".
     */
    public static String toJavaLanguageType(Class<?> clazz) {
        return (clazz.isArray()
                    ? (toJavaLanguageType(clazz.getComponentType()) + "[]")
                    : clazz.getName().replace('$', '.'));
    }


    public static String classNameToPath(String className,
            String suffix) {
        // Package dots become the platform separator, so "a.b.C" with ".java" gives "a/b/C.java"
        // on Unix.
        return className.replace('.', File.separatorChar) + suffix;
    }


    /**
     * Add a Stmt to a StBlock that pretends to throw the exception
     * specified, but doesn't. The pretend Stmt is inside a if (false)
     * to prevent compile-time unreachable code errors.
     */
    public static void pretendToThrow(
            Class<? extends Throwable> exception,
            CG.StmtContainer block) {
        // The literal false condition is added with addConditionNoOptimize so that the branch is
        // kept and the throw remains in the generated code without running.
        CG.If anIf = new CG.If();
        anIf.addConditionNoOptimize(CG.literal(false)).add(new CG.Throw(exception, CG.literal("")));
        block.add(anIf);
    }


    /**
     * Add a Stmt to a StBlock that throws the exception specified,
     * wrapped in an if (true) so that following code is not treated
     * as unreachable.
     */
    public static void stealthThrow(
            CG.StmtContainer block,
            Class<? extends Throwable> exception,
            String message) {
        // The if is added to the block before its condition and throw are filled in; it refers to
        // the same object, so the order does not change the result.
        CG.If anIf = new CG.If();
        block.add(anIf);
        anIf.addConditionNoOptimize(CG.literal(true)).add(new CG.Throw(exception, message));
    }

    /**
     * Invalid characters are written as their hex code, and a leading underscore is added when the
     * first character cannot start an identifier. "1a-b" gives "_1a0x2d_b"; an empty input gives
     * "_EMPTY".
     */
    public static String forceJavaIdentifier(String raw) {
        StringBuilder buf = new StringBuilder();
        if (Util.isEmpty(raw)) return "_EMPTY";
        if (!Character.isJavaIdentifierStart(raw.charAt(0))) {
            buf.append("_");
        }
        for (char ch : raw.toCharArray()) {
            if (Character.isJavaIdentifierPart(ch)) {
                buf.append(ch);
            } else {
                buf.append("0x").append(Integer.toHexString((int) ch)).append("_");
            }
        }
        return buf.toString();
    }

    /* ---------------------------------------------------------------------------------------
     * T O   D E B U G
     * ---------------------------------------------------------------------------------------
     * Functions helpful during development or debugging.
     */

    /**
     * Sets the compiler properties to compile using javac and keep the sources.
     */
    public static void compileWithJavac() {
        // Falls back to target/generated-source when no source directory is configured; the bin
        // directory sits beneath it.
        String sourceDirectory = CompilerProperties.getInstance().CODEGEN.SRC_DIR;
        if (sourceDirectory == null) sourceDirectory = "target/generated-source";
        String binPath = sourceDirectory + "/bin";
        // The result of mkdir is ignored, so an existing bin directory is accepted.
        new File(binPath).mkdir();

        setCompilerProp("streambase.codegen.keepsources",       "true");
        setCompilerProp("streambase.codegen.keepclasses",       "true");
        setCompilerProp("streambase.codegen.bindir",            binPath);
        // Sets the bytecode generation method to javac by the enum constant's name, so the value
        // always matches a valid GenerationMethod.
        setCompilerProp("streambase.codegen.generate-bytecodes", CompilerProperties.Codegen.GenerationMethod.javac.name());
        setCompilerProp("streambase.codegen.digest-type-names", "true");
        setCompilerProp("streambase.codegen.comment-statements","auto");
        setCompilerProp("streambase.codegen.unique-dir",        "false");

        setCompilerProp("streambase.codegen.srcdir",            sourceDirectory);
        setCompilerProp("streambase.codegen.cachedir",          sourceDirectory +"/cache");

        // allow cleaning
        setCompilerProp("streambase.codegen.freshsrcdir",       "true");
        setCompilerProp("streambase.codegen.compile-debug",     "-g");
        setCompilerProp("streambase.codegen.compileinprocess",  "true");
        setCompilerProp("streambase.codegen.mangle-legibly",    "true");
    }


    private static void setCompilerProp(String key, String value) {
        Util.setProperty(key,value);
    }


    /**
     * Undo the artificial environment.
     */
    public static void clearArtificial() {
        Util.clearArtificialEnvironment();
    }

}
