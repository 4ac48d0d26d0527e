/*
 * Builds the designer property list for table-based operators by appending a Table Name descriptor
 * to the inherited main properties; the base BeanInfo then places this list between the
 * configuration chooser and the status port and log level entries.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for BeanInfo for HBase Create, read, update, delete
 * (CRUD) operators.
 */
public abstract class HBaseCommonCRUDOperatorBeanInfo extends
        HBaseCommonOperatorBeanInfo {
    /**
     * Table Name property display name
     */
    public static final String HBASE_TABLE_NAME_DISPLAY_NAME = "Table Name";

    /**
     * Table Name property tag name
     */
    public static final String HBASE_TABLE_NAME_PARAMETER_NAME = "tableName";

    @Override
    protected List<SBPropertyDescriptor> getMainProperties()
            throws IntrospectionException {
        List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();
        // Inherited entries go first, so the table name appears after any main properties a parent
        // class defines.
        properties.addAll(super.getMainProperties());
        // The parameter name must match the tableName getter and setter pair on the operator class
        // returned by getPropertyClass().
        properties
                .add(new SBPropertyDescriptor(HBASE_TABLE_NAME_PARAMETER_NAME,
                        getPropertyClass())
                        .displayName(HBASE_TABLE_NAME_DISPLAY_NAME)
                        .description(
                                "The table for which this operation will be performed against."));
        return properties;
    }
}
