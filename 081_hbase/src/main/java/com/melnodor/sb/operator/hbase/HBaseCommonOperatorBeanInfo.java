package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Abstract base class for BeanInfo for HBase operators.
 */
public abstract class HBaseCommonOperatorBeanInfo extends
        SBSimpleBeanInfo {
    /**
     * HBase configuration element display name
     */
    public static final String HBASE_CONFIG_ELEMENT_DISPLAY_NAME = "HBase Config";

    /**
     * HBase configuration element tag name
     */
    public static final String HBASE_CONFIG_ELEMENT_PARAMETER_NAME = "hbaseConfigElement";

    /**
     * Enable status port property display name
     */
    public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";

    /**
     * Enable status port property tag name
     */
    public static final String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";
 
    /**
     * Log level property display name
     */
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";

    /**
     * Log level property tag name
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * 
     * @return the Java <code>class</code> that is the declared type of the
     *         properties in the subclass BeanInfo. Subclasses must override this
     *         method.
     */
    protected abstract Class<?> getPropertyClass();

    /**
     * Subclasses override this method to add the main properties unique to
     * the particular subclass.
     * 
     * @return empty list
     * @throws IntrospectionException if a property descriptor cannot be created
     */
    protected List<SBPropertyDescriptor> getMainProperties()
            throws IntrospectionException {
        // Default for subclasses with no extra properties. A null return from an override is also
        // tolerated below.
        return new ArrayList<SBPropertyDescriptor>();
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {

        try {
            // The chooser offers every id value of the hbase sections, the same id that
            // typecheckConfig matches against hbaseConfigElement.
            ConfigurationChooserPropertyDescriptor configurationChooserPropertyDescriptor = new ConfigurationChooserPropertyDescriptor(
                    HBASE_CONFIG_ELEMENT_PARAMETER_NAME,
                    "adapter-configuration/section[@name='hbase']/setting[@name='id']/@val",
                    getPropertyClass());

            configurationChooserPropertyDescriptor
                    .displayName(HBASE_CONFIG_ELEMENT_DISPLAY_NAME)
                    .description(
                            "The HBase configuration to use with this adapter.  The values that populate this list are stored in the sbconf file.");
            configurationChooserPropertyDescriptor.getUIHints().setTextWidth(
                    UIHints.TextWidthHint.LONG);
            
            // The final order is config chooser, subclass main properties, status port, then log
            // level. The raw cast lets the chooser descriptor go into the typed list.
            List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
            ((List) p).add(configurationChooserPropertyDescriptor);

            List<SBPropertyDescriptor> childProperties = getMainProperties();
            // A null from an overriding getMainProperties adds nothing instead of failing.
            if (childProperties != null) {
                p.addAll(childProperties);
            }

            // Optional, so it stays unset unless the developer chooses it; the operator field
            // defaults to false.
            p.add(new SBPropertyDescriptor(ENABLE_STATUS_PORT_PARAMETER_NAME,
                    getPropertyClass()).displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
                    .description(
                            "If enabled a status port will be available which will emit status tuples for various events of this operator.")
                    .optional());
            // The choices come from Operator.LogLevel. This setting is applied to the operator's
            // logger in init.
            p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
                    getPropertyClass(), Operator.LogLevel.class)
                    .displayName(LOG_LEVEL_DISPLAY_NAME)
                    .description(
                            "Log level used by the operator. Operates independently of the top-level StreamBase log level value")
                    .optional());

            return p.toArray(new SBPropertyDescriptor[0]);

        } catch (XPathExpressionException e) {
            // This method declares only IntrospectionException, so an XPath error from the chooser
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
