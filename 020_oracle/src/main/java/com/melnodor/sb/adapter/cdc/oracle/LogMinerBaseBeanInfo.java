/*
 * Supplies the editor property descriptors shared by the LogMiner operators: one optional Log
 * Level enum property. It is bound to whichever operator class the subclass returns from
 * getBeanInfoClass, and subclasses build their own lists on top of this array.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public abstract class LogMinerBaseBeanInfo extends SBSimpleBeanInfo {

    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. " + "Operates independently of the top-level StreamBase log level value";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * LogMinerConnectionBeanInfo declares a constant with the same name and value, which hides
     * this one inside that class.
     */
    public static final String TAB_CONNECTION = "Connection";

    /**
     * Return the class for the bean info
     * 
     * @return the bean info class
     */
    protected abstract Class<?> getBeanInfoClass();

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.parameter.SBSimpleBeanInfo#getPropertyDescriptorsChecked()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // The property name "logLevel" has to match the getLogLevel/setLogLevel pair in
        // LogMinerBase for the descriptor to bind.
        SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
                // Log Level
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(),
                        Operator.LogLevel.class).displayName(LOG_LEVEL_DISPLAY_NAME)
                                .description(LOG_LEVEL_DESCRIPTION).optional(), };

        return p;
    }
}
