package com.melnodor.sb.classloader;

import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A ClassLoader that searches a set of jar files (or directories of .class
 * files) for the requested class. 
 */
public class JarClassLoader extends ClassLoader {
    
    public enum IsTemp {
        TEMPORARY,
        NOT_TEMPORARY
    }
    
    /** An element in the classpath. */ 
    private abstract class ClassPathItem {
    	abstract Class<?> findClass(String name) throws IOException;
    	
    	/** Closes the file.  If delete is true and this item is considered temporary, 
    	 * then the file is deleted.
    	 * @param delete If set to true, then reclaim any associated resources */ 
    	abstract void close(boolean delete);

    	protected String toString(String preamble) {
    		return preamble;
    	}
    	
    	/**
    	 * Attempts to locate a resource in this classpath item. If found
    	 * returns a URL pointing the the resource. 
    	 * 
    	 * @param name The name of the resource to find.
    	 * @return A URL pointing at the resource or null if the resource 
    	 * 	       was not found in this classpath item.
    	 */
    	abstract URL findResource(String name);
    }
	
    /**
     * A folder of .class files. 
     */
	private class FolderClassPathItem extends ClassPathItem {

		private final File folder;
		FolderClassPathItem(File folder) throws IOException {
    		// Only an assert, so with assertions off a non-directory is accepted.
    		assert folder.isDirectory();
    		this.folder = folder;
		}

		@Override
		public void close(boolean delete) {
			// Folder items do not keep any open files.
		}

		@Override
		public Class<?> findClass(String name) throws ClassFormatError, IOException {
			// For example, "a.b.C" becomes "a/b/C.class" and "a.B$C" becomes "a/B$C.class".
			String fileName = packageNameToFileName(name, ".class");
			File file = new File(folder, fileName);
			if (! file.canRead()) 
				return null;
			InputStream inStream = new FileInputStream(file);
			try { 
				return makeClass(name, inStream);
			} finally {
				Util.close(inStream);
			}
		}

		@Override
		public URL findResource(String name) {
			File file = new File(folder, name);
			if (!file.canRead())
				return null;
			try {
				return file.toURI().toURL();
			}
			catch (MalformedURLException e) {
				throw new IllegalArgumentException(e); // should never happen
			}
		}

		@Override
		public String toString() {
			return toString(folder.getAbsolutePath());
		} 
	}

	/**
     * A jar file of .class files. 
     */
	private class JarClassPathItem extends ClassPathItem {
		final private File         file;
		final private JarFile      jarFile;
		final private IsTemp       isTemp;

		final private String       internalPath;  

        JarClassPathItem(File file, String internalPath, final IsTemp isTemp) throws IOException {
			this.file = file;
			this.internalPath = internalPath;
			this.isTemp = isTemp;
			try {
				this.jarFile = new JarFile(file);
			} catch (IOException e) {
				throw new IOException(Msg.format("Error opening jar {0}", file.getAbsolutePath()), e);
			}
		}
        
		JarClassPathItem(File file, final IsTemp isTemp) throws IOException {
			this(file, null, isTemp);
		}

		@Override
		public void close(boolean delete) {
			Util.close(jarFile);
			// Only TEMPORARY files are deleted, and only when delete is true.
			if (delete  &&  isTemp == IsTemp.TEMPORARY) {
				Msg.debug2("Deleting {0}", file);
				file.delete();
			}
		}

		@Override
		public Class<?> findClass(String name) throws IOException {
			String jarEntryName = packageNameToFileName(name, ".class");
			// Jar entry names always use '/', e.g. internalPath "lib/cls" and "a.B" give
			// "lib/cls/a/B.class".
			if (!Util.isEmpty(internalPath)) {
				jarEntryName = Util.unixPath(new File(internalPath, jarEntryName));
			}
			
			JarEntry je = jarFile.getJarEntry(jarEntryName);
			if (je == null) 
				return null;
			InputStream inStream = jarFile.getInputStream(je);
			try { 
				return makeClass(name, inStream);
			} finally {
				Util.close(inStream);
			}
		}

		@Override
		public URL findResource(String name) {
			String entryName = name;
			if (!Util.isEmpty(internalPath)) {
				entryName = Util.unixPath(new File(internalPath, name));
			}
			JarEntry je = jarFile.getJarEntry(entryName);
			if (je == null)
				return null;
			try {
				URI fileURI = file.toURI();
				// For /tmp/a.jar and "x/y.txt" this gives jar:file:/tmp/a.jar!/x/y.txt. The
				// multi-argument URI constructor quotes characters that are illegal in a URI.
				URI uri = new URI(fileURI.getScheme(), fileURI.getSchemeSpecificPart() + "!/" + entryName, null);
				return new URL("jar", "", -1, uri.toURL().toString(), new JarStreamHandler() );
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);  // should never happen
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);  // should never happen
			}
		}

		@Override
		public String toString() {
			return toString(file.getAbsolutePath());
		} 
	}
	
	/**
	 * A bunch of .class files in memory
	 */
	private class InMemoryClassPathItem extends ClassPathItem implements InMemoryClassHandler.Loader {
		private final InMemoryClassHandler handler;
		
		InMemoryClassPathItem(Map<String, byte[]> classes, Map<String, AuxData> auxData) {
			this.handler = new InMemoryClassHandler(classes, auxData, this);			
		}

		/**
		 * Locates and loads the specified class based on the given name.
		 * 
		 * @param name The fully-qualified (including package name) name
		 * 		  of the class to load.
		 */
		@Override
		public Class<?> findClass(final String name) throws IOException {
			try {
				return handler.findClass(name);
			}
			catch (ClassNotFoundException ex) {
				throw new IOException(ex);
			}
		}
		
		// Overrides parent's ClassPathItem.close()
		@Override
		public void close(boolean delete) {
			// Since there is really no storage to reclaim other than the
			// memory that the classes take up, just clear out the lists.
			handler.clear();
		}

		@Override
		public URL findResource(String name) {
			return handler.findResource(name);
		}

		//// Methods implementing InMemoryClassHandler.Loader ////
		
		@Override
		public java.lang.Class<?> defineClass(String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
				throws ClassFormatError {
			
			// Routing through the outer loader puts in-memory classes in the same namespace as jar
			// and folder classes.
			return JarClassLoader.this.defineClass(name, b, off, len, protectionDomain);
		}

		@Override
		public void resolveClass(java.lang.Class<?> c) {
			JarClassLoader.this.resolveClass(c);
		}
	
		//// end in-memory classpath item ////
	}
	
	private Class<?> makeClass(final String name, final InputStream inStream) throws IOException, ClassFormatError {
        String packageName = null;
        // A name with no dot is in the default package, so no package is defined.
        int packageIndex = name.lastIndexOf('.');
        if (packageIndex != -1)
            packageName = name.substring(0, packageIndex);
        
        // To create a byte array, read into a buffer that contains a byte[] that we can get at.
        byte[] buffer = new byte[65536];
        BufferOutputStream bos = new BufferOutputStream();
        try {
            int count = 0;
            while ((count = inStream.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }

            // definePackage throws IllegalArgumentException if the package already exists, hence
            // the getPackage check. All attributes are null, so no manifest data is recorded.
            if (packageName != null) {
                Package p = getPackage(packageName);
                if (p == null) {
                    p = definePackage(packageName, null, null, null, null, null, null, null);
                }
            }
            // Only the first getPosition() bytes of the buffer are valid, so that is the length
            // passed.
            Class<?> c = defineClass(name, bos.getBuffer(), 0, bos.getPosition());
            resolveClass(c);
            return c;
        } finally {
            Util.close(bos);
        }
	}
	
    private static String packageNameToFileName(final String name, final String suffix) {
        return name.replace('.', '/') + suffix;
    }
    
	/** Maps a file (jar or folder) to an element in the classpath. */  
	private final Map<Object, ClassPathItem> items;
	private final Map<String, Class<?>> classCache;
	private final String description;

	/**
	 * Creates an empty JarClassLoader.
	 * @param parent
	 */
	public JarClassLoader(final ClassLoader parent, final String description) {
		super(parent);
        this.description = description;
		// The LinkedHashMap keeps items in the order they were added, so the first item added wins
		// when several hold the same class or resource. Iterating this synchronized map needs an
		// explicit lock on items.
		this.items = Collections.synchronizedMap(new LinkedHashMap<Object, ClassPathItem>());
		this.classCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());
        Msg.debug2("Created {0} with context class loader {1}", this.toString(), Thread.currentThread().getContextClassLoader());
	}
	
	public void addToClassPath(final Map<String, byte[]> classes, final Map<String, AuxData> auxData) {
		final InMemoryClassPathItem inMem = new InMemoryClassPathItem(classes, auxData);
		// A fresh Object key means in-memory sets are never deduplicated or removable by file, and
		// getClassPath omits them.
		items.put(new Object(), inMem);
	}

	public void addToClassPath(final Collection<File> items, final IsTemp temp) throws IOException {
		// Stops at the first failure; files added before it stay in the classpath.
		for (File item : items) {
			addToClassPath(item, temp);
		}
	}

	/** 
	 * Adds the file to the list of files searched for classes. The file can either be a directory of .class
	 * files or a jar. 
	 * 
	 * @param file
	 * @param temp Whether this resource is a temporary extraction of an embedded resource. 
	 * 				 If TEMPORARY, then the file is deleted when the class loader is closed with delete set. 
	 * @throws IOException 
	 */
	public void addToClassPath(File file, final IsTemp temp) throws IOException {
		Msg.debug2("adding to classpath: {0}", file.getAbsolutePath());
		synchronized (items) {
			// A file already present is ignored, including the temp flag of this second call.
			if (items.containsKey(file))
				return;
			// Anything that is not a directory, including a missing path, is opened as a jar right
			// away and fails with IOException.
			if (file.isDirectory()) {
				items.put(file, new FolderClassPathItem(file));
			} else {
				items.put(file, new JarClassPathItem(file, temp));
			}
		}
	}

	/** 
	 * Adds the file to the list of files searched for classes. 
	 * 
	 * @param jar  The jar file that contains the nested jar. 
	 * @param internalPath The path in the parent jar file to the nested jar.
	 * @throws IOException 
	 */
	public void addToClassPath(final JarFile jar, String internalPath) throws IOException {
		Msg.debug2("adding to classpath: {0}", internalPath);
		synchronized (items) {
			// Keyed by the internal path alone, so a second call with the same path returns early
			// whatever the outer jar.
			File f = new File(internalPath);
			if (items.containsKey(f)) {
				return;
			}
			// JarFile cannot open an entry as a jar, so a nested jar is copied to a temp file
			// marked TEMPORARY. Any other path is treated as a directory prefix inside the outer
			// jar, which is reopened by name.
			if (internalPath.endsWith(".jar")) {
				ZipEntry entry = jar.getEntry(internalPath);
				if (entry == null) {
					throw new IOException(
						MessageFormat.format("Nested jar {0} inside archive {1} cannot be found.", 
														internalPath, jar.getName()));
				}

				File tmp = RuntimeUtil.createTempFile("nestedjar", ".jar");

				OutputStream out = new FileOutputStream(tmp);
				try {
					InputStream in = jar.getInputStream(entry);
					try {
						RuntimeUtil.ioStreamCopy(in, out);
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
				// The key stays the internal path, not the temp file, so getClassPath reports the
				// internal path.
				items.put(f, new JarClassPathItem(tmp, IsTemp.TEMPORARY));
			} else {
				items.put(f, new JarClassPathItem(new File(jar.getName()), internalPath, IsTemp.NOT_TEMPORARY));
			}
		}
	}


	
	/** Removes the file from the classpath.
	 * @param file - the file to remove.
	 * @return true if the file was removed, false if the file was not in the classpath.
	 */
	public boolean removeFromClassPath(File file) {
		synchronized (items) {
			ClassPathItem item = items.remove(file);
			if (item != null) {
				// Temp files stay on disk because delete is false here; only closeAll(true)
				// removes them.
				item.close(false);  // close item, but don't delete any temp files.
				return true;
			}
			return false;
		}
	}
	
	/** Closes the handles to all jars in the classpath. */
	public void closeAll(boolean delete) {
		synchronized (items) {
			for (ClassPathItem value : items.values()) {
				value.close(delete);
			}
			// The cache is cleared with the items so later lookups search again instead of
			// returning classes from closed items.
			items.clear();
            classCache.clear();
		}
	}


	/** Finds the named class using the jars within the classpath.
	 * @param name - the name of the class to find.
	 * @return the class corresponding to 'name'
	 * @throws ClassNotFoundException 
	 */
	@Override
	protected Class<?> findClass(final String name) throws ClassNotFoundException {
	    // This is checked before taking the items lock, so cached classes skip the search.
	    // Defining the same name twice in one loader would throw LinkageError.
	    Class<?> clazz = classCache.get(name);
	    if (clazz != null) {
	        return clazz;
	    }
		try {
			// The lock is held across the whole search, including defineClass, so classpath
			// changes wait until the lookup ends.
			synchronized (items) {
				for (ClassPathItem item : items.values()) {
					clazz = item.findClass(name);
					if (clazz != null)
						break;
				}
			}
		}
		catch (IOException e) {
            Msg.debug("Class not found: " + name + " with classpath: " + items);
			throw new ClassNotFoundException("Class not found: " + name, e);
		}
        if (clazz == null) {
            // Checked first so the classpath string is only built when debug2 output is enabled.
            if (Msg.debug2()) {
                Msg.debug2("Class not found: " + name + " with classpath: " + items);
            }
            throw new ClassNotFoundException("Class not found: " + name);
        } else {
            classCache.put(name, clazz);
        }
		return clazz;
	}

	/**
	 * Finds the resource with the given name. A resource is some data (images, audio, text, etc)
	 * that can be accessed by class or ClassLoader code in a way that's independent of the location 
	 * of the code. 
	 */
	@Override
	protected URL findResource(String name) {
		synchronized (items) {
			for (ClassPathItem item : items.values()) {
				URL url = item.findResource(name);
				if (url != null) {
					return url;
				}
			}
		}
		return null; // Not found
	}

	/**
	 * Finds all the resources with the given name. A resource is some data (images, audio, text, etc)
	 * that can be accessed by class or ClassLoader code in a way that's independent of the location of
	 * the code. 
	 */
	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		// Each item contributes at most one URL, in classpath order.
		List<URL> resultUrls = new ArrayList<URL>();
		synchronized (items) {
			for (ClassPathItem item : items.values()) {
				URL url = item.findResource(name);
				if (url != null) {
					resultUrls.add(url);
				}
			}
		}
		return Collections.enumeration(resultUrls);
	}
	
	/**
	 * Only File keys are returned, so in-memory items never appear.
	 */
	public  List<File> getClassPath()
	{
		synchronized (items) {
			List<File> result = new ArrayList<File>(items.size());
			for (Object o : items.keySet()) {
				if (o instanceof File) {
					result.add((File)o);
				}				
			}
			return result;
		}
	}

	@Override
	public String toString() {
		return "JarClassLoader [hashCode=" + hashCode() + ","
				                  +"description="+description+","
				                  +"hierarchy"+getClassLoaderHierarchy()+"]";
	}	
	
	private String getClassLoaderHierarchy() {
		ClassLoader parent = JarClassLoader.this.getParent();
		StringBuilder hierarchy = new StringBuilder();
		if( parent == null ){
			hierarchy.append("-->");
			hierarchy.append("<no-parent>");
		}else{
			hierarchy.append("-->");
			hierarchy.append(parent.toString());
		}
		return hierarchy.toString();		
	}	
}
