/*
 * Gathers top-level class declarations and named auxiliary data from Compilable items, then
 * compiles them into class-loader-backed results. Items register their own content through
 * addToCompilationUnit, so everything must be added before compile. compile first refactors the
 * declarations once, when ALLOW_REFACTORING is set, and then either builds classes in memory or
 * returns a directory of files. Static atomic counters add up refactoring time, compile time and
 * the number of units built, across all instances. The getAndReset methods read them and set them
 * back to zero.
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

public class CompilationUnit
{
    private final String DEF_SRC_DIR = "src";

    private final String DEF_BIN_DIR = "src";

    /**
     * {0} takes a counter value, so 7 gives "srcdir.7"; used only when UNIQUE_DIR is set.
     */
    private final String TMP_SRC_DIR = "srcdir.{0}";

    private final String TMP_BIN_DIR = "bindir.{0}";


    public interface Compilable
    {
        void addToCompilationUnit(CompilationUnit unit);

        String getName();
    }
    
    /**
     * EVERYTHING makes class bytes in memory. ONLY_SOURCE skips that step, writes only the
     * auxiliary files into the bin directory, and returns file-based results.
     */
    public enum WhatToCompile
    {
        EVERYTHING,
        ONLY_SOURCE
    }

    private final List<CG.TopClassDecl> decls = new ArrayList<CG.TopClassDecl>();
	
	/**
	 * Keyed by AuxData name, so adding a second entry with the same name replaces the first.
	 */
	private final Map<String, AuxData> aux = new HashMap<>();

	
	public CompilationUnit(Compilable... compilables)
	{
	    // Counts units for getAndResetCompilationUnits; both constructors increment it.
	    compilationInstances.incrementAndGet();
		addAll(compilables);
	}

	public CompilationUnit(Collection<? extends Compilable> compilables)
	{
	    compilationInstances.incrementAndGet();
		addAll(compilables);
	}
	
	public void addAll(Collection<? extends Compilable> compilables)
	{
		for ( Compilable c: compilables )
		{
			c.addToCompilationUnit(this);
		}
	}
	
	public void addAll(Compilable... compilables)
	{
		for ( Compilable c: compilables )
		{
			c.addToCompilationUnit(this);
		}
	}

	public void addAuxContent(AuxData auxData) {
		aux.put(auxData.getName(), auxData);
	}
	public boolean hasAuxContent(String filename) {
        return aux.containsKey(filename);
    }

	public void addTopClassDecl(CG.TopClassDecl decl)
	{
		decls.add(decl);
	}
	
	/**
	 * Returns the live list, not a copy; refactor appends to it.
	 */
	public List<CG.TopClassDecl> getTopClassDecls()
	{
		return decls;
	}

    private boolean doneRefactored = false;

    private void refactor()
	{
	    assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;
	    // Makes refactor run at most once per unit, even when compile is called more than once.
	    if ( doneRefactored )
	    {
	       _LOGGER.debug("attempted to re-refactor");
	       return;
	    }

	    final long start = System.currentTimeMillis();

	    _LOGGER.debug("Maximum statement limit: " + CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT);

	    // New classes are collected in a separate list and appended after the loop, because adding
	    // to decls while iterating over it would break the iteration. The appended classes are not
	    // refactored in this pass.
	    LinkedList<CG.TopClassDecl> newTops = new LinkedList<CG.TopClassDecl>();
	    for ( CG.TopClassDecl top: getTopClassDecls() )
	    {
	        // Each top-level class starts its refactoring from a location named after the last
	        // part of its type name.
	        RefactorContext.CurrentLocation loc = new RefactorContext.CurrentLocation(top.type.getLastComponent());
	        top.refactor(newTops, loc);
	    }
	    decls.addAll(newTops);
	    doneRefactored = true;
	    final long end = System.currentTimeMillis();
	    refactoringTimeMilliseconds.addAndGet(end - start);
	}
	
	public CGCompilationResults compile(ClassLoader parentLoader)
		    throws CompilationException {
		    return compile(parentLoader, WhatToCompile.EVERYTHING);
	}

	public CGCompilationResults compile(ClassLoader parentLoader, WhatToCompile what)
							throws CompilationException
	{
	    if ( CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING )
	    {
	        refactor();
	    }
	    else
	    {
	        _LOGGER.trace("REFACTORING disabled");
	    }

	    final long start = System.currentTimeMillis();
	    
		String relativeSrcDir = DEF_SRC_DIR;
		String relativeBinDir = DEF_BIN_DIR;
		if ( CompilerProperties.getInstance().CODEGEN.UNIQUE_DIR )
		{
	        int uniquifier = Util.nextTmpFileCounter();
			relativeSrcDir = Msg.format(TMP_SRC_DIR, String.valueOf(uniquifier));
			relativeBinDir =  Msg.format(TMP_BIN_DIR, String.valueOf(uniquifier));
		}

		// A null parent falls back to the class loader of the BinDirManager.
		if ( parentLoader == null )
			parentLoader = BinDirManager.getManager().getClassLoader();
		try {
		    CGCompiler.InMemoryClassDefs classDefs = null;
			if (what == WhatToCompile.EVERYTHING)
				classDefs = CGCompiler.generateBinaryClasses(this, parentLoader, relativeSrcDir, relativeBinDir);
			
			// classDefs is null only for ONLY_SOURCE; then the file path is taken.
			if (classDefs != null) {
				classDefs.setAuxContent(aux);
				
				// Compile time is recorded only on success and does not include the refactoring
				// time above.
				final long end = System.currentTimeMillis();
				compilationTimeMilliseconds.addAndGet(end - start);
				
				return new MemoryCompilationResults(classDefs, parentLoader);
			}
			else { //FileCompilationResults
			    File binDir = CGCompiler.getBinDir(relativeBinDir);
			    CGCompiler.generateAuxFiles(aux, binDir, what);

			    final long end = System.currentTimeMillis();
			    compilationTimeMilliseconds.addAndGet(end - start);

			    return new FileCompilationResults(binDir, parentLoader);
			}
		} catch (CompilationException e) {
			// When a CompilationException is rewrapped, its compiler diagnostics become the new
			// message, and that can be null.
			throw new CompilationException(e.getCompilerOutput(), e);
		} catch (StreamBaseException | IOException e) {
			throw new CompilationException(e.getMessage(), e);
		} catch (CompileException e) {
			throw new CompilationException(e.getMessage(), e);
		} 
	}
	
    
    public static long getAndResetCompilationTimeMilliseconds() {
        // Gives the total since the last reset and sets it to zero in one atomic step. A reading
        // of 1200 means 1200 ms added up since then.
        return compilationTimeMilliseconds.getAndSet(0);
    }
    
    public static long getAndResetRefactoringTimeMilliseconds() {
        return refactoringTimeMilliseconds.getAndSet(0);
    }
    
    public static long getAndResetCompilationUnits() {
        return compilationInstances.getAndSet(0);
    }
    
    /**
     * Builds a single-item unit and compiles it with EVERYTHING.
     */
    public static CGCompilationResults compile(Compilable compilable, ClassLoader loader)
            throws CompilationException {
        CompilationUnit cu = new CompilationUnit(compilable);
        return cu.compile(loader);
    }

	private static AtomicLong compilationTimeMilliseconds = new AtomicLong();
	private static AtomicLong refactoringTimeMilliseconds = new AtomicLong();
	private static AtomicLong compilationInstances = new AtomicLong();
	
	private static final Logger _LOGGER = LoggerFactory.getLogger(CompilationUnit.class);
}
