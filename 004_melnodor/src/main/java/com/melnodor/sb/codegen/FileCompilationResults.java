/*
 * Compilation results stored as class files in a directory. Class loaders, jars, SBARs and copies
 * are all made from that directory, and cleanup deletes it.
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
	
	FileCompilationResults (File binDir, ClassLoader parentLoader) {
		this.binDir = binDir;
		// A null parent falls back to the loader that loaded this class.
		this.parentLoader = parentLoader != null ? parentLoader : getClass().getClassLoader();
	}

	@Override
	public ClassLoader getClassLoader() {
		return getClassLoader(this.parentLoader);
	}
	
	@Override
	public ClassLoader getClassLoader(ClassLoader parentLoader) {
		try {
			// Each call makes a new URLClassLoader, so classes loaded through two calls are
			// different Class objects.
			return new URLClassLoader(new URL[] {binDir.toURI().toURL()}, parentLoader);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SBARGenerator.SBAR createSBAR(final String sbarname) throws StreamBaseException {
		// The jar is written at the default temporary location and marked temporary.
		return new FileSBAR(createJar(null), JarClassLoader.IsTemp.TEMPORARY);
	}
	
	@Override
	public File createJar(File jarToCreate) throws StreamBaseException {
	    // With no target given, the jar goes in the shared temporary directory under a numbered
	    // name such as "SBARGenerator.5.sbar".
	    if (jarToCreate == null)
	        jarToCreate = new File(CGUtil.createTempDirectory(), 
	                Msg.format("SBARGenerator.{0}.sbar", 
	                        Integer.valueOf(Util.nextTmpFileCounter())));
		CGCompiler.createJar(binDir, jarToCreate);
		return jarToCreate;
	}

	@Override
	public void saveToDir(File destDir) throws StreamBaseException {
		try {
			Util.copyDirectory(binDir, destDir);
		} catch (IOException e) {
			throw new StreamBaseException(e);
		}
	}

	@Override
	public void cleanup()
	{
	    // Deletes the directory only when temporary directories are to be deleted and no BIN_DIR
	    // was configured.
	    if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR
	            && Util.isEmpty(CompilerProperties.getInstance().CODEGEN.BIN_DIR))
	        Util.deleteDir(binDir);
	}
}
