/*
 * Builds the ordered list of property descriptors for the operator's properties page. Each
 * descriptor binds a name to the getter/setter pair on DotNET, either its own or one inherited
 * from DotNETBase. Ten per-port output schema entries follow the fixed settings.
 */
package com.melnodor.sb.operator.dotnet;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Describes the properties of the {@link DotNET} operator that StreamBase
 * uses at runtime and shows on the operator properties page.
 */
public class DotNETBeanInfo extends SBSimpleBeanInfo {

    /**
     * These values must equal the bean property names implied by the accessors, e.g.
     * "assemblyName" pairs with getAssemblyName/setAssemblyName; renaming only one side breaks the
     * binding.
     */
    public static final String ASSEMBLYNAME_PROPERTY_NAME = "assemblyName";
    public static final String CLASSNAME_PROPERTY_NAME = "className";
    public static final String CONFFILE_PROPERTY_NAME = "configFileName"; 
    public static final String PRIVATE_APPDOMAIN_PROPERTY_NAME = "usePrivateAppDomain";
    public static final String INPUTPORTS_PROPERTY_NAME = "numInputPorts";
    public static final String OUTPUTPORTS_PROPERTY_NAME = "numOutputPorts";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * Only a prefix: appending a port index, as in "outSchema" + 3, names the property backed by
     * getOutSchema3/setOutSchema3.
     */
    public static final String OUTSCHEMAS_PROPERTY_NAME = "outSchema";

    /**
     * Returns the list of property descriptors of the operator.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // Insertion order is kept, so list order becomes display order.
        List<SBPropertyDescriptor> p =
            new LinkedList<SBPropertyDescriptor>();


        /* The order in which properties are added to the list will
         * determine their ordering in the Property Editor.
         */

        p.add(new SBPropertyDescriptor(ASSEMBLYNAME_PROPERTY_NAME, DotNET.class)
              .displayName("Assembly Name or Full Path")
              .description("The simple or strong name of the .NET assembly to load, " +
                    "or its location on disk (path can be absolute or relative " +
                    "to your DTM node), or its resource path (if a resource in your project)"));
        // Assembly name and class name carry no optional() call, unlike every later descriptor.
        p.add(new SBPropertyDescriptor(CLASSNAME_PROPERTY_NAME, DotNET.class)
              .displayName("Class Name")
              .description("Fully-qualified name of the .NET class to load. The class is expected to extend StreamBase.SB.Operator"));
        p.add(new SBPropertyDescriptor(CONFFILE_PROPERTY_NAME, DotNET.class)
               .displayName(".NET App Configuration File Name")
               .description("Full path to a .NET configuration file to be loaded as the app.config file for this assembly, or its resource path (if a resource in your project)." +
                       " If left empty, the operator will look for a file named <myassembly>.config and use it if present")
               .optional());
        p.add(new SBPropertyDescriptor(PRIVATE_APPDOMAIN_PROPERTY_NAME, DotNET.class)
                .displayName("Run In Separate AppDomain")
                .description("By default all .NET operators execute in the same .NET AppDomain. Use this to force the operator to run in its own domain. Note that doing so incurs a measurable performance penalty due to cross-domain marshaling")
                .optional());
        // Values outside 0 to DotNET.MAX_INPUT_PORTS are rejected later by DotNET.typecheck, not
        // here.
        p.add(new SBPropertyDescriptor(INPUTPORTS_PROPERTY_NAME, DotNET.class)
              .displayName("Number Of Input Ports")
              .description("Specifies the number of input ports presented by this operator (maximum 10, default 1)")
              .optional());
        p.add(new SBPropertyDescriptor(OUTPUTPORTS_PROPERTY_NAME, DotNET.class)
              .displayName("Number Of Output Ports")
              .description("Specifies the number of output ports presented by this operator (maximum 10, default 1)")
              .optional());
        // The chosen level reaches AdapterUtil.getLogger in DotNETBase.init and, as its ordinal,
        // the .NET side through DotNETHelper.getLogLevel.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, DotNET.class, Operator.LogLevel.class)
              .displayName("Log Level")
              .description("Log level used by the operator. Operates independently of the top-level StreamBase log level value")
              .optional());

        // Descriptors are created for every possible port regardless of the configured count;
        // DotNET's shouldEnableOutSchemaN methods return true only when numOutputPorts exceeds N.
        for (int i = 0; i < DotNET.MAX_OUTPUT_PORTS; i++) {
            // Suffix is 0-based but the label is 1-based: i = 0 gives "outSchema0", shown as
            // "Schema For Output Port #1".
            p.add(
            new SBPropertyDescriptor(OUTSCHEMAS_PROPERTY_NAME + i, DotNET.class)
              .displayName("Schema For Output Port #" + (i+1))
              .optional()
            );
        }

        // Passing a zero-length array lets toArray allocate one of the list's exact size.
        return p.toArray(new SBPropertyDescriptor[0]);
    }

}
