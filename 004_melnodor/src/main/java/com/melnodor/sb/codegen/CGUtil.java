/*
 * Static helpers for code generation. They build mangled member names, keep one temporary
 * directory for the process, turn Janino locations into comment text, hash and join strings, and
 * create directories with strict checks. They also map classes to Java source type names and
 * paths, and add throw statements to generated blocks. Other helpers force any string into a legal
 * identifier and preset the properties for a javac-based, source-keeping compile. The only shared
 * state is the temporary directory, which is guarded by the class lock.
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

public final class CGUtil {

	/**
	 * The result is "_SB_" + mangled text + "_" + indexNumber + "_" + fieldIndex; for index 3 and
	 * field 1 it ends in "_3_1". The mangled part comes from the expression's string form.
	 */
	public final static String generateMangledName(final CExpr expr,
													final int indexNumber,
													final int fieldIndex)
	{
		final String mangled = AppGenUtil.mangle(expr.getStringRep());
		
		return "_SB_"+mangled+"_"+indexNumber+"_"+
									fieldIndex;
	}
	
 
	/**
	 * Gives the same format as the CExpr overload, but mangles the given string directly.
	 */
	public final static String generateMangledName(final String expr,
                                                   final int indexNumber,
                                                   final int fieldIndex)
	{
		final String mangled = AppGenUtil.mangle(expr);
		
		return "_SB_"+mangled+"_"+indexNumber+"_"+
									fieldIndex;
	}
	
	/**
	 * Null until the first request and again after the shutdown hook runs; it is only read or
	 * written under the CGUtil class lock.
	 */
	private static File temporaryDirectory = null;
    
	public static File createTempDirectory()
	{
		// Make a temporary directory (shared by all)
		synchronized (CGUtil.class) {
			// Only the first caller creates the directory and registers the hook, so every later
			// caller gets the same File.
			if (CGUtil.temporaryDirectory == null) {
				CGUtil.temporaryDirectory =
					Util.createTempDirectory(".sb-XXXXXXXX");
		    
				// Add a shutdown hook to destroy the file.
				if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR) {
					Shutdown.addShutdownHook(new Runnable() {
						@Override public void run()
						{
							synchronized (CGUtil.class) {
								// The finally block clears the field even if the removal throws,
								// so a later call under the lock creates a new directory.
								try {Util.removeAll(CGUtil.temporaryDirectory);}
								finally {CGUtil.temporaryDirectory = null;}
							}
						}
					});
				}
			}
			return CGUtil.temporaryDirectory;
		}
	}
	
	static String buildComment(Location location)
	{
	    String comment = "";
        // Only StackFrameLocations carry comments; any other location, and null, gives "".
        if (location instanceof JaninoUtil.StackFrameLocations) {
            List<String> comments = ((JaninoUtil.StackFrameLocations) location).getComments();
            StringBuilder builder = new StringBuilder();
            for (String c : comments) {
                // Each comment becomes its own line with a leading space: ["a", "b"] gives " a\n
                // b\n".
                builder.append(' ');
                builder.append(c);
                builder.append("\n");
            }
            comment = builder.toString();
        }
        return comment;
	}
	
	public static String getMD5 (String seed) {
	    // A null or empty seed is not rejected. A Throwable is logged at debug level so that the
	    // stack shows which caller passed it.
	    if (seed == null || seed.isEmpty()) {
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
     * Here len works as an end index: the loop runs from offset up to, but not including, len. A
     * delimiter goes before every element except the first, so "," over [a, b, c] gives "a,b,c",
     * and an empty range gives "".
     */
    private static String join(String delim, Object[] entries, int offset, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < len; i++) {
            if (i != offset)
                out.append(delim);
            out.append(entries[i]);
        }
        return out.toString();
    }

    public static String join(String delim, List<String> entries, int offset, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < len; i++) {
            if (i != offset)
                out.append(delim);
            out.append(entries.get(i));
        }
        return out.toString();
    }
    
    public static void mkdir(File dir) throws IOException {
        Msg.debug("create dir: {0}", dir.getCanonicalPath());
        // Unlike File.mkdir, a directory that already exists counts as an error.
        if (dir.exists())
            throw new IOException("Unable to create directory " + dir.getCanonicalPath() + ": directory exists");
        if (!dir.mkdir())
            throw new IOException("Unable to create directory " + dir.getCanonicalPath());
    }

    public static void mkdirs(File dir) throws IOException {
        Msg.debug("create dir: {0}", dir.getCanonicalPath());
        if (dir.exists())
            throw new IOException("Unable to create directory " + dir.getCanonicalPath() + ": directory exists");
        // mkdirs also creates missing parents; the directory itself must still be new.
        if (!dir.mkdirs())
            throw new IOException("Unable to create directory " + dir.getCanonicalPath());
    }
    
    public static String toJavaLanguageType(Class<?> clazz) {
        // Array types are handled by recursion on the component type, so int[][] gives "int[][]".
        if (clazz.isArray()) {
			return toJavaLanguageType(clazz.getComponentType()) + "[]";
		} else {
			// Each '$' becomes '.', so the nested class name "java.util.Map$Entry" gives
			// "java.util.Map.Entry".
			return clazz.getName().replace('$', '.');
		}
    }
    
    public static String classNameToPath(String className, String suffix) {
        // With '/' as the separator, "a.b.C" and ".java" give "a/b/C.java".
        return className.replace('.', File.separatorChar) + suffix;
    }
    
    /**
     * Adds if (false) throw new exception(""); to the block. The throw is in the generated code
     * but never runs.
     */
    public static void pretendToThrow(Class<? extends Throwable> exception, CG.StmtContainer block) {
        CG.If anIf = new CG.If();
        anIf.addConditionNoOptimize(CG.literal(false))
            .add(new CG.Throw(exception, CG.literal("")));
        block.add(anIf);
    }
    
    /**
     * Adds a throw that always runs. Because it sits inside if (true), Java's reachability rules
     * still allow statements after it in the same block.
     */
    public static void stealthThrow(CG.StmtContainer block, Class<? extends Throwable> exception, String message) {
        CG.If anIf = new CG.If();
        block.add(anIf);
        anIf.addConditionNoOptimize(CG.literal(true))
            .add(new CG.Throw(exception, message));
    }

    public static String forceJavaIdentifier( String raw )
    {
        StringBuilder buf = new StringBuilder();

        // When Util.isEmpty reports the input empty, the fixed name "_EMPTY" is returned.
        if ( Util.isEmpty( raw ) ) return "_EMPTY";
        // A leading "_" makes a bad first character legal; the character itself is still handled
        // in the loop below.
        if ( !Character.isJavaIdentifierStart( raw.charAt( 0 ) ) ) buf.append( "_" );
        for( char ch: raw.toCharArray() )
        {
            // Illegal characters become "0x", then their hex code, then "_". So "1a-b" gives
            // "_1a0x2d_b".
            if (Character.isJavaIdentifierPart( ch ) ) buf.append( ch );
            else buf.append( "0x" ).append( Integer.toHexString( ch ) ).append( "_" );
        }

        return buf.toString();
    }

    /**
     * Compiles nothing itself. It records properties for a javac compile that keeps its sources
     * and classes in a fixed, non-unique directory tree: sources in the source directory (default
     * "target/generated-source"), classes in its "bin" child, cache in its "cache" child.
     */
    public static void compileWithJavac() {
        String sourceDirectory = CompilerProperties.getInstance().CODEGEN.SRC_DIR;
        if (sourceDirectory == null) {
            sourceDirectory = "target/generated-source";
        }
        String binPath = sourceDirectory + "/bin";
        new File(binPath).mkdir();
        CGUtil.setCompilerProp("streambase.codegen.keepsources", "true");
        CGUtil.setCompilerProp("streambase.codegen.keepclasses", "true");
        CGUtil.setCompilerProp("streambase.codegen.bindir", binPath);
        CGUtil.setCompilerProp("streambase.codegen.generate-bytecodes", CompilerProperties.Codegen.GenerationMethod.javac.name());
        CGUtil.setCompilerProp("streambase.codegen.digest-type-names", "true");
        CGUtil.setCompilerProp("streambase.codegen.comment-statements", "auto");
        CGUtil.setCompilerProp("streambase.codegen.unique-dir", "false");
        CGUtil.setCompilerProp("streambase.codegen.srcdir", sourceDirectory);
        CGUtil.setCompilerProp("streambase.codegen.cachedir", sourceDirectory + "/cache");
        CGUtil.setCompilerProp("streambase.codegen.freshsrcdir", "true");
        CGUtil.setCompilerProp("streambase.codegen.compile-debug", "-g");
        CGUtil.setCompilerProp("streambase.codegen.compileinprocess", "true");
        CGUtil.setCompilerProp("streambase.codegen.mangle-legibly", "true");
    }

    private static void setCompilerProp(String key, String value) {
        Util.setProperty(key, value);
    }
    
    /** Clears the static object used to denote that the environment is 
     *  artificial. */
    public static void clearArtificial() {
        Util.clearArtificialEnvironment();
    }
}
