/*
 * Supplies StreamBase Studio with descriptors for the two optional enum properties of TibcoFTLAck:
 * the adapter log level and the FTL library log level.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * StreamBase Studio uses this type of class for organizing your properties.
 */
public class TibcoFTLAckBeanInfo extends SBSimpleBeanInfo {

    /**
     * This name must match a LogLevel getter and setter on TibcoFTLAck, because JavaBeans
     * introspection derives the accessor names from it.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    /**
     * Backs getFTLLibraryLogLevel and setFTLLibraryLogLevel by the same rule; the choices offered
     * are the constants of FTLLibraryLogLevel.Level.
     */
    public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";

    /**
     * Overriding this method allows you to provide information about properties.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each descriptor takes the property name, the bean class that holds its accessors and the
        // enum whose constants become the choices; both descriptors are marked optional().
        final SBPropertyDescriptor[] descs = { new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLAck.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description(
                        "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                .optional(),
                new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLAck.class,
                        FTLLibraryLogLevel.Level.class).displayName("FTL Library Log Level").description(
                        "The log level used by the FTL library. Multiple FTL adapter instances share the most verbose level configured in any adapter.")
                        .optional() };

        return descs;
    }
}
