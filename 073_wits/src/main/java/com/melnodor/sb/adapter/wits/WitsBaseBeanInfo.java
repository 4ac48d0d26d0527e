package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Common BeanInfo for StreamBase {@link WitsBase}
 */
public abstract class WitsBaseBeanInfo extends SBSimpleBeanInfo {

    // ADAPTER CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG
    public static final String ADAPTER_CONFIG_DISPLAY_NAME = "Adapter Configuration";
    public static final String ADAPTER_CONFIG_DESCRIPTION = "The adapter configuration from the configuration file to use with this adapter.";
    /**
     * Must match the configElement bean property on WitsBase. Typecheck errors also name this
     * property.
     */
    public static final String ADAPTER_CONFIG_PARAMETER_NAME = "configElement";

    /**
     * Class whose bean properties the descriptors bind to; each concrete BeanInfo supplies its own
     * adapter class.
     */
    protected abstract Class<?> getBeanInfoClass();

    /**
     * Return an array containing a descriptor for every read-write property on the underlying Java Bean, plus any
     * additional ports-based properties.
     * @return
     * @throws IntrospectionException
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        try {
            // Config
            ConfigurationChooserPropertyDescriptor configurationChooserPropertyDescriptor =
                new ConfigurationChooserPropertyDescriptor(ADAPTER_CONFIG_PARAMETER_NAME, "adapter-configuration/section[@name='WitsAdapter']/setting[@name='id']/@val", getBeanInfoClass());
            configurationChooserPropertyDescriptor.displayName(ADAPTER_CONFIG_DISPLAY_NAME).description(ADAPTER_CONFIG_DESCRIPTION);
            configurationChooserPropertyDescriptor.getUIHints().setTextWidth(UIHints.TextWidthHint.VERY_LONG);

            List<SBPropertyDescriptor> list = new LinkedList<>();
            list.add(configurationChooserPropertyDescriptor);

            return list.toArray(new SBPropertyDescriptor[0]);
        } catch (XPathExpressionException ex) {
            // An invalid XPath is rethrown unchecked, since this method may only declare
            // IntrospectionException.
            throw new RuntimeException(ex);
        }
    }
}
