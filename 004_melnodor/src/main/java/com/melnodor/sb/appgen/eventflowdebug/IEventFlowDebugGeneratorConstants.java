/*
 * Holds the shared names that tie generated debug code to the code that reads it: local variable
 * names, method names and prefixes, and interceptor class naming. It encodes operator descriptions
 * as newline-separated strings and decodes them back into OperatorInfo objects. A static check
 * makes the class fail to load unless Module has the debugger step method.
 */
package com.melnodor.sb.appgen.eventflowdebug;

import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.eventflowdebug.EventFlowInterceptor;
import com.melnodor.sb.util.Util;

public class IEventFlowDebugGeneratorConstants {
    // Separator between the parts of an encoded multi-part value.
    private static final String MULTI_VALUE_SEPARATOR = "\n";
    public static final String SOURCE_TYPE_NAME_AND_PORT = "sourceTypeNameAndPort";
    public static final String TARGET_NAME_AND_PORT = "targetNameAndPort";
    public static final String MODULE_PATH = "modulePath";
    public static final String JAVA_OPERATOR_CLASS = "javaOperatorClass";
    public static final String DEBUG_INTERCEPTOR_METHOD_NAME = "intercept";
    public static final String DEBUG_METHOD_PREFIX = "debugFrame_";
    public static final String EVENT_FLOW_DEBUG_SCHEMA_VARIABLE = "eventFlowDebugSchema";
    public static final String EVENT_FLOW_DEBUG_TUPLE_VARIABLE = "eventFlowDebugTuple";
    public static final String EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME = "eventFlowTablesDebugProxy";
    public static final String INTERCEPTOR_GEN_PACKAGE = "sb";
    public static final String EVENT_FLOW_INTERCEPTOR = EventFlowInterceptor.class.getCanonicalName();
    public static final String EVENT_FLOW_GEN_INTERCEPTOR = "EventFlowGenInterceptor";
    public static final String DEBUG_INTERCEPTOR_INIT_METHOD_NAME = "init";
    public static final String MODULE_INSTANCE_BREAKPOINT_FLAG = "shouldCallModuleIntercept";
    public static final String MODULE_SCOPED_NAME_MEMBER = "moduleScopedNameForDebugger";
    public static final String MODULE_INSTANCE_METHOD = "getModuleInstancesForDebuggerStep";

    // Fail on class load if Module no longer has the method named by MODULE_INSTANCE_METHOD.
    static {
        try {
            // getMethod finds only a public method with no parameters. A failure is wrapped in a
            // RuntimeException, so initialization of this class fails.
            Module.class.getMethod(IEventFlowDebugGeneratorConstants.MODULE_INSTANCE_METHOD);
        } catch (SecurityException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a module name M, this returns "sb." plus the Java-safe form of M plus
     * ".debug.EventFlowGenInterceptor".
     */
    public static final String getCanonicalNameForEventFlowInterceptor(String moduleCanonicalName) {
        return INTERCEPTOR_GEN_PACKAGE + "."
                + Util.makeJavaSafe(moduleCanonicalName)
                + "." + "debug" + "." + EVENT_FLOW_GEN_INTERCEPTOR;
    }

    public static final String encodeSourceTypeNameAndPort(String type, String name, int port) {
        // For example, ("stream", "In", 0) gives "stream\nIn\n0", the three-part form accepted by
        // decodeOperatorInfo.
        return type + MULTI_VALUE_SEPARATOR + name + MULTI_VALUE_SEPARATOR + port;
    }

    public static final String encodeTargetNameAndPort(String name, int port) {
        // A null name becomes empty, and the pair-form decoder turns an empty name back into null.
        return (name != null ? name : "") + MULTI_VALUE_SEPARATOR + port;
    }

    /**
     * Result of decoding the two-part target form.
     */
    public static class OperatorInfo {
        public String name;
        public int port;
    }

    /**
     * Result of decoding the three-part source form, which adds the source type.
     */
    public static class SourceOperatorInfo extends OperatorInfo {
        public String type;
    }

    /**
     * This accepts two forms of encoded data:
     * "name\nport"
     * "type\nname\nport"
     */
    public static OperatorInfo decodeOperatorInfo(String encodedPairOrTriple) throws Exception {
        // The limit of 10 caps the split and keeps trailing empty parts, so "a\n" yields two parts
        // and then fails on the empty port. Any count other than 2 or 3 is rejected.
        String[] parts = encodedPairOrTriple.split(MULTI_VALUE_SEPARATOR, 10);
        OperatorInfo result;

        String portString;
        switch (parts.length) {
        case 2:
            result = new OperatorInfo();
            result.name = parts[0];
            // Only the pair form maps an empty name to null; the triple form keeps an empty name.
            if (result.name.length() == 0)
                result.name = null;
            portString = parts[1];
            break;
        case 3:
            SourceOperatorInfo srcInfo = new SourceOperatorInfo();
            result = srcInfo;
            srcInfo.type = parts[0];
            srcInfo.name = parts[1];
            portString = parts[2];
            break;
        default:
            throw new Exception("Encoded string doesn't have two or three parts:  \"" + encodedPairOrTriple + "\"");
        }

        try {
            // For example, "\n-1" decodes to a null name and port -1, the NO_PORT value.
            result.port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            throw new Exception("Invalid port; not an int:  \"" + portString + "\"", e);
        }

        return result;
    }
}
