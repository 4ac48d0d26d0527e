/*
 * Static helpers for the runtime. The main one is a reflective command dispatcher: it maps a
 * command name and string arguments onto a declared method of a control object and returns the
 * result as a String array. The other helpers handle temp files removed through Shutdown hooks,
 * manifest attributes, signature strings, stream copying and warning logging. Both stats helpers
 * read the same STATS_SCHEMA_VERSION property, so the stream name and the predicate always agree
 * on the schema version.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

/**
 Java-level utilities for StreamBase runtime classes.
*/
public class RuntimeUtil {
    private RuntimeUtil() {
        // do not instantiate
    }

    /** Dynamic dispatch. */
    public static String[] invoke(Object control, String[] args) throws StreamBaseException {
        // The first element is the command name and the rest are its arguments, so {"setRate",
        // "10"} calls setRate with {"10"}; an empty array has no command and is rejected.
        if (args.length < 1) {
            throw new StreamBaseException("no command name provided");
        }
        String op = args[0];
        String[] restArgs = new String[args.length-1];
        System.arraycopy(args, 1, restArgs, 0, restArgs.length);
        return invoke(control, op, restArgs);
    }
    /**
     * Tries each declared method named op, in getDeclaredMethods order, and invokes the first
     * whose parameters accept args; validName lets the final error tell an unknown command from a
     * wrong argument count.
     */
    public static String[] invoke(Object control, String op, String[] args) 
        throws StreamBaseException 
    {
        boolean validName = false;
        Method[] methods = control.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(op)) {
                validName = true;
                Class[] paramTypes = methods[i].getParameterTypes();
                try {
                    // A method ending in String[] takes every argument past its fixed ones, so it
                    // needs at least paramTypes.length-1 of them: for foo(String a, String[]
                    // rest), args {"x","y","z"} become {"x", {"y","z"}}, and {"x"} gives rest an
                    // empty array.
                    if (paramTypes.length != 0 && 
                        paramTypes[paramTypes.length-1]==String[].class &&
                        args.length>=paramTypes.length-1)
                    {
                        // catch for String[] varargs
                        Object[] methodArgs = new Object[paramTypes.length];
                        System.arraycopy(args, 0, methodArgs, 0, methodArgs.length-1);
                        String[] finalArgs = new String[args.length-(paramTypes.length-1)];
                        methodArgs[methodArgs.length-1] = finalArgs;                    
                        System.arraycopy(args, paramTypes.length-1, finalArgs, 0, finalArgs.length);

                        return castReturn(methods[i].invoke(control, methodArgs));
                    }
                    else if (paramTypes.length == args.length) {
                        // Otherwise each parameter takes one String, and a count mismatch moves on
                        // to the next method with the same name.
                        return castReturn(methods[i].invoke(control, (Object[])args));
                    }
                } catch (IllegalAccessException e) {
                    throw new StreamBaseException(e);
                } catch (InvocationTargetException e) {
                    // The target's own exception is logged, then rethrown unwrapped if it is a
                    // StreamBaseException or RuntimeException; any other cause, an Error included,
                    // is wrapped.
                    Msg.info(e.getCause());
                    if (e.getCause() instanceof StreamBaseException) {
                        throw (StreamBaseException)e.getCause();
                    } else if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException)e.getCause();
                    }
                    throw new StreamBaseException(e);
                }
            } 
        } 
        if (validName) {
            throw new StreamBaseException(Msg.format("wrong number of arguments to command {0}",
                                                     op));
        } else {
            throw new StreamBaseException(Msg.format("command {0} is not supported",
                                                     op));
        }
    }
    /**
     * A String result becomes a one-element array, anything else is cast to String[], and a void
     * method's null passes through as null.
     */
    private static String[] castReturn(Object returnValue) {
        if (returnValue instanceof String) {
            return new String[]{(String)returnValue};
        } else {
            return (String[])returnValue;
        }
    }

    /** Get the part of the name up to but not including the final '.'.
     *  If the class is not in a package, the empty string is returned. */
    public static String getPackageName(Class clazz) {
        String className = clazz.getName();
        int lastDot = className.lastIndexOf('.');
        return lastDot == -1 ? "" : className.substring(0, lastDot);

    }

    /** A wrapper for File.createTempFile in a new temp directory, with automatic delete on exit. */
    public static java.io.File createTempFile(String prefix, String suffix) throws java.io.IOException {
        java.io.File dir = CGUtil.createTempDirectory();

        Msg.debug2("creating a temp file with prefix {0} and suffix {1} in {2}",
                   prefix, suffix, dir);
        
        final java.io.File configFile = java.io.File.createTempFile(prefix, suffix, dir);
        // Removal happens two ways: deleteOnExit on JVM exit, and a hook that Shutdown.doShutdown
        // calls directly through run(), so the Thread is never started.
        configFile.deleteOnExit();
        Shutdown.addShutdownHook(
            new Thread() {
                public void run() {
                    configFile.delete();
                }
            }
            );
        return configFile;
    }

    /** Convert a JarFile's Manifest entry to a Map. */
    public static Map<String, String> attributesToStringMap(Attributes entry) {
        HashMap<String, String> attrMap = new HashMap<String,String>();
        // Null gives the immutable Collections.emptyMap(), while other input gives a new mutable
        // HashMap.
        if (entry == null) {
            return Collections.emptyMap();
        }
        for (Map.Entry<Object, Object> ent : entry.entrySet()) {
            attrMap.put(ent.getKey().toString(), ent.getValue().toString());
        }
        return attrMap;
    }

    /**
     * Produces "{return} {name}({types})" from Class.getName, so arrays appear in binary form such
     * as [Ljava.lang.String;.
     */
    public static String signature(Method m) {
        List<String> argumentTypes = new ArrayList<String>();
        for (Class t : m.getParameterTypes()) {
            argumentTypes.add(t.getName());
        }
        return MessageFormat.format("{0} {1}({2})",
                                    m.getReturnType().getName(),
                                    m.getName(),
                                    Util.join(", ", argumentTypes));
    }

    private static final int STREAM_COPY_BUFFER_SIZE = 32768;
    
    /**
     * Loops until read returns -1, writing each 32 KiB chunk; neither stream is flushed or closed
     * here.
     */
    public static void ioStreamCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];
        int size = in.read(buffer);
        while (size >= 0) {
            out.write(buffer, 0, size);
            size = in.read(buffer);
        }
    }

    /** Print all warnings from the given ProgressMonitor to the log. */
    public static void printWarnings(ProgressMonitorWithWarnings monitor) {
		if (monitor == null) {
			return;
		}
        for (Warning w : monitor.getWarnings()) {
            Msg.warn(w.formatWithLocation());
        }
    }


    /** @return A string containing the fully-qualified name of the
        statistics stream. */
    public static String getStatsStreamName() {
        if (CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3)
            return "system.statv3";
        else
            return "system.statv2";
    }

    /**
     * @param what the statistic type to filter on
     * @return A string with a predicate that can be used in a filter
     * operator to select desired types of statistics from the statistics stream.
     */
    public static String getStatsStreamPredicate(StatsUtil.What what) {
        // Version 3 matches the ordinal of what, so reordering StatsUtil.What changes the
        // predicate; version 2 handles only STREAM and throws for every other kind.
        if (CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3) {
            return Msg.format("what == {0}", what.ordinal());
        } else {
            if (what.equals(StatsUtil.What.STREAM)) {
                return Msg.format("what == \"{0}\"", "stup");
            }
            throw new StreamBaseRuntimeException("should not be called");
        }
    }
}
