package com.melnodor.sb.classloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Stuff that's common across all of the client-level class loaders.
 */
class InMemoryClassHandler {
    private final static String MEM_PROTOCOL = "sbmem";
    private static final boolean DEBUG = false;
    
    /**
     * Serves sbmem URLs from the in-memory maps instead of any real location.
     */
    class InMemStreamHandler extends URLStreamHandler {
        class InMemURLConnection extends URLConnection {
            protected InMemURLConnection(URL url) throws MalformedURLException, URISyntaxException {
                super(url);
                // This really, REALLY should have taken care of the host or whatever, but let's
                // be lazy for now.
                if (!url.getProtocol().equals(MEM_PROTOCOL)) {
                    throw new MalformedURLException("Expected URL protocol: " + MEM_PROTOCOL +
                                                    ", got: " + url);
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Aux entries take precedence over class bytes at the same path.
                AuxData aux = auxData.get(url.getPath());
                if (aux != null) {
                    return aux.getContentStream();
                }
                // Any other path is taken as a class file path, e.g. "a/b/C.class" becomes
                // "a.b.C".
                String clzName = url.getPath().replace('/', '.').substring(0, url.getPath().length() - ".class".length());
                byte[] bytes = (byte[])classBytes.get(clzName);
                if (bytes != null) {
                    return new ByteArrayInputStream(bytes);
                } else {
                    throw new IOException("Unable to find resource with URL: " + url);
                }
                
            }

            @Override
            public void connect() throws IOException {
                // getInputStream does the lookup; connecting to something not held here fails.
                String path = url.getPath();
                if (!auxData.containsKey(path) && !(path.endsWith(".class") && classBytes.containsKey(
                        path.substring(0, path.length() - ".class".length()).replace('/', '.')))) {
                    throw new IOException("Unable to find resource with URL: " + url);
                }
            }

        }
        
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            try {
                return new InMemURLConnection(url);
            } catch (URISyntaxException e) {
                // Wrapped so openConnection keeps the IOException signature.
                throw new IOException(e);
            }
        }
    }
    
    /**
     * All of these methods are final in ClassLoader, so package-private access is a little
     * bit of a kludge around the fact that we can't override the methods in a class loader
     * subclass.
     */
    interface Loader {
        /**
         * @see {@link ClassLoader#defineClass(String, byte[], int, int, ProtectionDomain)}
         */
        Class<?> defineClass(String name,
                             byte[] b,
                             int off,
                             int len,
                             ProtectionDomain protectionDomain) throws ClassFormatError;

        /**
         * @see {@link ClassLoader#resolveClass(Class)}
         */
        void resolveClass(Class<?> c);
        
    }

    /** Class bytes, by binary class name. */
    private final Map<String, Object> classBytes = new HashMap<String,Object>();
    /**
     * Loaded classes by binary name.
     */
    private final Map<String, Object> classes = new HashMap<String,Object>();
    
    /** Auxiliary data, by path .*/
    private final Map<String, AuxData> auxData = new HashMap<String,AuxData>();
    private final Loader loader;
    
    /**
     * Both maps are copied, so later changes by the caller have no effect here.
     */
    public InMemoryClassHandler(Map<String, byte[]> classes, Map<String, AuxData> auxData,
                                Loader loader) {
        this.loader = loader;
        classBytes.putAll(classes);
        this.auxData.putAll(auxData);

    }
    
    
    protected URL findResource(String name) {
        // The classBytes lock guards all three maps, including in clear().
        synchronized (classBytes) {
            // Only content held here gets a URL: an aux entry or the bytes of a class. Anything
            // else is left to other loaders (e.g. META-INF/services lookups).
            if (!auxData.containsKey(name)) {
                if (!name.endsWith(".class")) {
                    return null;
                }
                String clzName = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                if (!classBytes.containsKey(clzName)) {
                    return null;
                }
            }

            try {
                return new URL(MEM_PROTOCOL, "", -1, name, new InMemStreamHandler());
            } catch (MalformedURLException e) {
                // This shouldn't happen
                throw new RuntimeException(e);
            }
        }
    }
    
    public Class<?> findClass(String name) throws ClassNotFoundException {
        synchronized (classBytes) {
            Object obj = classes.get(name);
            // Cached results mean each name is defined once; defining the same name twice in a
            // loader throws LinkageError.
            if (obj != null) {
                return (Class<?>)obj;
            }

            obj = classBytes.get(name);
            if (obj == null) {
                // Null, not an exception, so the loader decides how to report a missing class.
                return null;
            }
            byte[] data = (byte[])obj;
            // Classes are given this handler class's protection domain.
            Class<?> clazz = loader.defineClass(name, data, 0, data.length, getClass().getProtectionDomain());
            loader.resolveClass(clazz);
            classes.put(name, clazz);
            return clazz;
        }
    }


    void clear() {
        synchronized (classBytes)
        {
            classBytes.clear();
            classes.clear();
            auxData.clear();
        }
    }
}
