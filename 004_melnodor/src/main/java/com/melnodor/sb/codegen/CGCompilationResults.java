package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.SBARGenerator;

import java.io.File;

/** Represents the results of compiling a {@link CompilationUnit}.
 */
public interface CGCompilationResults {
    /** Get the classloader without providing its parent. */
    ClassLoader getClassLoader();

    /** Get a new ClassLoader, using the given parentLoader. */
    ClassLoader getClassLoader(ClassLoader parentLoader);

    /** Create an SBAR. */
    SBARGenerator.SBAR createSBAR (final String sbarname) throws StreamBaseException;

    /** Create a runtime jar from these compilation results. */
    File createJar(File jarToCreate) throws StreamBaseException;

    /** Copy the generated and compiled files to a directory. */
    void saveToDir(File destDir) throws StreamBaseException;

    /* Remove derived files. */
    void cleanup();
}
