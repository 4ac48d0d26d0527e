/*
 * Holds the single public class that a generator subclass fills in through populate(). It exposes
 * that class to subclasses for editing, and to callers as a construction expression and a loadable
 * runtime class.
 */
package com.melnodor.sb.dataclass;

import java.lang.reflect.Modifier;

import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;

/**
 * Base for generators of one public utility class in com.melnodor.cache. Subclasses fill it in
 * through populate().
 */
abstract class UtilGen {
    protected static final String UTIL_METHOD = "transform";
    private final TopClassDecl utilClazz;
    
    UtilGen(String name) {
        // The fully qualified name is the fixed package plus the given name; for example, "Foo"
        // gives com.melnodor.cache.Foo.
        utilClazz = new TopClassDecl(Type.forNameNonCached("com.melnodor.cache." + name), Modifier.PUBLIC, null);
    }

    abstract void populate();

    public Expr New() {
        return utilClazz.type.New();
    }

    public Class<?> getRuntimeClass() throws ClassNotFoundException {
        return utilClazz.type.getRuntimeClass(null);
    }

    protected final TopClassDecl getUtilityClass() {
        return utilClazz;
    }
}
