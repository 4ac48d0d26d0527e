/*
 * Loads native libraries into the JVM at most once each: the runtime library together with the
 * libraries its native initializer pulls in, and plugin libraries given by file. A synchronized
 * set records what is loaded, keyed by RTLIB for the runtime and by canonical path for plugins,
 * and every plugin load first makes sure the runtime is loaded.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Native
{
	/**
	 * The anonymous class's enclosing class is Native, so the logger is named after this class.
	 */
	public static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());
	private static final Set<String> nativeLibs = Collections.synchronizedSet(new HashSet<String>());

	public static final String LIB_EXTENSION = InternalProperties.System.IS_WINDOWS ? ".dll"
			  : InternalProperties.System.IS_MACOSX ? ".dylib"
			  : ".so";
	  
	public static final String RTLIB = "sbserverrt";
	
	/*
	 * Returns a status code; values greater than 1 indicate failure.
	 */
	private static native int loadLibsForPluginsImpl(String sb_home);
	private static native String getNativeLibPathImp();
	
	/**
	 * Return codes 0 and 1 count as success; anything above 1 becomes an UnsatisfiedLinkError, and
	 * sbserver is loaded only after success.
	 */
	private static void loadLibsForPlugins(String sb_home) throws UnsatisfiedLinkError {
		logger.debug("Loading native libs from {}", sb_home);
		int ret = loadLibsForPluginsImpl(sb_home);
		logger.debug("Loading native libs from {} returns: {}", sb_home, ret);
		if (ret > 1) {
			throw new UnsatisfiedLinkError(Msg.format("Unable to load StreamBase libraries from {0} ({1})", sb_home, String.valueOf(ret)));
		}
		System.loadLibrary("sbserver");
	}
	  
	/**
	 * Get the native lib path from the StreamBase Engine.
	 * 
	 * @throws UnsupportedOperationException if the StreamBase native libraries cannot be loaded.
	 */
	public static String getNativeLibPath() throws UnsupportedOperationException {
		try {
			loadSBServerRT();
			return getNativeLibPathImp();
		}
		catch (UnsatisfiedLinkError e) {
			throw new UnsupportedOperationException("Failed to get lib directory");
		}
	}
	
	private static void loadSBServerRT() throws UnsatisfiedLinkError {
		synchronized (nativeLibs) {
			// RTLIB is recorded only after both loads succeed, so a failure leaves it unrecorded
			// and the next call tries again.
			if (!nativeLibs.contains(RTLIB)) {
				System.loadLibrary(RTLIB);
				loadLibsForPlugins(InternalProperties.StreamBase.HOME);
				nativeLibs.add(RTLIB);
			}
		}
	}
	
	public static void loadPluginLibrary(File lib)
			throws StreamBaseException
	{
		synchronized (nativeLibs)
		{
			// This call takes the same monitor again, which Java allows.
			loadSBServerRT();
			try
			{
				// The canonical absolute path treats one file reached by different paths as the
				// same entry; System.load needs an absolute path.
				String filename = lib.getCanonicalFile().getAbsolutePath();
				logger.debug("attempting to load native library: {}", filename);
				if (!nativeLibs.contains(filename))
				{
					System.load(filename);
					nativeLibs.add(filename);
				}
			}
			catch (IOException e) {
				throw new StreamBaseException(e);
			}
		}
	}
	
	
	// Load the platform-named resource by finding the bare lib name and attaching the platform-specific extension
	public static void loadPluginLibrary(File directory, String filename)
			throws StreamBaseException
	{
		// For example, on Linux foo becomes foo.so, while foo.so is left as is.
		if (!filename.endsWith(LIB_EXTENSION)) {
			filename += LIB_EXTENSION;
		}
		File lib = new File(directory, filename);
		logger.debug("attempt to load native file: {}", lib);
		loadPluginLibrary(lib);
	}
}
