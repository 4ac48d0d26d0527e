/*
 * Collects the generated top-level class declarations and auxiliary data for one compilation and
 * compiles them. Each Compilable adds its own content by calling back into addTopClassDecl or
 * addAuxContent. compile first applies statement-limit refactoring once, if it is enabled. It then
 * either produces in-memory class definitions or writes the auxiliary files to a bin directory,
 * and returns the matching results object. Static atomic counters add up compile time, refactoring
 * time and the number of units across every instance, and callers read and reset them.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unit of compilation. Sources (main and auxiliary).
 *
 */
public class CompilationUnit {

    /**
     * Both defaults name the same "src" directory, so without unique directories the sources and
     * the binaries share one relative path.
     */
    private final String DEF_SRC_DIR = "src"; //used if not unique dir
    private final String DEF_BIN_DIR = "src"; //used if not unique dir
    /**
     * Templates for the unique-dir case; a counter value of 7 gives "srcdir.7" and "bindir.7".
     */
    private final String TMP_SRC_DIR = "srcdir.{0}";
    private final String TMP_BIN_DIR = "bindir.{0}";

    /**
     * Implementors push their declarations or aux data into the unit passed to
     * addToCompilationUnit instead of returning them.
     */
    public interface Compilable {
        void addToCompilationUnit(CompilationUnit compilationUnit);
        String getName();  // human readable id
    }

    public static enum WhatToCompile {
        EVERYTHING,
        ONLY_SOURCE,
    }

    private final List<CG.TopClassDecl> decls = new ArrayList<>();
    /**
     * Keyed by AuxData name, so adding a second entry with the same name replaces the first.
     */
    private final Map<String,AuxData> aux = new HashMap<>();

    public CompilationUnit(Compilable ... compilables) {
        // The static unit counter is incremented before any content is added, so every constructed
        // unit is counted, compiled or not.
        compilationInstances.incrementAndGet();
        addAll(compilables);
    }

    public CompilationUnit(Collection<? extends Compilable> compilables) {
        compilationInstances.incrementAndGet();
        addAll(compilables);
    }

    public void addAll(Collection<? extends Compilable> compilables) {
        for (Compilable c : compilables) c.addToCompilationUnit(this);
    }

    public void addAll(Compilable ... compilables) {
        for (Compilable c : compilables) c.addToCompilationUnit(this);
    }

    public void addAuxContent(AuxData auxData) {
        this.aux.put(auxData.getName(), auxData);
    }

    public boolean hasAuxContent(String filename) {
        return aux.containsKey(filename);
    }

    public void addTopClassDecl(CG.TopClassDecl decl) {
        decls.add(decl);
    }

    /**
     * Returns the live list, so changes by callers affect what compile sees.
     */
    public List<CG.TopClassDecl> getTopClassDecls() {
        return decls;
    }

    /**
     * Guards refactor so a unit compiled more than once is refactored only once.
     */
    private boolean doneRefactored = false;

    /**
     * Apply StatementsLimit refactoring.
     */
    private void refactor() {
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;
        if (doneRefactored) {
            _LOGGER.debug("attempted to re-refactor");
            return;
        }

        long start = System.currentTimeMillis();

        _LOGGER.debug("Maximum statement limit: "+CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT);

        // we keep track of the new top-level classes
        // we're creating during the refactoring process
        LinkedList<CG.TopClassDecl> newTops =
            new LinkedList<CG.TopClassDecl>();

        // New top-level classes go into a separate list and are appended only after the loop, so
        // decls is not changed while it is being iterated. Classes added this way are not
        // themselves refactored.
        for (CG.TopClassDecl top : getTopClassDecls()) {
            RefactorContext.CurrentLocation loc = new RefactorContext.CurrentLocation(top.type.getLastComponent());
            top.refactor(newTops, loc);
        }
        decls.addAll(newTops);
        doneRefactored = true;

        long end = System.currentTimeMillis();
        refactoringTimeMilliseconds.addAndGet(end-start);
    }

    /**
     * Compile all.
     * @param parentLoader is parent classloader, can be null for default
     */
    public CGCompilationResults compile(ClassLoader parentLoader)
            throws CompilationException {
        return compile(parentLoader, WhatToCompile.EVERYTHING);
    }

    public CGCompilationResults compile(ClassLoader parentLoader,
            WhatToCompile what) throws CompilationException {

        // Refactoring runs before the compile timer starts, so its time is counted only in
        // refactoringTimeMilliseconds.
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            refactor();
        } else {
            _LOGGER.trace("REFACTORING disabled");
        }

        long start = System.currentTimeMillis();

        String relativeSrcDir = DEF_SRC_DIR;
        String relativeBinDir = DEF_BIN_DIR;
        // Each compile draws a fresh counter value, so repeated compiles of the same unit get
        // separate directories.
        if (CompilerProperties.getInstance().CODEGEN.UNIQUE_DIR) {
            int uniquifier = Util.nextTmpFileCounter();
            relativeSrcDir = Msg.format(TMP_SRC_DIR, String.valueOf(uniquifier));
            relativeBinDir = Msg.format(TMP_BIN_DIR, String.valueOf(uniquifier));
        }

        // A null parent loader is replaced by the BinDirManager loader before it reaches the
        // compiler or the results.
        if (parentLoader == null) parentLoader = BinDirManager.getManager().getClassLoader();

        // Rethrow the exceptions as CompilationException, chaining the cause.
        try {
            CGCompiler.InMemoryClassDefs classDefs = null;
            // ONLY_SOURCE skips binary generation and leaves classDefs null, which selects the
            // file-based branch below.
            if (what == WhatToCompile.EVERYTHING)
                classDefs = CGCompiler.generateBinaryClasses(this, parentLoader,
                        relativeSrcDir, relativeBinDir);

            if (classDefs != null) {
                // Aux content travels with the in-memory class definitions instead of being
                // written to disk.
                classDefs.setAuxContent(aux);
                long end = System.currentTimeMillis();
                // Compile time is added only when compilation succeeds; a thrown exception adds
                // nothing.
                compilationTimeMilliseconds.addAndGet(end-start);

                return new MemoryCompilationResults(classDefs, parentLoader);
            } else {
                File binDir = CGCompiler.getBinDir(relativeBinDir);

                // Aux data is written as files into the bin directory that the
                // FileCompilationResults will load from.
                CGCompiler.generateAuxFiles(aux, binDir, what);

                long end = System.currentTimeMillis();
                compilationTimeMilliseconds.addAndGet(end-start);

                return new FileCompilationResults(binDir, parentLoader);
            }
        } catch (CompilationException e) {
            // A CompilationException is wrapped again with its compiler output as the message,
            // keeping the original as the cause.
            throw new CompilationException(e.getCompilerOutput(), e);
        } catch (StreamBaseException|IOException e) {
            throw new CompilationException(e.getMessage(), e);
        } catch (CompileException e) {
            throw new CompilationException(e.getMessage(), e);
        }
    }

    /**
     * Each getAndReset reads the running total and sets it to zero atomically, so two callers
     * never both count the same interval.
     */
    public static long getAndResetCompilationTimeMilliseconds() {
        long value = compilationTimeMilliseconds.getAndSet(0);
        return value;
    }

    public static long getAndResetRefactoringTimeMilliseconds() {
        long value = refactoringTimeMilliseconds.getAndSet(0);
        return value;
    }

    public static long getAndResetCompilationUnits() {
        long value = compilationInstances.getAndSet(0);
        return value;
    }

    /**
     * Builds a unit from a single Compilable and compiles everything with the given loader.
     */
    public static CGCompilationResults compile(Compilable compilable,
            ClassLoader loader) throws CompilationException {
        CompilationUnit cu = new CompilationUnit(compilable);
        return cu.compile(loader);
    }

    private static AtomicLong compilationTimeMilliseconds = new AtomicLong();
    private static AtomicLong refactoringTimeMilliseconds = new AtomicLong();
    private static AtomicLong compilationInstances = new AtomicLong();

    private static final Logger _LOGGER = LoggerFactory.getLogger(CompilationUnit.class);

}
