package com.melnodor.sb.classloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads classes by the names code generation uses: primitive type names ("int"), array types
 * written with brackets ("java.lang.String[]") and nested classes written with dots
 * ("com.x.Outer.Inner") as well as with '$'.
 */
public final class ClassLoadUtil {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();
    static {
        for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
                                           long.class, float.class, double.class, void.class }) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    private ClassLoadUtil() {
    }

    /**
     * Loads and initializes a class through the given loader (the system loader when null).
     */
    public static Class<?> forName(ClassLoader loader, String name) throws ClassNotFoundException {
        String n = name.trim();
        int dims = 0;
        while (n.endsWith("[]")) {
            n = n.substring(0, n.length() - 2).trim();
            dims++;
        }
        Class<?> c = PRIMITIVES.get(n);
        if (c == null) {
            c = load(loader, n);
        }
        if (dims > 0) {
            c = java.lang.reflect.Array.newInstance(c, new int[dims]).getClass();
        }
        return c;
    }

    private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
        ClassLoader l = loader != null ? loader : ClassLoader.getSystemClassLoader();
        try {
            return Class.forName(name, true, l);
        } catch (ClassNotFoundException e) {
            // Outer.Inner written with a dot: try '$' from the right.
            String n = name;
            int dot;
            while ((dot = n.lastIndexOf('.')) > 0) {
                n = n.substring(0, dot) + '$' + n.substring(dot + 1);
                try {
                    return Class.forName(n, true, l);
                } catch (ClassNotFoundException ignore) {
                    // try the next level
                }
            }
            throw e;
        }
    }
}
