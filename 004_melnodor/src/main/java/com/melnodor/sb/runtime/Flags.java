package com.melnodor.sb.runtime;

/**
 * Bits of the module flags passed to {@link ModuleParseContext}. A top-level application is
 * parsed with {@code MAIN | PARALLEL} (6): the main module of a container is also its first
 * parallel region. A parallel sub-module reference uses {@code PARALLEL} (2), an ordinary
 * sub-module 0, and the system application {@code SYSTEM | MAIN | PARALLEL} (7).
 */
public final class Flags {

    /** The module is the server's system module. */
    public static final int SYSTEM = 1;
    /** The module runs in its own parallel region (thread). */
    public static final int PARALLEL = 2;
    /** The module is the main module of a container, not a sub-module. */
    public static final int MAIN = 4;

    /** Flags of an application loaded into a container. */
    public static final int TOP_LEVEL = MAIN | PARALLEL;
    /** Flags of the system application. */
    public static final int SYSTEM_APP = SYSTEM | MAIN | PARALLEL;

    private Flags() {
    }

    public static boolean isSubModule(int flags) {
        return (flags & MAIN) == 0;
    }

    public static boolean isMainModule(int flags) {
        return (flags & MAIN) != 0;
    }

    public static boolean isSystemModule(int flags) {
        return (flags & SYSTEM) != 0;
    }

    public static boolean isParallelModule(int flags) {
        return (flags & PARALLEL) != 0;
    }
}
