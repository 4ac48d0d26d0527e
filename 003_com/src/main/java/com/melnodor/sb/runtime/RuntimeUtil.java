/*
 * Static helpers for the runtime, used independently of one another. invoke dispatches a command
 * name and string arguments to a same-named method declared on the target's class, treating a
 * trailing String[] parameter as a variadic tail and turning String or String[] results into an
 * array. The rest handle temp files, manifest attributes, method signature strings, stream copying
 * and warning output, and choose the stats stream name and filter from the configured stats schema
 * version.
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

public class RuntimeUtil {
    
    // never create one of these
    private RuntimeUtil() {}
    
    
    /**
     * The first element names the command and the rest become its arguments, so {"status","a"}
     * calls status with {"a"}; an empty array is rejected before any lookup.
     */
    public static String[] invoke(Object target, String[] args) throws StreamBaseException {
        if (args.length <1) {
            throw new StreamBaseException("no command name provided");
        }
        String method = args[0];
        String[] newArgs = new String[args.length-1];
        System.arraycopy(args, 1, newArgs, 0, newArgs.length);
        return invoke(target, method, newArgs);
    }
    
    /**
     * Only methods declared directly on the target's class are searched, not inherited ones, and
     * the first one with a fitting shape is called. If the name matches but no arity fits, the
     * error is "wrong number of arguments"; if no name matches at all, it is "not supported".
     */
    public static String[] invoke(Object target, String method, String[] args) throws StreamBaseException {
        Method[] methods = target.getClass().getDeclaredMethods();
        boolean validName = false;
        for (int i=0; i<methods.length; i++) {
            if (methods[i].getName().equals(method)) {
                validName = true;
                
                Class[] paramTypes = methods[i].getParameterTypes();
                try {
                    // A trailing String[] collects the extra arguments. For f(String, String[])
                    // with {"x","y","z"}, "x" fills the first slot and {"y","z"} becomes the
                    // array; with just {"x"}, the array is empty.
                    if (paramTypes.length >=1 
                            && paramTypes[paramTypes.length-1] == String[].class
                        && args.length >= paramTypes.length-1){
                        // handle var args by copying them into a final string array
                        Object[] methodArgs = new Object[paramTypes.length];
                        System.arraycopy(args, 0, methodArgs, 0, methodArgs.length-1);
            
                        String[] remainingArgs =  new String[args.length - (paramTypes.length-1)];
                        methodArgs[methodArgs.length-1] = remainingArgs;
                        
                        System.arraycopy(args, paramTypes.length-1, remainingArgs, 0, remainingArgs.length);
                        return castReturn(methods[i].invoke(target, methodArgs));
                    }
                    else if (paramTypes.length == args.length) {
                        return castReturn(methods[i].invoke(target, (Object[])args));
                    }
                } catch (IllegalAccessException iae) {
                    throw new StreamBaseException(iae);
                } catch (InvocationTargetException e) {
                	// A StreamBaseException or unchecked exception thrown by the called method is
                	// rethrown as is, so callers see it unwrapped; any other cause is wrapped.
                	Msg.info(e.getCause());
                	if (e.getCause() instanceof StreamBaseException) {
                		throw(StreamBaseException) e.getCause();
                	}
                	else if (e.getCause() instanceof RuntimeException) {
                		throw (RuntimeException) e.getCause();
                	}
                    throw new StreamBaseException(e);
                }
            }
        }
        if (validName){
            throw new StreamBaseException(Msg.format("wrong number of arguments to command {0}", method));        	
        }
        throw new StreamBaseException(Msg.format("command {0} is not supported", method));
    }

    /**
     * A String becomes a one-element array and a null result stays null; any other return type
     * fails the cast.
     */
    private static String[] castReturn(Object object) {
        if (object instanceof String) {
            return new String[] {(String)object};
        }
        return (String[]) (String[]) object;
    }
    
    
    public static String getPackageName(Class clazz) {
        String className = clazz.getName();
        // For "a.b.C" this gives "a.b"; a class in the default package has no dot and yields "".
        int lastDot = className.lastIndexOf('.');
        return (lastDot == -1 ? "" : className.substring(0, lastDot));
    }
    
    public static File createTempFile(String prefix, String suffix) throws IOException {
        final File configFile = CGUtil.createTempDirectory();
        Msg.debug2("creating a temp file with prefix {0} and suffix {1} in {2}", prefix, suffix, configFile);
        // The file goes in the directory from CGUtil.createTempDirectory. It is removed both by
        // deleteOnExit and by a hook registered with Shutdown.
        final File tmp = File.createTempFile(prefix, suffix, configFile);         
        tmp.deleteOnExit();
        Shutdown.addShutdownHook(new Thread(){ public void run() { tmp.delete(); }} );
        
        return tmp;
    }

    public static Map<String,String> attributesToStringMap(Attributes entry) {
        Map<String, String> attrMap = new HashMap<String, String>();
        // A null manifest section yields an immutable empty map, while a non-null one fills a
        // mutable HashMap. Keys are Attributes.Name objects, so toString gives their text.
        if (entry == null) return Collections.emptyMap();
        for (Map.Entry<Object, Object> ent : entry.entrySet()) {
            attrMap.put(ent.getKey().toString(),       // can't use a unchecked cast for the real Attributes.Name stuff 
                        ent.getValue().toString());
        }
        return attrMap;
    }    
    
    
    public static String signature(Method m) {
    	List<String> argumentTypes = new ArrayList<String>();
    	for (Class<?> t : m.getParameterTypes()) {
    		argumentTypes.add(t.getName());
    	}
    	// Gives, for example, "int foo(java.lang.String, int)", using fully qualified type names.
    	return MessageFormat.format("{0} {1}({2})", m.getReturnType().getName(), m.getName(), Util.join(", ", argumentTypes));
    }
    
    private static final int STREAM_COPY_BUFFER_SIZE = 32*1024;

    public static void ioStreamCopy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];         
        // Copies until read returns -1. Neither stream is flushed or closed here, so the caller
        // keeps ownership of both.
        int size = in.read(buffer);
        while (size >= 0) {
            out.write(buffer, 0, size);
            size = in.read(buffer);
        }
    }

    public static void printWarnings(ProgressMonitorWithWarnings monitor) {
        // A null monitor is a no-op; otherwise each warning is logged with its location.
        if (monitor == null) return;
        for (Warning w : monitor.getWarnings()) {
            Msg.warn(w.formatWithLocation());
        }
    }
    
    public static String getStatsStreamName() {
        // Schema version 3 selects the v3 stream; every other version falls back to v2.
        if (CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3) {
            return "system.statv3";
        } else {
            return "system.statv2";
        }
    }
    
    public static String getStatsStreamPredicate(StatsUtil.What what) {
        if (CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3) {
            // In v3 the filter compares the numeric ordinal of what. In v2 only STREAM is
            // supported, and it matches a string code; any other value throws.
            return Msg.format("what == {0}", what.ordinal());
        } else {
            if (what.equals(StatsUtil.What.STREAM)) {
                return Msg.format("what == \"{0}\"", "stup");
            } else {
                throw new StreamBaseRuntimeException("should not be called");
            }
        }
    }
}
