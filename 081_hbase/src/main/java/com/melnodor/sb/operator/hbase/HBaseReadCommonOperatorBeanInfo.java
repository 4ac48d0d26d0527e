/*
 * Describes the properties of HBase read operators for the design UI, adding them to the
 * superclass's property lists. getMainProperties adds max versions, pass-through, filter factory
 * and serializer properties to the superclass main properties. getPropertyDescriptorsChecked adds
 * time range, column filter, row id type, value conversion and schema properties, and groups them
 * onto the Range, Column Filter and Schema tabs through UIHints. Each parameter name maps to the
 * operator's getter and setter under JavaBean naming, so "maxVersions" binds to getMaxVersions and
 * setMaxVersions in HBaseReadCommonOperator.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.DataType;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Base BeanInfo for HBase operators that return results.
 */
public abstract class HBaseReadCommonOperatorBeanInfo extends HBaseCommonCRUDOperatorBeanInfo {
    /**
     * Binds to the hbaseSchema property through getHbaseSchema and setHbaseSchema, so this string
     * must match that bean name exactly.
     */
    public static final String OUTPUT_SCHEMA_PARAMETER_NAME              = "hbaseSchema";
    public static final String OUTPUT_SCHEMA_DISPLAY_NAME                = "HBase Schema";
    public static final String ROW_ID_TYPE_PARAMETER_NAME                = "rowIdType";
    public static final String ROW_ID_TYPE_DISPLAY_NAME                  = "Row Id Type";
    
    /**
     * Each PARAMETER_NAME must match a bean property on the operator, while each DISPLAY_NAME is
     * only the label shown to the user.
     */
    public static final String CONVERT_VALUE_TO_STRING_PARAMETER_NAME    = "convertValueToString";
    public static final String CONVERT_VALUE_TO_STRING_DISPLAY_NAME      = "Convert Value To String";
    public static final String MAX_VERSIONS_PARAMETER_NAME               = "maxVersions";
    public static final String MAX_VERSIONS_DISPLAY_NAME                 = "Max Versions";
    public static final String COLUMN_FILTER_TYPE_PARAMETER_NAME         = "columnFilterType";
    public static final String COLUMN_FILTER_TYPE_DISPLAY_NAME           = "Column Filter Type";
    public static final String COLUMN_FILTER_MIN_RANGE_PARAMETER_NAME    = "columnFilterMinRange";
    public static final String COLUMN_FILTER_MIN_RANGE_DISPLAY_NAME      = "Column Filter Min Range";
    public static final String COLUMN_FILTER_MIN_RANGE_INCLUSIVE_PARAMETER_NAME
                                                                         = "columnFilterMinRangeInclusive";
    public static final String COLUMN_FILTER_MIN_RANGE_INCLUSIVE_DISPLAY_NAME
                                                                         = "Column Filter Min Range Inclusive";
    public static final String COLUMN_FILTER_MAX_RANGE_PARAMETER_NAME    = "columnFilterMaxRange";
    public static final String COLUMN_FILTER_MAX_RANGE_DISPLAY_NAME      = "Column Filter Max Range";
    public static final String COLUMN_FILTER_MAX_RANGE_INCLUSIVE_PARAMETER_NAME
                                                                         = "columnFilterMaxRangeInclusive";
    public static final String COLUMN_FILTER_MAX_RANGE_INCLUSIVE_DISPLAY_NAME
                                                                         = "Column Filter Max Range Inclusive";
    public static final String COLUMN_FILTERS_PARAMETER_NAME             = "columnFilters";
    public static final String COLUMN_FILTERS_DISPLAY_NAME               = "Columns";
    public static final String TIME_RANGE_MIN_FIELD_NAME_PARAMETER_NAME  = "timeRangeMinFieldName";
    public static final String TIME_RANGE_MIN_FIELD_NAME_DISPLAY_NAME    = "Time Range Min Field Name";
    public static final String TIME_RANGE_MAX_FIELD_NAME_PARAMETER_NAME  = "timeRangeMaxFieldName";
    public static final String TIME_RANGE_MAX_FIELD_NAME_DISPLAY_NAME    = "Time Range Max Field Name";
    public static final String ENABLE_PASS_THROUGH_FIELDS_PARAMETER_NAME = "enablePassThroughFields";
    public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME   = "Enable Pass Through Fields";
    public static final String PASS_THROUGH_FIELD_NAME_PARAMETER_NAME    = "passThroughFieldName";
    public static final String PASS_THROUGH_FIELD_NAME_DISPLAY_NAME      = "Pass Through Field Name";
    public static final String FILTER_FACTORY_CLASS_PARAMETER_NAME       = "filterFactoryClass";
    public static final String FILTER_FACTORY_CLASS_DISPLAY_NAME         = "Filter Factory Class";
    public static final String SERIALIZER_CLASS_PARAMETER_NAME           = "serializerClass";
    public static final String SERIALIZER_CLASS_DISPLAY_NAME             = "Serializer Class";

    /**
     * Put in front of the display names of dependent properties, such as the pass-through field
     * name and the column range settings, to indent them under the property that controls them.
     */
    public static final String TAB_SPACES                                = "   ";
    /**
     * Tab labels passed to UIHints.setTab to group properties.
     */
    public static final String OUTPUT_SCHEMA_TAB_NAME                    = "Schema";
    public static final String FILTER_TAB_NAME                           = "Column Filter";
    public static final String RANGE_TAB_NAME                            = "Range";

    /**
     * Keeps the superclass properties first, then adds this class's main-tab properties in the
     * order they are displayed.
     */
    @Override
    protected List<SBPropertyDescriptor> getMainProperties()
            throws IntrospectionException {

        List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();
        properties.addAll(super.getMainProperties());
        // The only property added here without optional(), so maxVersions is always expected;
        // typecheck later rejects values of 0 or less.
        properties.add(new SBPropertyDescriptor(MAX_VERSIONS_PARAMETER_NAME       , getPropertyClass()).displayName(MAX_VERSIONS_DISPLAY_NAME).description("The maximum number of versions to return with the result set"));
        properties.add(new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PARAMETER_NAME, getPropertyClass()).displayName(ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME).description("If enabled the fields passed into the operator will be copied into a user defined field in the output schema.  See Pass Through Field Name below.").optional());
        // Only has an effect when enablePassThroughFields is true; it names the tuple field that
        // createOutputSchema adds to the output.
        properties.add(new SBPropertyDescriptor(PASS_THROUGH_FIELD_NAME_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+PASS_THROUGH_FIELD_NAME_DISPLAY_NAME).description("The name of the field in the output schema which will hold the pass through fields.").optional());
        // The description names the interface the class must implement; the operator checks this
        // at typecheck time by creating an instance and casting it.
        properties.add(new SBPropertyDescriptor(FILTER_FACTORY_CLASS_PARAMETER_NAME, getPropertyClass()).displayName(FILTER_FACTORY_CLASS_DISPLAY_NAME).description("The fully qualified name of the class which implements com.melnodor.sb.operator.hbase.IHBaseFilterFactory to create the org.apache.hadoop.hbase.filter.FilterList to perform filtering on the rows returned by this operation.").optional());
        // When set, the operator also adds the schemas returned by the serializer as extra tuple
        // fields in the results schema.
        properties.add(new SBPropertyDescriptor(SERIALIZER_CLASS_PARAMETER_NAME, getPropertyClass()).displayName(SERIALIZER_CLASS_DISPLAY_NAME).description("The fully qualified name of the class which implements com.melnodor.sb.operator.hbase.IHBaseSerializer.  If set this class will be called to serialize and deserialize to and from tuples.").optional());
        return properties;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // new descriptors are added.
        List<SBPropertyDescriptor> baseProperties = Arrays.asList(super.getPropertyDescriptorsChecked());
        ArrayList<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(baseProperties);
        // The field must be a TIMESTAMP in the input schema, as the operator checks at typecheck
        // time; both time range properties go on the Range tab.
        p.add(new SBPropertyDescriptor(TIME_RANGE_MIN_FIELD_NAME_PARAMETER_NAME, getPropertyClass()).displayName(TIME_RANGE_MIN_FIELD_NAME_DISPLAY_NAME).description("The field in the incoming schema that will be used to get versions of columns only within the specified timestamp range, a value of null or empty means do not use. Note, default maximum versions to return is 1. If your time range spans more than one version and you want all versions returned, up the number of versions beyond the default.").setUIHints(UIHints.create().setTab("Range")).optional());
        p.add(new SBPropertyDescriptor(TIME_RANGE_MAX_FIELD_NAME_PARAMETER_NAME, getPropertyClass()).displayName(TIME_RANGE_MAX_FIELD_NAME_DISPLAY_NAME).description("The field in the incoming schema that will be used to get versions of columns only within the specified timestamp range, a value of null or empty means do not use. Note, default maximum versions to return is 1. If your time range spans more than one version and you want all versions returned, up the number of versions beyond the default.").setUIHints(UIHints.create().setTab("Range")).optional());
        // The enum property picks between RANGE and COLUMNS, and so decides which of the following
        // filter properties the operator's should-enable methods mark as applicable.
        p.add(new JavaEnumPropertyDescriptor(COLUMN_FILTER_TYPE_PARAMETER_NAME, getPropertyClass(), HBaseReadCommonOperator.ColumnFilterType.class).displayName(COLUMN_FILTER_TYPE_DISPLAY_NAME).description("Indicates which type of column filtering to perform.").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME)));
        // Applies only under RANGE; the operator's setter trims the entered value.
        p.add(new SBPropertyDescriptor(COLUMN_FILTER_MIN_RANGE_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+COLUMN_FILTER_MIN_RANGE_DISPLAY_NAME).description("The minimum value for the column range. If if it's blank, there is no lower bound.").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME)).optional());
        p.add(new SBPropertyDescriptor(COLUMN_FILTER_MIN_RANGE_INCLUSIVE_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+COLUMN_FILTER_MIN_RANGE_INCLUSIVE_DISPLAY_NAME).description("If enabled the minmum column will be included in the range.").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME)).optional());
        p.add(new SBPropertyDescriptor(COLUMN_FILTER_MAX_RANGE_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+COLUMN_FILTER_MAX_RANGE_DISPLAY_NAME).description("The maximum value for the column range. If if it's blank, there is no upper bound. ").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME)).optional());
        p.add(new SBPropertyDescriptor(COLUMN_FILTER_MAX_RANGE_INCLUSIVE_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+COLUMN_FILTER_MAX_RANGE_INCLUSIVE_DISPLAY_NAME).description("If enabled the maximum column will be included in the range").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME)).optional());
        // Shown as a two-column table whose rows fill the String[][] columnFilters property, one
        // (Family, Column) pair per row.
        p.add(new SBPropertyDescriptor(COLUMN_FILTERS_PARAMETER_NAME, getPropertyClass()).displayName(TAB_SPACES+COLUMN_FILTERS_DISPLAY_NAME).description("The columns to return with this query.  The 'Family' column name must have a value but the 'Column' column can be blank to include all columns of the family specified.").setUIHints(UIHints.create().setTab(FILTER_TAB_NAME).setTableColumnNames(new String[]{"Family", "Column"})).optional());
        // Lets the user pick any DataType for the rowId field of the results schema.
        p.add(new JavaEnumPropertyDescriptor(ROW_ID_TYPE_PARAMETER_NAME, getPropertyClass(), DataType.class).displayName(ROW_ID_TYPE_DISPLAY_NAME).description("The type used for the Row Id field").setUIHints(UIHints.create().setTab(OUTPUT_SCHEMA_TAB_NAME)).optional());
        // Ignored when a user schema is set, which matches the operator's
        // shouldEnableConvertValueToString test.
        p.add(new SBPropertyDescriptor(CONVERT_VALUE_TO_STRING_PARAMETER_NAME, getPropertyClass()).displayName(CONVERT_VALUE_TO_STRING_DISPLAY_NAME).description("This option is only applied if no user defined schema has been supplied.  If enabled this option will try to convert all cell values to a string, if not enabled all values will be a blob.").setUIHints(UIHints.create().setTab(OUTPUT_SCHEMA_TAB_NAME)).optional());
        // The top-level fields of this schema must be tuples, one per family, or typecheck fails.
        p.add(new SBPropertyDescriptor(OUTPUT_SCHEMA_PARAMETER_NAME, getPropertyClass()).displayName(OUTPUT_SCHEMA_DISPLAY_NAME).description("The schema used for scan data results.  If no schema is supplied the schema will be a list of tuples containing the family column value sets.").setUIHints(UIHints.create().setTab(OUTPUT_SCHEMA_TAB_NAME)).optional());
        // Returns the combined descriptors with the superclass ones first, then the ones added
        // here in order.
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
