package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 A subsystem to control how and when shutdown actions occur.
 The subsystem ensures that the shutdown actions execute exactly once.
*/

public class Shutdown {
    /**
     * Both hooks and didShutdown are accessed only under the hooks monitor.
     */
    private static final List<Runnable> hooks = new ArrayList<Runnable>();
    private static boolean didShutdown = false;

    /**
     * These classes are loaded reflectively and are null when absent, in which case their steps
     * are skipped.
     */
    private static final Class<?> emma = getEmma();
    private static final Class<?>log4jManager = getLog4JManager();

    private static Class<?> getEmma() {
        try {
            return Class.forName("com.vladium.emma.rt.RT");
        } catch (Exception e) {
            return null;
        }
    }

    private static void shutdownEmma() {
        if (emma != null ) {
            try {
                Msg.debug("Dumping code coverage information");
                Method m = emma.getMethod("dumpCoverageData", File.class, boolean.class, boolean.class);
                // The output file and merge flag come from system properties, with defaults.
                m.invoke(null, new File(System.getProperty("emma.coverage.out.file", "sbprogram-coverage-default.ec")),
                         Boolean.parseBoolean(System.getProperty("emma.coverage.out.merge", "true")), true);
            } catch (Exception e) {
                Msg.debug("Failed to dump coverage info: {0}", e);
            }
        }
    }

    private static Class<?> getLog4JManager() {
        try {
            return Class.forName("org.apache.log4j.LogManager");
        } catch (Exception e) {
            return null;
        }
    }

    public static void shutdownLog4JManager() {
        if (log4jManager != null) {
            try {
                Msg.debug("Flushing all loggers");
                Method m = log4jManager.getMethod("shutdown");
                m.invoke(null);
            } catch (Exception e) {
                Msg.debug("Failed to flush loggers: {0}", e);
            }
        }
    }

    /** Add a new thunk that will run at shutdown time. */
    public static void addShutdownHook(Runnable r) {
        synchronized(hooks) {
            hooks.add(r);
        }
    }
    
    /** Invoke all the registered hooks.
        Idempotent. */
    public static void doShutdown() {
        // Hooks are copied and cleared under the lock, then run outside it, so a hook may call
        // addShutdownHook without blocking. Hooks added after this point never run. A hook that
        // throws stops the rest, including the coverage dump.
        List<Runnable> hooks2Run = new ArrayList<Runnable>();
        synchronized(hooks) {
            if (didShutdown) {
                return;
            }
            didShutdown = true;

            hooks2Run.addAll(hooks);
            hooks.clear();
        }

        for (Runnable r : hooks2Run) {
            r.run();
        }
        // Logger shutdown is not part of this sequence; shutdownLog4JManager has to be called
        // separately.
        shutdownEmma();
    }

    /** Register a handler for removing a temp dir on shutdown. */
    public static void addRemoveDirectoryShutdownHook(final File directory) {
        addShutdownHook(
            new Runnable() {
                public void run() {
                    Util.removeAll(directory);
                }
            }
            );
    }

    /** Hook for JVMs to ensure we've initialized the class. */
    public static void ensureLoaded() { }

    /** Install the shutdown function as a real JVM hook. */
    public static void registerJVMShutdownHook() {
        // Because doShutdown is idempotent, this JVM hook does nothing if shutdown was already run
        // explicitly.
        Runtime.getRuntime().addShutdownHook(
            new Thread() {
                public void run() {
                    doShutdown();
                }
            }
            );
    }
}
