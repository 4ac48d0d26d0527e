/*
 * Describes MatrixOperator's two bean properties to the framework: an optional log level chosen
 * from the operator LogLevel enum, and the JSON property string, which is marked hidden and
 * optional with an empty description. Each property name must match a getter and setter pair on
 * MatrixOperator.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class MatrixOperatorBeanInfo extends SBSimpleBeanInfo {
    /**
     * Matches getMatrixProperties and setMatrixProperties on MatrixOperator.
     */
    public static final String DATA_PREP_JSON_PROPERTY_NAME = "matrixProperties";
    public static final String DATA_PREP_JSON_DISPLAY_NAME = "dprop";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION =
            "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, MatrixOperator.class, Operator.LogLevel.class)
                .displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESCRIPTION).optional());

        SBPropertyDescriptor custom =
                new SBPropertyDescriptor(DATA_PREP_JSON_PROPERTY_NAME, MatrixOperator.class).displayName(DATA_PREP_JSON_DISPLAY_NAME).description("").optional();
        // Hidden, so it is not shown as an ordinary parameter.
        custom.setHidden(true);
        descriptors.add(custom);

        return descriptors.toArray(new SBPropertyDescriptor[] {});
    }
}
