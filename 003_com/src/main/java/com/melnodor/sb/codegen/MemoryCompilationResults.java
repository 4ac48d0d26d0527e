package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Stores compilation results in memory.
 * 
 */
public class MemoryCompilationResults implements CGCompilationResults {

    private final ClassLoader parentLoader;
    private final CGCompiler.InMemoryClassDefs classDefs;

    /**
     * Creates a CompilationResults from the given class definitions.
     * 
     * @param classDefs
     *            The class definitions produced from compilation.
     * @param parentLoader
     *            The parent class loader, typically the current thread's class loader. If null, this
     *            will use the class loader for this class.
     */
    MemoryCompilationResults(CGCompiler.InMemoryClassDefs classDefs, ClassLoader parentLoader) {
        this.classDefs = classDefs;
        // A null parent falls back to the loader of this class.
        this.parentLoader = parentLoader != null ? parentLoader : getClass().getClassLoader();
    }

    @Override
    public ClassLoader getClassLoader() {
        return getClassLoader(parentLoader);
    }

    @Override
    public ClassLoader getClassLoader(ClassLoader parentLoader) {
        // Uses the parent passed as the argument, which shadows the field.
        return classDefs.newClassLoader(parentLoader);
    }

    @Override
    public SBARGenerator.SBAR createSBAR(String name) {
        return new InMemorySBAR(classDefs, name);
    }

    @Override
    public void cleanup() {
        // Nothing to do.
    }
    
    @Override
    public File createJar(File jarFile) throws StreamBaseException {
        if (jarFile == null) {
            // With no file given, the archive goes into a new temporary directory under a
            // counter-based name, for example "SBARGenerator.7.sbar" when the counter returns 7.
            jarFile = new File(CGUtil.createTempDirectory(), Msg.format("SBARGenerator.{0}.sbar", Util.nextTmpFileCounter()));
        }
        try {
            classDefs.createJar(jarFile);
        } catch (IOException e) {
            // The IOException is wrapped together with the target path.
            throw new StreamBaseException(MessageFormat.format("Unable to create temporary StreamBase Application Archive for jar: {0}", jarFile.getPath()), e);
        }
        return jarFile;
    }

    @Override
    public void saveToDir(File dir) throws StreamBaseException {
        try {
            classDefs.saveToDir(dir);
        } catch (IOException e) {
            throw new StreamBaseException(
                            MessageFormat.format("Unable to create temporary StreamBase Application Archive in directory: {0}", dir.getPath()), e);
        }
    }
    
}
