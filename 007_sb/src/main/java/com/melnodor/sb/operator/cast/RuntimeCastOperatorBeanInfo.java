/*
 * Lists the properties the cast operator shows for editing: the capture transform strategy
 * descriptor from the base class and the target output schema, which is bound to the outputSchema
 * property of RuntimeCastOperator.
 */
package com.melnodor.sb.operator.cast;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class RuntimeCastOperatorBeanInfo extends SBSimpleBeanInfo {

    /**
     * Must match the bean property behind getOutputSchema and setOutputSchema on
     * RuntimeCastOperator.
     */
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    
    public RuntimeCastOperatorBeanInfo() { }
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        return new SBPropertyDescriptor[] {
                createCaptureTransformStrategyDescriptor(),
                new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, RuntimeCastOperator.class)
                    .displayName("Target Output Schema")
                    .description("Target schema to use on this operator's output port")
        };
    }

}
