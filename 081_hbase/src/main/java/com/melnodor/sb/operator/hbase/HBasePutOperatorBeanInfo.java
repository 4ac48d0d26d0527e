/*
 * Describes the Put operator's configurable properties: it adds data field name, row id field name
 * and field map, all on the "Field Map" tab, to the base descriptors. It also adds the serializer
 * class to the main properties. Each property name matches a get/set pair on HBasePutOperator,
 * which getPropertyClass names as the bound class.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo for the HBase Put Operator
 */
public class HBasePutOperatorBeanInfo extends HBaseCommonCRUDOperatorBeanInfo {
    /**
     * The descriptors below spell these names as literals, so changing a constant here does not
     * rename the property.
     */
    public static final String SERIALIZER_CLASS_PARAMETER_NAME = "serializerClass";
    public static final String SERIALIZER_CLASS_DISPLAY_NAME = "Serializer Class";
    public static final String DATA_FIELD_NAME_PARAMETER_NAME = "dataFieldName";
    public static final String DATA_FIELD_NAME_DISPLAY_NAME = "Data Field Name";
    public static final String ROW_ID_FIELD_NAME_PARAMETER_NAME = "rowIdFieldName";
    public static final String ROW_ID_FIELD_NAME_DISPLAY_NAME = "Row Id Field Name";
    public static final String FIELD_MAP_PARAMETER_NAME = "fieldMap";
    public static final String FIELD_MAP_DISPLAY_NAME = "Field Map";
    public static final String FIELD_MAP_TAB_NAME = "Field Map";

    public HBasePutOperatorBeanInfo() {
    }

    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
        // throw UnsupportedOperationException.
        List<SBPropertyDescriptor> baseProperties = Arrays.asList(super.getPropertyDescriptorsChecked());
        ArrayList<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>(baseProperties);

        properties.add(new SBPropertyDescriptor("dataFieldName", this.getPropertyClass()).displayName("Data Field Name").description("The field in the inbound schema which contains the tuple or list of tuples to use during the Put operation.  If this field is blank the full inbound tuple will be used.").setUIHints(UIHints.create().setTab(FIELD_MAP_TAB_NAME)).optional());
        properties.add(new SBPropertyDescriptor("rowIdFieldName", this.getPropertyClass()).displayName("Row Id Field Name").description("The field in the inbound schema which contains the field to be used as the row Id.").setUIHints(UIHints.create().setTab(FIELD_MAP_TAB_NAME)));
        // The two table columns follow the fieldMap row order, {family:column, schema field}. The
        // property is optional because an empty map selects auto-mapping.
        properties.add(new SBPropertyDescriptor("fieldMap", this.getPropertyClass()).displayName("Field Map").description("The field map used to determine which fields of the inbound schema will map to the family:columns of the HBase table.  If this contains no rows auto matching will be used.").setUIHints(UIHints.create().setTab(FIELD_MAP_TAB_NAME).setTableColumnNames(new String[]{"HBase Family:Column", "Schema Field"})).optional());

        return properties.toArray(new SBPropertyDescriptor[0]);
    }

    protected List<SBPropertyDescriptor> getMainProperties() throws IntrospectionException {
        List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();
        properties.addAll(super.getMainProperties());
        // Optional because an empty class name means the operator typechecks and runs without a
        // serializer.
        properties.add(new SBPropertyDescriptor("serializerClass", this.getPropertyClass()).displayName(SERIALIZER_CLASS_DISPLAY_NAME).description("The fully qualified name of the class which implements com.melnodor.sb.operator.hbase.IHBaseSerializer.  If set this class will be called to serialize and deserialize to and from tuples.").optional());
        return properties;
    }

    protected Class<?> getPropertyClass() {
        // All descriptors here are bound against HBasePutOperator's accessors.
        return (HBasePutOperator.class);
    }
}
