/*
 * Turns generated class declarations into loadable code by one of three configured routes: writing
 * Java source and running ecj or javac, either in this JVM through reflection or as a child
 * process, or compiling the syntax trees in memory with Janino. generateBinaryClasses drives each
 * run. Results end up either as class files under a bin directory or as bytes in an
 * InMemoryClassDefs, which can then build a JarClassLoader, write a jar or save a directory tree.
 * createJar separately packages a bin directory with the jar tool. Two static fields span all
 * calls: toolsLoader, a cached loader shared by the in-process compiler and jar paths, and
 * compiledYet, which lets getSrcDir clean the source directory on its first call only.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DelegateClassLoader;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.JVMInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProcessReader;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;
import org.codehaus.janino.Unparser;
import org.codehaus.janino.util.ClassFile;

/**
 * The main functions in this class form a pipeline.  They are:
 * 1.  Create Java files from compilation units;
 * 2.  Compile the Java files into class files; and
 * 3.  package up the class files into a jar file.
 * The methods in this class are responsible for packaging up the janino
 * compilation units (either as Java files, as class files, or as in-memory
 * class definitions if the classes are not going to be saved on disk).
 */
public class CGCompiler
{
    // arbitrary path to write the manifest
    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    // Heap limits for an external javac: no less than 256 MB,
    // and no more than 4GB.
    private static final long MINIMUM_JAVAC_MX = 256 * 1024 * 1024;
    /**
     * The L suffix makes the product a long; in int arithmetic 4096 * 1024 * 1024 is 2^32 and
     * would overflow to zero.
     */
    private static final long MAXIMUM_JAVAC_MX = 4096L * 1024 * 1024;

    // Initial heap size for an external javac
    private static final long JAVAC_MS = 64 * 1024 * 1024;

    /**
     * Builds the two -J options that an external javac launcher hands to its own JVM: a fixed 64
     * MB initial heap and a maximum heap. The options are only added for the external-process
     * route in compileSrcWithJavac.
     */
    public static List<String> getJavacMemoryOptions()
    {
        String mx;
        // A configured value is passed through verbatim, so it may use any unit the JVM accepts
        // and is not clamped to the 256 MB to 4 GB range.
        if (CompilerProperties.getInstance().CODEGEN.MAXIMUM_JAVAC_MX != null)
        {
            mx = CompilerProperties.getInstance().CODEGEN.MAXIMUM_JAVAC_MX;
        }
        else
        {
            // Without a configured value, this JVM's own heap limit is clamped into range. For
            // example, 8 GB becomes 4294967296 and 128 MB becomes 268435456. Long.MAX_VALUE, which
            // maxMemory reports when there is no limit, also clamps to 4 GB.
            long sysMx = Runtime.getRuntime().maxMemory();
            long desiredMx = Math.max(MINIMUM_JAVAC_MX,
                        Math.min(MAXIMUM_JAVAC_MX, sysMx));
            // A plain byte count with no unit suffix, which -Xmx reads as bytes.
            mx = String.valueOf(desiredMx);
        }

        // Arrays.asList gives a fixed-size list; callers only copy from it with addAll, never add
        // to it. The results are "-J-Xms67108864" and "-J-Xmx" plus the chosen value.
        return Arrays.asList(new String[] {
                "-J-Xms" + JAVAC_MS,
                "-J-Xmx" + mx
        });
    }

    /**
     * Generate Java classes from the compilation and save them either to
     * the bin dir or return them in InMemoryClassDefs
     *
     * @param compUnit the compilation unit
     * @param parentLoader the parent for the classloader
     * @param relativeSrcDir the source dir, relative to the configured source root
     * @param relativeBinDir the bin dir, relative to the configured bin root
     * @return classes as a map if CompilerProperties.KEEP_CLASSES is false
     * with bytecode generation, otherwise null
     */
    protected static InMemoryClassDefs generateBinaryClasses
                (final CompilationUnit compUnit, ClassLoader parentLoader,
                 final String relativeSrcDir, final String relativeBinDir)
    throws CompileException, IOException,
           FileNotFoundException, CompilationException,
           MalformedURLException
    {
        // Entry point of the pipeline. Each top-level declaration is turned into a Janino
        // compilation unit through one shared OptimizationContext, which can add extra units of
        // its own. All of those units are then compiled by the configured method.
        List<CG.TopClassDecl> classes = compUnit.getTopClassDecls();

        // get a package name for the class that can be used for naming
        OptimizationContext opCtxt;
        // The package of the first class names the optimization context; an empty class list falls
        // back to the default package "".
        if (classes.isEmpty())
            opCtxt = new OptimizationContext("");
        else
            opCtxt = new OptimizationContext(classes.get(0).type.getPackage());

        File srcDir = null;

        Msg.debug2("compilation method: " + CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD);

        // GENERATION_METHOD selects the route. ecj and javac leave their results as class files on
        // disk and return null. bytecode returns null only when KEEP_CLASSES is set.
        switch (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD)
        {
            case ecj:
            // ecj and javac share this source-on-disk route and differ only inside
            // compileSrcWithJavac.
            case javac:
            {
                List<File> javaOutputFiles = new ArrayList<File>();
                List<File> classesToBeCompiled = new ArrayList<File>();
                srcDir = getSrcDir(relativeSrcDir);
                // Only the synthetic all-classes file goes on the compiler command line.
                // compileSrcWithJavac puts srcDir on the classpath, so javac finds every other
                // generated source through the class literals that file references.
                classesToBeCompiled.add(
                        processClasses4Javac(classes, srcDir, opCtxt,
                                             javaOutputFiles));
                // Extra units collected by opCtxt while the top classes were converted must be
                // read after processClasses4Javac has run. They are recorded in javaOutputFiles
                // only so that they can be deleted later.
                for (Java.CompilationUnit cu : opCtxt.getCompUnits())
                {
                    javaOutputFiles.add(createJavaFile(srcDir, cu));
                }
                opCtxt.forceAllTypePromises();
                compileSrcWithJavac(parentLoader, srcDir,
                                    getBinDir(relativeBinDir),
                                    classesToBeCompiled);
                // When sources are not kept, a directory made under a temporary root (no SRC_DIR
                // configured) is deleted whole. Under a configured SRC_DIR only the files recorded
                // in javaOutputFiles are deleted, so other content there survives.
                if (!CompilerProperties.getInstance().CODEGEN.KEEP_SOURCES)
                {
                    if (Util.isEmpty(CompilerProperties.getInstance().CODEGEN.SRC_DIR))
                    {
                        Util.deleteDir(srcDir);
                    }
                    else
                    {
                        for (File file : javaOutputFiles)
                        {
                            file.delete();
                        }
                    }
                }
                // Class files are already in the bin directory, so nothing is returned in memory.
                return null;
            }

            case bytecode:
            {
                // Units for the top classes are created first; only then is opCtxt asked for the
                // extra units it built along the way, so this order must be kept.
                List<Java.CompilationUnit> compUnits = new ArrayList<Java.CompilationUnit>();
                for (CG.TopClassDecl decl : classes)
                {
                    Java.CompilationUnit cu = decl.createCompilationUnit(opCtxt);
                    compUnits.add(cu);
                }
                compUnits.addAll(opCtxt.getCompUnits());
                opCtxt.forceAllTypePromises();

                // Sources written here are for inspection only; Janino compiles the in-memory
                // units, not these files.
                if (CompilerProperties.getInstance().CODEGEN.KEEP_SOURCES)
                {
                    srcDir = getSrcDir(relativeSrcDir);
                    for (Java.CompilationUnit cu : compUnits)
                    {
                        createJavaFile(srcDir, cu);
                    }
                }

                // Dumps every unit to standard output, each one preceded by a separator and its
                // file name.
                if (CompilerProperties.getInstance().CODEGEN.DEBUG_JANINO_SOURCE)
                {
                    Writer w = new BufferedWriter(
                                        new OutputStreamWriter(System.out));
                    for (Java.CompilationUnit cu : compUnits)
                    {
                        w.write("\n--------------" +
                                "\nCompilation unit's optional name: " +
                                cu.optionalFileName);
                        Unparser.unparse(cu, w);
                    }
                }
                // parentLoader is handed to the Janino wrapper together with all units, so they
                // are compiled in one call.
                JaninoCompiler jc = new JaninoCompiler(compUnits,
                                                       parentLoader);
                jc.compile();

                // now save the class files to disk, or return the classes
                List<ClassFile> results = jc.getCompilationResults();
                // With KEEP_CLASSES, each class goes into the bin directory at a path derived from
                // its name, and null is returned. Otherwise the bytes are kept in memory.
                if (CompilerProperties.getInstance().CODEGEN.KEEP_CLASSES)
                {
                    File binDir = getBinDir(relativeBinDir);
                    for (ClassFile cf : results)
                    {
                        File classFile = new File(binDir,
                                CGUtil.classNameToPath(
                                    cf.getThisClassName(), ".class"));
                        // Package segments become nested directories, which must exist before the
                        // file is opened.
                        Util.mkdirs(classFile.getParentFile());
               
                        // try-with-resources closes, and so flushes, the buffered stream even when
                        // store throws.
                        try (OutputStream os = new BufferedOutputStream
                            (new FileOutputStream(classFile)))
                        {
                            cf.store(os);
                        }
                    }
                    return null;
                }
                else
                {
                    // Bytes are keyed by fully qualified class name, as newClassLoader, writeToJar
                    // and saveToDir expect.
                    InMemoryClassDefs classDefs = new InMemoryClassDefs();
                    for (ClassFile cf : results)
                    {
                        classDefs.addClass(cf.getThisClassName(),
                                           cf.toByteArray());
                    }
                    return classDefs;
                }
            }


            // Reached for any GENERATION_METHOD value not handled above.
            default:
                throw new RuntimeException(MessageFormat.format(
                        "Unsupported generation method: {0}",
                        CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD));
        }
    }

    /**
     * Writes each top class to its own source file and builds a synthetic class in package
     * sb.javac. Its methods assign each class literal to one field, so compiling that single file
     * makes javac reach every generated class. The file of the synthetic class is returned.
     * Assignments are spread over methods allClasses, allClasses1, allClasses2 and so on, to keep
     * each method body bounded.
     */
    private static File processClasses4Javac(final List<CG.TopClassDecl> classes,
                                             File srcDir,
                                             OptimizationContext opCtxt,
                                             List<File> javaOutputFiles)
    throws IOException, CompileException
    {
        // Limit checked against the running count. Since the count is compared before it is
        // incremented, a new method starts once the old value exceeds 5000, so each method holds
        // 5002 assignments.
        final int maximumClassesPerMethod = 5 * 1000;
        int classCount = 0;
        int methodCount = 0;
        // The simple name comes from AppGenUtil.mangleUnique; the package is fixed.
        String className = "sb.javac." + AppGenUtil.mangleUnique("AllClasses");
        String methodName = "allClasses";

        CG.MainClassDecl allClassesDecl = new CG.MainClassDecl(CG.Type.forName(className), 2);
        CG.MethodDecl method = new CG.MethodDecl(methodName, 2, void.class);
        allClassesDecl.add(method);
        // One field, clazz, is the target of every assignment. Its value is never read; what
        // matters is the class reference each literal creates.
        CG.FieldDecl classDecl = new CG.FieldDecl(Class.class,
                                                  "clazz",
                                                  2);
        allClassesDecl.add(classDecl);

        for (CG.TopClassDecl decl : classes)
        {
            Java.CompilationUnit cu = decl.createCompilationUnit(opCtxt);
            File javaOutputFile = createJavaFile(srcDir, cu);            
            // The duplicate check runs only when assertions are enabled; otherwise a repeated file
            // is simply listed twice.
            assert !javaOutputFiles.contains(javaOutputFile)
                    : Msg.format("Duplicate java file {0}", javaOutputFile);
            javaOutputFiles.add(javaOutputFile);
            // Adds a statement of the form clazz = SomeGeneratedClass.class to the current method.
            method.add(classDecl.assign(decl.type.toClassExpr()));

            // When a method is full, a new one is added and the counter reset. This can leave a
            // last method with no statements if the list ends right after a split.
            if (classCount++ > maximumClassesPerMethod)
            {
                methodCount++;
                method = new CG.MethodDecl(methodName + methodCount,
                                           2,
                                           void.class);
                allClassesDecl.add(method);
                classCount = 0;
            }
        }
        // The synthetic class is converted through the same opCtxt, so any extra units it creates
        // are written by the caller's getCompUnits loop as well.
        Java.CompilationUnit cu = allClassesDecl.createCompilationUnit(opCtxt);

        return createJavaFile(srcDir, cu);
    }

    /**
     * Unparses one compilation unit to srcDir plus the unit's optionalFileName, a relative path
     * that includes package directories. With COMMENT_STATEMENTS set, LocatedUnparseVisitor does
     * the unparsing instead of the plain Unparser.
     */
    private static File createJavaFile(File srcDir, final Java.CompilationUnit cu)
    throws IOException
    {
        // place outputFile in appropriate dir subdirectories
        File output = new File(srcDir, cu.optionalFileName);
        // Package subdirectories may not exist yet, so they are created before the writer opens
        // the file.
        Util.mkdirs(output.getParentFile());
        // FileWriter uses the platform default charset. Closing it in try-with-resources flushes
        // the text before the File is returned to the compiler steps.
        try (FileWriter fw = new FileWriter(output))
        {
            Unparser uv;
            if (CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS)
                uv = new LocatedUnparseVisitor(fw);
            else
                uv = new Unparser(fw);
            uv.unparseCompilationUnit(cu);
        }
        return output;
    }

    /**
     * Class to hold compilation results, which are the class bytes keyed by
     * fully qualified class name & the contents of the auxiliary data needed
     * by the application.
     */
    public static class InMemoryClassDefs
    {
        /**
         * Every put replaces by name, so adding the same class twice keeps only the last bytes.
         * HashMap iteration order decides the order of entries in saveToDir and writeToJar.
         */
        private final Map<String, byte[]> classMap = new HashMap<String, byte[]>();
        /**
         * Stays null until setAuxContent is called. Keys are archive paths such as MANIFEST_PATH,
         * and getAuxContent and writeToJar check for null first.
         */
        private Map<String, AuxData> auxData = null;

        /**
         * @param name - fully qualified class name
         * @param classBytes - class bytes to add to the in-memory jar
         */
        void addClass(String name, byte[] classBytes)
        {
            classMap.put(name, classBytes);
        }

        public void setAuxContent(Map<String, AuxData> auxContent)
        {
            // Keeps the given map itself, so removals made later through getAuxContents also
            // change the caller's map.
            auxData = auxContent;
        }

        /**
         * Returns null when no aux content is set or the key is absent. An IOException from
         * opening the content is rethrown as StreamBaseException.
         */
        public InputStream getAuxContent(String key) throws StreamBaseException
        {
            if (auxData != null && auxData.containsKey(key))
            {
                try
                {
                    return auxData.get(key).getContentStream();
                }
                catch (IOException e)
                {
                    throw new StreamBaseException(e);
                }
            }
            return null;
        }


        /**
         * Each call builds a new JarClassLoader over the current class bytes and aux data, with
         * the given parent for delegation.
         */
        public JarClassLoader newClassLoader(ClassLoader parentLoader)
        {
            JarClassLoader loader =
                new JarClassLoader(parentLoader, "Code Generation Class Loader");
            loader.addToClassPath(classMap, auxData);
            return loader;
        }

        /**
         * Reads the manifest stored under MANIFEST_PATH into CompilationInfo, labelled "(in
         * memory)" because no jar file exists. Read failures become unchecked exceptions.
         */
        public CompilationInfo getCompilationInfo()
        {
            try
            {
                Manifest man = new Manifest(auxData.get(MANIFEST_PATH).getContentStream());
                return new CompilationInfo(man, "(in memory)");
            }
            catch (IOException e)
            {
                throw new RuntimeException(
                        "Internal error: Manifest missing from compiled classes", e);
            }
            catch (StreamBaseException ex)
            {
                throw new RuntimeException(
                        "Internal error: Manifest missing from compiled classes", ex);
            }
        }

        /**
         * try-with-resources closes the JarOutputStream after writeToJar, which writes the zip
         * central directory and completes the archive.
         */
        public void createJar(File outputJar)
                throws StreamBaseException, IOException
        {
            try (JarOutputStream jarOut =
                    new JarOutputStream(new BufferedOutputStream(new FileOutputStream(outputJar))))
            {
                writeToJar(jarOut);
            }
        }

        /**
         * Writes aux entries at their keys under dir, then each class at its name with dots
         * replaced by slashes. For example, com.x.Foo becomes dir/com/x/Foo.class. Parent
         * directories are created first in both cases.
         */
        public void saveToDir(File dir)
        throws IOException
        {
            for (Map.Entry<String, AuxData> entry : auxData.entrySet())
            {
                InputStream in = entry.getValue().getContentStream();
                File out = new File(dir, entry.getKey());
                Util.mkdirs(out.getParentFile());
                Util.drainStream(in, out);
            }
            for (Map.Entry<String, byte[]> entry : classMap.entrySet())
            {
                String path = entry.getKey().replace('.', '/') + ".class";
                File out = new File(dir, path);
                Util.mkdirs(out.getParentFile());
                Util.writeFile(entry.getValue(), out);
            }
        }    

        /**
         * Writes the manifest first when present, because readers such as JarInputStream only
         * recognise a manifest at the start of the archive. Then come three directory entries, the
         * remaining aux entries, and finally every class.
         */
        public void writeToJar(JarOutputStream jarOut)
                throws StreamBaseException, IOException
        {
            // First the "jar aux" files
            if (auxData != null)
            {
                // Manifest is special - write it first
                if (auxData.containsKey(MANIFEST_PATH))
                {
                    writeStreamToJar(jarOut, MANIFEST_PATH,
                                     auxData.get(MANIFEST_PATH).getContentStream());
                }

                // These directory entries, marked by their trailing slash, are written whenever
                // aux data exists, even if nothing is stored under them. Each putNextEntry also
                // closes the entry before it.
                jarOut.putNextEntry(new ZipEntry("modules/"));
                jarOut.putNextEntry(new ZipEntry("resources/"));
                jarOut.putNextEntry(new ZipEntry("java-resources/"));

                for (Map.Entry<String, AuxData> entry : auxData.entrySet())
                {
                    // Omit the manifest - we already wrote it
                    if (!MANIFEST_PATH.equals(entry.getKey()))
                        writeStreamToJar(jarOut, entry.getKey(),
                                         entry.getValue().getContentStream());
                }
            }

            // Second the bytecodes for all the classes
            for (Map.Entry<String, byte[]> entry : classMap.entrySet())
            {
                // Class a.b.C becomes the entry a/b/C.class.
                String path = entry.getKey().replace('.', '/') + ".class";
                writeJarBytes(jarOut, path, entry.getValue());
            }
        }

      /**
       * Write the bytes into a zip file entry.
       * @param jarOut - Jar output stream
       * @param path - path for the entry
       * @param b - contents of the entry
       * @throws IOException
       */
      private void writeJarBytes(JarOutputStream jarOut, String path,
                                 byte[] b)
            throws IOException
        {
            // The uncompressed size is set before the entry is opened. The entry stays open until
            // the next putNextEntry or the stream's close.
            ZipEntry ze = new ZipEntry(path);
            ze.setSize(b.length);
            jarOut.putNextEntry(ze);
            jarOut.write(b);
        }

        /**
         * The size of a streamed entry is not known in advance, so the zip stream works it out as
         * the bytes are copied.
         */
        private void writeStreamToJar(JarOutputStream jarOut, String path,
                                      InputStream stream)
        throws IOException
        {
            ZipEntry ze = new ZipEntry(path);
            jarOut.putNextEntry(ze);
            RuntimeUtil.ioStreamCopy(stream, jarOut);
        }

        /**
       * Find and optionally remove the auxiliary content by id
       * @param removeFoundAuxContent - remove the entries that are found
       * @param pathWhiteList - list of path patterns.  Only paths that match
       * one or more of these patterns are eligible to be returned
       */
      public Map<String, AuxData> getAuxContents(boolean removeFoundAuxContent,
            String... pathWhiteList)
        {
            // Selects aux entries whose key starts with any of the given prefixes. For example,
            // "modules/" picks "modules/a.x". An empty prefix list selects nothing, while an
            // empty-string prefix selects everything.
            Map<String, AuxData> auxForPath = new HashMap<String, AuxData>();
            // Entries are removed through the iterator because removing them from the map during
            // iteration would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, AuxData>> iter = auxData.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, AuxData> entry = iter.next();
                for (String whiteListEntry : pathWhiteList)
                {
                    // Leaving the prefix loop after the first match also avoids a second
                    // iter.remove() on the same entry, which would throw IllegalStateException.
                    if (entry.getKey().startsWith(whiteListEntry))
                    {
                        auxForPath.put(entry.getKey(), entry.getValue());
                        if (removeFoundAuxContent)
                            iter.remove();
                        // an entry can only be taken (and removed) once
                        break;
                    }
                }
            }

            return auxForPath;
        }

      /**
       * Find and optionally remove the class
       * @param removeFoundClasses - remove the entries that are found
       * @param packageWhiteList - list of package patterns.  Only classes in
       * packages that match one or more of these packages are eligible
       * to be returned
       */
      public Map<String, byte[]> getClasses(boolean removeFoundClasses,
            String... packageWhiteList)
        {
            // Same selection as getAuxContents, but over class names. Matching is a plain string
            // prefix, so "com.a" also selects "com.ab.X" unless the prefix ends with a dot.
            Map<String, byte[]> classesForPackage = new HashMap<String, byte[]>();
            Iterator<Map.Entry<String, byte[]>> iter = classMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, byte[]> entry = iter.next();
                for (String whiteListEntry : packageWhiteList)
                {
                    // The first matching prefix wins, and the break keeps iter.remove() to one
                    // call per entry.
                    if (entry.getKey().startsWith(whiteListEntry))
                    {
                        classesForPackage.put(entry.getKey(), entry.getValue());
                        if (removeFoundClasses)
                            iter.remove();
                        // an entry can only be taken (and removed) once
                        break;
                    }
                }
            }

            return classesForPackage;
        }
    }


    /**
     * compile the given java source files.
     *
     * @param srcDir the directory containing the source code to compile
     * @param binDir the directory to put the compiled classes.
     * @param javaOutputFiles the java source code files to compile
     * @throws CompilationException if compilation fails
     * @throws IOException if unable to write to outputDir
     */
    private static void compileSrcWithJavac(ClassLoader parentLoader,
                                            File srcDir, File binDir,
                                            List<File> javaOutputFiles)
    throws IOException, CompilationException, MalformedURLException
    {
        // Declared outside the try so that the finally block can destroy an external compiler
        // process however the method exits; it stays null on the in-process route.
        ProcessReader process = null;

        try
        {
            // The classpath is the system class path, plus what the parent loader chain can see,
            // plus srcDir. The srcDir entry is what lets javac find the generated sources
            // referenced by the synthetic class.
            String classPath = addLoaderClassPath(parentLoader,
                                                  InternalProperties.System.CLASS_PATH);
            classPath = addPath(classPath, srcDir.getPath());

            String output;
            int ret = -1;
            long startTime;

            List<String> javacArgs = new ArrayList<String>();
            // The debug flag comes first, then the classpath, fixed 1.7 source and target levels,
            // the output directory, extra arguments and finally the source files.
            javacArgs.add(CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG);
            javacArgs.add("-classpath");
            javacArgs.add(classPath);

            final String targetJavaVersion = "1.7";
            javacArgs.add("-source");
            javacArgs.add(targetJavaVersion);
            javacArgs.add("-target");
            javacArgs.add(targetJavaVersion);

            javacArgs.add("-d");
            // Canonical paths give the compiler absolute locations that do not depend on the
            // working directory.
            javacArgs.add(binDir.getCanonicalPath());

            // JAVAC_ARGS is split at each single space, so a single argument cannot contain a
            // space, and doubled spaces yield empty arguments.
            if (CompilerProperties.getInstance().CODEGEN.JAVAC_ARGS != null)
                javacArgs.addAll(Arrays.asList(CompilerProperties.getInstance().CODEGEN.JAVAC_ARGS.split(" ")));

            for (File javaOutputFile : javaOutputFiles)
            {
                javacArgs.add(javaOutputFile.getCanonicalPath());
            }

            startTime = System.currentTimeMillis();
            if (CompilerProperties.getInstance().CODEGEN.COMPILE_IN_PROCESS)
            {
                try
                {
                    // Both compilers write their messages to one PrintWriter over this
                    // StringWriter, so output holds everything they reported.
                    try (StringWriter writer = new StringWriter())
                    {
                        try (PrintWriter printWriter = new PrintWriter(writer))
                        {
                            // Typed as Object so that Method.invoke passes the String[] as one
                            // argument instead of spreading it as the varargs array.
                            Object javacArgsObj = javacArgs.toArray(new String[javacArgs.size()]);

                            switch (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD)
                            {
                                case ecj:
                                    Msg.debug2("Running in-process ecj: " +
                                            CGUtil.join(" ", javacArgs));

                                    // ecj's batch Main and its progress type are loaded through
                                    // the tools loader. The static compile method returns true on
                                    // success, which is mapped to exit code 0, and false to 1. The
                                    // progress argument is null.
                                    Class<?> ecjClass = Class.forName(
                                                "org.eclipse.jdt.internal.compiler.batch.Main", 
                                                true, getToolsLoader());
                                    Class<?> compilationProgressClass = Class.forName(
                                            "org.eclipse.jdt.core.compiler.CompilationProgress",
                                            true, getToolsLoader());

                                    Method ecjMethod = ecjClass.getMethod("compile",
                                                                          String[].class,
                                                                          PrintWriter.class,
                                                                          PrintWriter.class,
                                                                          compilationProgressClass);
                                    ret = ((Boolean)ecjMethod.invoke(null,
                                                          javacArgsObj,
                                                          printWriter,
                                                          printWriter,
                                                          null)
                                          ) ? 0 : 1;
                                    break;

                                case javac:
                                {
                                    Msg.debug2("Running in-process javac: " +
                                                CGUtil.join(" ", javacArgs));
                                    // Try to load the javac class locally first;
                                    // otherwise load it from the tools.jar file.
                                    Class<?> javacClass = null;
                                    // javac is looked for in this class's own loader first, which
                                    // works when the compiler is already on the classpath. Only if
                                    // that fails is the tools loader consulted.
                                    try {
                                        javacClass = Class.forName(
                                                "com.sun.tools.javac.Main");
                                    }
                                    catch (ClassNotFoundException e2)
                                    {
                                        // look in other locations
                                    }
                                    if (javacClass == null)
                                        javacClass = Class.forName(
                                            "com.sun.tools.javac.Main", true,
                                            getToolsLoader());

                                    // load main class before running
                                    Compiler.compileClass(javacClass);

                                    // The static compile(String[], PrintWriter) entry point
                                    // returns javac's exit status as an Integer.
                                    Method javacMethod = javacClass.getMethod("compile",
                                                                              String[].class,
                                                                              PrintWriter.class);
                                    ret = (Integer) javacMethod.invoke(null,
                                                                          javacArgsObj,
                                                                          printWriter);
                                    break;
                                }
                                default:
                                    throw new RuntimeException(MessageFormat.format(
                                                        "Unsupported generation method: {0}",
                                                        CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD));
                            }
                            // Taken while the writers are still open, after the compiler has
                            // returned.
                            output = writer.toString();
                        }
                    }
                }
                catch (ClassNotFoundException e)
                {
                    // Reflection failures become CompilationException. InvocationTargetException
                    // wraps an exception thrown by the compiler itself.
                    throw new CompilationException("Unable to find Java compiler class",
                                                   e);
                }
                catch (NoSuchMethodException e)
                {
                    throw new CompilationException("Unable to find Java compiler method",
                                                   e);
                }
                catch (IllegalAccessException e)
                {
                    throw new CompilationException("Unable to invoke Java compiler",
                                                   e);
                }
                catch (InvocationTargetException e)
                {
                    throw new CompilationException("Exception while invoking Java compiler",
                                                   e);
                }
            }
            else
            {
                try
                {
                    // Both branches produce the same order: javac command, the two memory options,
                    // then the compiler arguments.
                    if (JVMInfo.IS_IBM_JVM)
                    {
                        // On IBM JVMs, build a new argument list with the
                        // javac command and memory options in front.
                        List<String> allArgs = new ArrayList<String>();
                        allArgs.add(Util.getJavacCmd());
                        allArgs.addAll(getJavacMemoryOptions());
                        allArgs.addAll(javacArgs);
                        javacArgs = allArgs;
                    }
                    else
                    {
                        javacArgs.add(0, Util.getJavacCmd());
                        // Inserting at index 1 places the memory options right after the command,
                        // where the launcher expects -J options.
                        javacArgs.addAll(1, getJavacMemoryOptions());
                    }
                }
                catch (StreamBaseException e)
                {
                    throw new CompilationException(e);
                }
                Msg.debug2("Execing javac command: " +
                            CGUtil.join(" ", javacArgs));

                try
                {
                    // exec with an array runs the command without a shell, so each list element
                    // arrives as exactly one argument.
                    process = new ProcessReader((Runtime.getRuntime().exec(
                                    javacArgs.toArray(new String[0]))));
                }
                catch (Exception e)
                {
                    Msg.error("Failed javac command: " +
                                CGUtil.join(" ", javacArgs));
                    throw new CompilationException(e);
                }

                try
                {
                    // need to wait for the orderly exit, do this before
                    // any call to exitValue
                    process.waitFor();
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("Interruption while waiting for Java compiler");
                }

                // Standard error comes first because compiler diagnostics are written there.
                output = process.getStdErr().toString() + process.getStdOut();
                ret = process.exitValue();
            }

            Msg.debug2("javac ran in " + (System.currentTimeMillis() - startTime) +
                            " ms.  Exit code: " + ret + ".  Output: " +
                            (output.length() == 0 ? "(none)" : output));

            // A nonzero exit with no text at all gets its own message. Otherwise the command and
            // output are logged at error level unless Msg.debug() is true, and the output is
            // carried in the exception.
            if (ret != 0)
            {
                if (output.length() == 0)
                {
                    throw new CompilationException("javac failed but provided no output");
                }
                if (!Msg.debug())
                {
                    Msg.error("javac problem: {0}", CGUtil.join(" ", javacArgs));
                    Msg.error(output);
                }

                throw new CompilationException("compilation errors", output.toString());
            }
        }
        finally
        {
            // Destroying the process also runs after errors, once the ProcessReader exists.
            if (process != null)
            {
                process.destroy();
            }
        }
    }
    
    /**
     * Extracts all of the auxiliary files from the compilation and copies
     * them to the dir.
     * @param aux the files to be saved, created from a single compilation
     * @param dir the directory to put the files in
     * @throws IOException if there is a file io error
     * @throws StreamBaseException if there is a classloading exception
     */
    static void generateAuxFiles(Map<String, AuxData> aux, File dir, 
                                 CompilationUnit.WhatToCompile what)
                           throws IOException, StreamBaseException
    {
        // A null or empty map means there is nothing to write.
        if (aux == null || aux.keySet().isEmpty()) return;
        
        for (String entry : aux.keySet())
        {
            AuxData data = aux.get(entry);
            // With EVERYTHING every entry is written. Otherwise only entries of type NOT_COMPILED
            // are, keyed by their relative path under dir.
            if (what == CompilationUnit.WhatToCompile.EVERYTHING ||
                data.getType() == AuxData.AuxType.NOT_COMPILED)
            {
                File output = new File(dir, entry);
                Util.mkdirs(output.getParentFile());
                // The output file is closed by try-with-resources after the content stream has
                // been copied into it.
                try (FileOutputStream out = new FileOutputStream(output))
                {
                    RuntimeUtil.ioStreamCopy(data.getContentStream(), out);
                }
            }
        }
    }

    /**
     * Returns the directory for compiled classes, creating it if needed.
     * @param relativeBinDir the bin dir, relative to the configured bin root
     * @throws IOException if there is a file io error
     */
    static File getBinDir(String relativeBinDir)
    throws CompilationException, IOException
    {
        // Passes clean as false, so the bin directory is never emptied here; with no BIN_DIR
        // configured, each call gets a new temporary root.
        return getDir(relativeBinDir, CompilerProperties.getInstance().CODEGEN.BIN_DIR, false);
    }

    private static File getSrcDir(String relativeSrcDir)
    throws CompilationException, IOException
    {
        // Only the first call in this JVM may clean, because compiledYet is static and stays true
        // afterwards; later compilations keep the directory's contents.
        File res = getDir(relativeSrcDir, CompilerProperties.getInstance().CODEGEN.SRC_DIR, !compiledYet);
        compiledYet = true;
        return res;
    }

    /**
     * Resolves root plus relative. The root is a new temporary directory when override is null,
     * otherwise the configured directory, created if needed. For example, override /gen with
     * relative app gives /gen/app.
     */
    private static File getDir(String relative, String override, boolean clean)
    throws IOException, CompilationException
    {
        File resDir;
        if (override == null)
        {
            resDir = CGUtil.createTempDirectory();
        }
        else
        {
            resDir = new File(override);
            Util.mkdirs(resDir);
        }

        resDir = new File(resDir.getAbsolutePath(), relative);
        Util.mkdirs(resDir);
        
        // Cleaning needs all three conditions, so a temporary root is never emptied here; it is
        // new anyway.
        if (clean && CompilerProperties.getInstance().CODEGEN.FRESH_SRC_DIR && override != null)
        {
            // The filter accepts every path except the directory itself and any path containing
            // ".svn", so those two kinds of path are left in place.
            final File dirCanon = resDir.getCanonicalFile();

            Util.removeAll(dirCanon, new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return !pathname.equals(dirCanon) && pathname.getPath().indexOf(".svn") < 0;
                }
            });
        }

        return resDir;
    }

    /**
     * Walks parentLoader and each of its parents and appends whatever classpath each one exposes.
     * URLClassLoader gives its URLs as files, JarClassLoader gives its jar list, and
     * DelegateClassLoader is handled by recursing into each delegate, which walks its own parents
     * too. With a null loader the path comes back unchanged.
     */
    public static String addLoaderClassPath(ClassLoader parentLoader,
                                             String classPath)
    {
        if (parentLoader != null)
        {
            for (ClassLoader loader = parentLoader;
                 loader != null;
                 loader = loader.getParent())
            {
                if (loader instanceof URLClassLoader)
                {
                    URL[] urls = ((URLClassLoader)loader).getURLs();

                    for (int i = 0; i < urls.length; i++)
                    {
                        try
                        {
                            // toURI throws URISyntaxException on URLs with illegal characters.
                            // File(URI) throws IllegalArgumentException for non-file schemes.
                            // Either way the entry is skipped with a warning.
                            File f = new File(urls[i].toURI());
                            classPath = addPath(classPath, f.getAbsolutePath());
                        }
                        catch (URISyntaxException e)
                        {
                            Msg.warn(Msg.format(
                                        "skipping entry \"{0}\" for classpath " +
                                        "- URL does not convert to URI",
                                        urls[i].toString()));
                        }
                        catch (IllegalArgumentException e)
                        {
                            // URI is not a valid file path (e.g. a non-file URL)
                            Msg.warn(Msg.format(
                                        "skipping entry \"{0}\" for classpath " +
                                        "- URL does not convert to a valid File URI",
                                        urls[i].toString()));
                        }
                    }
                }
                else if (loader instanceof JarClassLoader)
                {
                    List<File> jars = ((JarClassLoader)loader).getClassPath();
                    for (int i = 0; i < jars.size(); i++)
                    {
                        classPath = addPath(classPath, jars.get(i).getAbsolutePath());
                    }
                }
                else if (loader instanceof DelegateClassLoader)
                {
                    List<JarClassLoader> loaders = ((DelegateClassLoader)loader).getLoaders();
                    for (JarClassLoader delLoader : loaders)
                    {
                        // The recursion returns the extended path, which is carried on to the next
                        // delegate.
                        classPath = addLoaderClassPath(delLoader, classPath);
                    }
                }
            }
        }

        return classPath;
    }

    /**
     * Appends path only when it is not already a whole element of classPath. With ':' as
     * separator, classPath "a/b.jar:c" and path "b.jar": the match at index 2 is preceded by '/',
     * so the search resumes after it, finds nothing, and the result is "a/b.jar:c:b.jar". Path "c"
     * matches at index 8, between a separator and the end, so nothing is added.
     */
    private static String addPath(final String classPath, final String path)
    {
        boolean found = false;
        int pos = 0;
        while ((pos = classPath.indexOf(path, pos)) != -1)
        {
            int endPos = pos + path.length();
            // Both ends must be bounded, by the string's edge or by a separator, so that a longer
            // entry containing path is not taken as a match.
            if ((pos == 0 || classPath.charAt(pos - 1) == File.pathSeparatorChar) &&
                (endPos >= classPath.length() || classPath.charAt(endPos) == File.pathSeparatorChar))
            {
                found = true;
                break;
            }

            // The search resumes past the partial match rather than one character later, so
            // overlapping candidates are not checked.
            pos = endPos;
        }
        
        String retval = classPath;
        if (!found)
        {
            Msg.debug2("adding loader path: {0}", path);
            retval = classPath + File.pathSeparatorChar + path;
        }

        return retval;
    }

    /**
     * Built lazily by getToolsLoader and then reused by every in-process compiler and jar call for
     * the life of the JVM.
     */
    private static ClassLoader toolsLoader = null;

    /**
     * Create a jar file at the given location.  The classes & other contents
     * of this jar come from the binDir using the manifest file found there
     * as well.
     * 
     * @param binDir - the folder containing the jar contents
     * @param outputJarFile - the jar to be created
     * @return the created jar file
     * @throws StreamBaseException
     */
    public static File createJar(File binDir, File outputJarFile)
            throws StreamBaseException
    {
        // Uses JAR_IN_PROCESS to choose between the in-process jar tool and an external jar
        // command.
        return createJar(binDir, outputJarFile,
                         CompilerProperties.getInstance().CODEGEN.JAR_IN_PROCESS);
    }

    /**
     * Create a jar file at the given location.  The classes & other contents
     * of this jar come from the binDir using the manifest file found there
     * as well.
     * 
     * @param binDir - the folder containing the jar contents
     * @param outputJarFile - the jar to be created
     * @param inProcess - create the jar in-process, or use an external process
     * 
     * @return the created jar file
     * @throws StreamBaseException
     */
    public static File createJar(File binDir, File outputJarFile, boolean inProcess)
            throws StreamBaseException
    {
        // Builds jar tool arguments. For example, with a manifest present: -cmf
        // <bin>/META-INF/MANIFEST.MF <jar> -C <bin> . and everything under binDir is added.
        ArrayList<String> jarArgs = new ArrayList<String>();
        
        File manifest = Util.fileJoin(binDir.getAbsolutePath(), MANIFEST_PATH);
        if (manifest.canRead())
        {
            jarArgs.add("-cmf");
            jarArgs.add(manifest.getAbsolutePath());
        }
        else
        {
            // Without a readable manifest, M tells jar to write no manifest rather than a default
            // one.
            jarArgs.add("-cMf");
        }

        jarArgs.add(outputJarFile.getAbsolutePath());
        jarArgs.add("-C");
        jarArgs.add(binDir.getAbsolutePath());
        jarArgs.add(".");

        if (inProcess)
        {
            Msg.debug("Running in process jar: " + CGUtil.join(" ", jarArgs));
            
            Boolean status;

            // Tool output is captured so that it can go into the exception message on failure.
            BufferOutputStream baos = new BufferOutputStream();
            PrintStream ps = new PrintStream(baos);
            try
            {
                // Load the jar tool from the tools loader
                Class<?> mainClass = Class.forName("sun.tools.jar.Main", true,
                                                   getToolsLoader());
                // build a Main object so we can pass output stream
                Constructor<?> ctor = mainClass.getConstructor(PrintStream.class,
                                                               PrintStream.class,
                                                               String.class);
                // The jar tool's Main is constructed with the capture stream for both output and
                // errors and "jar" as its program name; run reports success as a Boolean.
                Object jarObject = ctor.newInstance(ps, ps, "jar");

                // run the jar tool
                Method jarMethod = mainClass.getMethod("run", 
                                                       String[].class);
                // The argument array is wrapped in an Object[] so that invoke passes it as the
                // single String[] parameter.
                status = (Boolean) jarMethod.invoke(jarObject,
                    new Object[] { jarArgs.toArray(new String[jarArgs.size()]) });
                // Closing the PrintStream before reading the buffer flushes everything the tool
                // wrote into it.
                Util.close(ps);
                Util.close(baos);
                String message = baos.toString();
                baos = null;
                ps = null;
                // A false status from the tool becomes an exception carrying its captured output.
                if (!status)
                    throw new CompilerJarException(Msg.format("Unable to create jar file: {0}",
                                                              message));
            }
            catch (ClassNotFoundException e)
            {
                throw new CompilerJarException("Unable to find jar class", e);
            }
            catch (NoSuchMethodException e)
            {
                throw new CompilerJarException("Unable to find jar method", e);
            }
            catch (IllegalAccessException e)
            {
                throw new CompilerJarException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new CompilerJarException(e);
            }
            catch (MalformedURLException e)
            {
                // MalformedURLException can only come from building the tools loader.
                throw new CompilerJarException(e);
            }
            catch (InstantiationException e)
            {
                throw new CompilerJarException(e);
            }
            finally
            {
                Util.close(ps);
                Util.close(baos);
            }
        }
        else
        {
            String output = "";
            ProcessReader process = null;
            int ret = 0;

            // On the external route the jar command is put in front of the same arguments.
            jarArgs.add(0, Util.getJarCmd());

            String stringCmd = CGUtil.join(" ", jarArgs);
            Msg.debug("Execing jar command: {0}", stringCmd);
            
            try
            {
                long start = System.currentTimeMillis();
                process = new ProcessReader(
                            Runtime.getRuntime().exec(
                                jarArgs.toArray(new String[jarArgs.size()])));

                try
                {
                    // need to wait for the orderly exit, do this before
                    // any call to exitValue
                    process.waitFor();
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("Interruption while waiting for jar");
                }
                long end = System.currentTimeMillis();
                Msg.debug("jar command ran in: {0} ms", String.valueOf(end - start));
                // Standard error is placed before standard output, as for javac. A nonzero exit is
                // logged at debug level and raised with the command and output.
                output = process.getStdErr().toString() + process.getStdOut();
                ret = process.exitValue();
                if (ret != 0)
                {
                    Msg.debug("jar command failed: {0}: {1}",
                                stringCmd, output);
                    throw new CompilerJarException("jar failed: " + stringCmd +
                                                ": " + output);
                }
            }
            catch (IOException e)
            {
                // An IOException from exec or from an interrupted wait is wrapped with whatever
                // output was gathered, which is empty if the process never started.
                Msg.debug("jar command failed: {0}: {1}: {2}",
                            stringCmd, output, e);
                throw new CompilerJarException("jar failed: " + stringCmd +
                                            ": " + output, e);
            }
            finally
            {
                if (process != null)
                {
                    process.destroy();
                }
            }
        }

        // Both routes are checked afterwards for the jar file on disk, since a tool can report
        // success without producing it.
        if (!outputJarFile.exists())
        {
            throw new CompilerJarException("jar failed: jar file doesn''t exist: {0}", outputJarFile.getAbsolutePath());
        }

        return outputJarFile;
    }
    
    /**
     * Locates the compiler tools relative to the parent of JAVA_HOME: first lib/tools.jar, then
     * Classes/classes.jar. For JAVA_HOME /opt/jdk/jre the first candidate is
     * /opt/jdk/lib/tools.jar.
     */
    private static ClassLoader getToolsLoader()
            throws CompilationException, MalformedURLException
    {
        if (toolsLoader == null)
        {
            File javaHome = new File(InternalProperties.System.JAVA_HOME);
            // Gen what we believe should be the correct path for the tools.jar
            // which is a file we need for both javac and jar running in-process.
            // If it is absent, fall back to Classes/classes.jar.
            File toolsJar = new File(javaHome.getParentFile().getPath() +
                                     File.separator + "lib" + File.separator +
                                     "tools.jar");
            if (!toolsJar.exists())
            {
                toolsJar = new File(javaHome.getParentFile().getPath() +
                        File.separator + "Classes" + File.separator +
                        "classes.jar");
            }

            // Fails when neither candidate exists; the message names the second path checked.
            if (!toolsJar.exists())
                throw new CompilationException(Msg.format("Unable to find compiler at {0}",
                        toolsJar.getPath()));

            // URLClassLoader(URL[]) uses the system class loader as its parent. The loader is
            // cached so that the jar is opened only once.
            toolsLoader = new URLClassLoader(new URL[] { toolsJar.toURI().toURL()});
        }

        return toolsLoader;
    }
    
    /**
     * Only static members exist, so instances are not allowed.
     */
    private CGCompiler() { }

    /**
     * Set by the first getSrcDir call and never reset here, so source-directory cleaning happens
     * at most once per JVM.
     */
    private static boolean compiledYet = false; 
}
