/*
 * Describes a set of plain-valued bean properties bound to ASOperatorBase. The set covers
 * metaspace and space names, discovery and listen URLs, member name, seeder flag,
 * connect-at-startup flag, log level and ActiveSpaces tuple schema. Unlike ASOperatorBaseBeanInfo,
 * no value is chosen from the adapter configuration; every property is a free value.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class ASOperatorBeanInfo extends SBSimpleBeanInfo {
    
    /**
     * Each name is resolved as a bean property of ASOperatorBase.class in the descriptors below.
     */
    public static final String METASPACENAME_PROPERTY_NAME              = "metaspaceName";
    public static final String DISCO_URL_PROPERTY_NAME                    = "discoURL";
    public static final String LISTEN_URL_PROPERTY_NAME                    = "listenURL";
    public static final String SPACENAME_PROPERTY_NAME                      = "spaceName";
    public static final String MEMBERNAME_PROPERTY_NAME                   = "memberName";
    public static final String CONNECT_AT_STARTUP_PROPERTY_NAME       = "connectAtStartup";
    public static final String LOG_LEVEL_PROPERTY_NAME                       = "logLevel";
    public static final String ACTIVESPACETUPLESCHEMA_PROPERTY_NAME   = "activeSpacesTupleSchema";
    public static final String SEEDER_PROPERTY_NAME                              = "isSeeder";

	

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // Descriptors are returned in the order they are added.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
  
        // Entered as free text, with no list of configured metaspaces offered.
        p.add(new SBPropertyDescriptor( METASPACENAME_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("Metaspace Name")
        .description("The name of the ActiveSpaces metaspace to which to connect"));

        // The leading spaces in the display names of the two URL properties are part of the text.
        p.add(new SBPropertyDescriptor( DISCO_URL_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("    Discovery URL")
        .description("The URL used for discovering metaspace members. Defaults to 'tibpgm'")
        .optional());

        p.add(new SBPropertyDescriptor( LISTEN_URL_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("    Listen URL")
        .description("The URL used for listening to connection requests from other metaspace members. "
                    + "Defaults to 'tcp://0.0.0.0:50000'")
        .optional());


        // Required, like the metaspace name and the member name; the URLs, the seeder flag and the
        // startup flag are optional.
        p.add(new SBPropertyDescriptor( SPACENAME_PROPERTY_NAME, ASOperatorBase.class)
                .displayName("Space Name")
                .description("The name of the ActiveSpaces space to join"));
        
        p.add(new SBPropertyDescriptor( MEMBERNAME_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("Member Name")
        .description("The name used to identify this member in the metaspace"));

        // Seeder versus leech is shown as a single boolean-named property.
        p.add(new SBPropertyDescriptor( SEEDER_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("Join As Seeder")
        .description("Whether to join the space as a seeder or a leech")
        .optional());

        p.add(new SBPropertyDescriptor( CONNECT_AT_STARTUP_PROPERTY_NAME, ASOperatorBase.class)
                .displayName("Connect When Application Starts")
                .description("If checked, the operator will immediately attempt to connect to the "
                                 + "metaspace when the application starts.")
                .optional());

        // The allowed values are the constants of Operator.LogLevel.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ASOperatorBase.class,
        Operator.LogLevel.class) 
                .displayName("Log Level")
                .description("Log level used by the operator. Operates independently of the top-level "
                                    + "StreamBase log level value")
                .optional());
        
        
        // Optional here, whereas ASOperatorBaseBeanInfo leaves the same property required.
        p.add(new SBPropertyDescriptor( ACTIVESPACETUPLESCHEMA_PROPERTY_NAME, ASOperatorBase.class)
                .displayName("Schema For Incoming And Outgoing ActiveSpace Tuples")
                .optional());

        
        return p.toArray(new SBPropertyDescriptor[0]);
    }

}
