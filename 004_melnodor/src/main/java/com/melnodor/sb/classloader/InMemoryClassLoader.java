/*
 * A ClassLoader over class bytes and aux data held in memory. It forwards findClass and
 * findResource to an InMemoryClassHandler. The handler gets a Loader that reaches this loader's
 * protected defineClass and resolveClass. Under standard ClassLoader delegation, findClass runs
 * only after the parent fails, so classes the parent can load take precedence.
 */
package com.melnodor.sb.classloader;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Map;

/**
 * Loads compiled stuff that's sitting in memory.
 */
public class InMemoryClassLoader extends ClassLoader {
    private final InMemoryClassHandler handler;
    private class Loader implements InMemoryClassHandler.Loader {

        @Override
        public Class<?> defineClass(String name, byte[] b, int off, int len,
                ProtectionDomain protectionDomain) throws ClassFormatError {
                // Notice that we turn this into a call into the class loader protected method here.
                return InMemoryClassLoader.this.defineClass(name, b, off, len, protectionDomain);
        }

        @Override
        public void resolveClass(Class<?> c) {
            InMemoryClassLoader.this.resolveClass(c);
        }
        
    };

    public InMemoryClassLoader(Map<String, byte[]> classes,
                               Map<String, AuxData> auxData,
                               ClassLoader parent) {
        super(parent);
        handler = new InMemoryClassHandler(classes, auxData, new Loader());
        
    }
    
    
    @Override
    protected URL findResource(String name) {
        return handler.findResource(name);
    }
    
    
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // A null from the handler means no bytes are held for that name, which becomes a
        // ClassNotFoundException.
        Class<?> clazz = handler.findClass(name);
        if (clazz != null) {
            return clazz;
        }
        
        throw new ClassNotFoundException(name);
    }
    
    public void clear() {
        // Empties the handler's class bytes, cached classes and aux data together under its lock.
        handler.clear();
    }

}
