/*
 * Compilation results kept as class files in a bin directory. Class loaders are URLClassLoaders
 * over that directory. A jar or SBAR is built from the directory, and it can be copied elsewhere
 * or deleted during cleanup.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class FileCompilationResults implements CGCompilationResults {

    private final File binDir;
    private final ClassLoader parentLoader;

    FileCompilationResults(File binDir, ClassLoader parentLoader) {
        this.binDir = binDir;
        // A null parent is replaced by the loader that loaded this class.
        this.parentLoader = (parentLoader == null)? getClass().getClassLoader() : parentLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return getClassLoader(this.parentLoader);
    }

    @Override
    public ClassLoader getClassLoader(ClassLoader parentLoader) {
        try {
            return new URLClassLoader(
                    new URL[] { binDir.toURI().toURL() }, parentLoader);

        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // File.toURL should not throw
        }
    }

    @Override
    public SBARGenerator.SBAR createSBAR(String name) throws StreamBaseException {
        // The name argument is not used; the archive is a new temporary jar that is marked
        // TEMPORARY.
        return new FileSBAR(createJar(null), JarClassLoader.IsTemp.TEMPORARY);
    }

    @Override
    public File createJar(File jarFile) throws StreamBaseException {
        // Without a target, the jar goes into the shared temporary directory as
        // SBARGenerator.<counter>.sbar, for example SBARGenerator.12.sbar.
        if (jarFile == null) {
            jarFile = new File(CGUtil.createTempDirectory(),
                    Msg.format("SBARGenerator.{0}.sbar",
                            Util.nextTmpFileCounter()));
        }
        CGCompiler.createJar(binDir, jarFile);
        return jarFile;
    }

    @Override
    public void saveToDir(File dest) throws StreamBaseException {
        try {
            Util.copyDirectory(binDir, dest);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    @Override
    public void cleanup() {
        // The bin directory is deleted only when temporary directories are to be deleted and no
        // bin directory was set in the properties.
        if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR) {
            // Don't delete user-specified directories, someone else is
            // responsible for them.
            if (Util.isEmpty(CompilerProperties.getInstance().CODEGEN.BIN_DIR)) {
                Util.deleteDir(binDir);
            }
        }
    }

}
