/*
 * Describes the editable bean properties of ASOperatorBase. Metaspace and space names are offered
 * as choices drawn from the adapter configuration, with the space list depending on the chosen
 * metaspace. The remaining properties are a status-port switch, a connect-on-startup switch, a
 * log-level enum and the ActiveSpaces tuple schema.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class ASOperatorBaseBeanInfo extends SBSimpleBeanInfo {

    /**
     * Each name must match a getter/setter pair on ASOperatorBase; for example "metaspaceName"
     * binds to getMetaspaceName and setMetaspaceName.
     */
    public static final String METASPACENAME_PROPERTY_NAME              = "metaspaceName";
    public static final String SPACENAME_PROPERTY_NAME                      = "spaceName";
    public static final String STATUSPORT_PROPERTY_NAME                   = "enableStatusPort";
    public static final String LOG_LEVEL_PROPERTY_NAME                       = "logLevel";
    public static final String ACTIVESPACETUPLESCHEMA_PROPERTY_NAME   = "activeSpacesTupleSchema";
    public static final String CONNECT_PROPERTY_NAME                     = "connectOnStartup";


    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // Descriptors are added in the order they appear in the returned array.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        try {
            // The choices are the "id" values of every metaspace-definition section found under
            // adapter-configuration.
            p.add(new ConfigurationChooserPropertyDescriptor(METASPACENAME_PROPERTY_NAME,
                    "adapter-configuration/section[@name='metaspace-definition']/setting[@name='id']/@val", ASOperatorBase.class)
                    .displayName("Metaspace Name")
                    .description("The name of the ActiveSpaces metaspace to which to connect"));
        } catch (XPathExpressionException e) {
            // The checked XPath error is converted so that it fits this method's
            // IntrospectionException signature.
            throw new IntrospectionException(e.getLocalizedMessage());
        }

        try {
            // $metaspaceName is the linked property's current value. For example, if the metaspace
            // "ms1" is chosen, the list holds the id values of space-definition sections inside
            // the metaspace-definition whose id is "ms1".
            p.add(new ConfigurationChooserPropertyDescriptor(SPACENAME_PROPERTY_NAME,
                    "adapter-configuration/section[@name='metaspace-definition']/setting[@name='id' and @val=$metaspaceName]/../section[@name='space-definition']/setting[@name='id']/@val", ASOperatorBase.class)
                    .setLinkedPropertyNames(new String[] { METASPACENAME_PROPERTY_NAME})
                    .displayName("Space Name")
                    .description("The name of the ActiveSpaces space to join"));
        } catch (XPathExpressionException e) {
            throw new IntrospectionException(e.getLocalizedMessage());
        }

        // Not marked optional, unlike the connect and log-level properties below.
        p.add(new SBPropertyDescriptor( STATUSPORT_PROPERTY_NAME, ASOperatorBase.class)
                .displayName("Enable Status Port")
                .description("If checked, a status port will be added to the adapter to receive error messages and other interesting events"));

        p.add(new SBPropertyDescriptor( CONNECT_PROPERTY_NAME, ASOperatorBase.class)
        .displayName("Connect On Startup")
        .description("If checked, the operator will attempt to connect to the metaspace automatically when the application is started")
        .optional());


        p.add( new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ASOperatorBase.class,
                Operator.LogLevel.class) .displayName("Log Level")
                .description("Log level used by the operator. Operates independently of the top-level StreamBase log level value")
                .optional());


        // Not marked optional; this is the schema typecheck passes to validateCmdSchema.
        p.add(new SBPropertyDescriptor( ACTIVESPACETUPLESCHEMA_PROPERTY_NAME, ASOperatorBase.class)
                .displayName("Schema For Incoming And Outgoing ActiveSpaces Tuples"));


        return p.toArray(new SBPropertyDescriptor[0]);
    }

}
