/*
 * Describes the configurable properties of the Kudu row scanner operator for the host's property
 * editor. The method builds one array of property descriptors, each bound to a KuduRowScanner
 * property name, and sets display names, descriptions, tabs and optional flags on them. The master
 * definition property is a configuration chooser whose choices come from an XPath over the adapter
 * configuration. The query tuning properties all share one hints object that places them on the
 * "Query Options" tab, while column mapping and row schema get their own tabs.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

import javax.xml.xpath.XPathExpressionException;

/**
 * The Class KuduRowScannerBeanInfo.
 *
 */
public class KuduRowScannerBeanInfo extends SBSimpleBeanInfo
{
    /**
     * Under JavaBeans naming this property pairs with the getKuduInstanceId accessor, which the
     * runtime's init reads to pick the shared Kudu instance.
     */
    public static final String MASTER_PROPERTY_NAME = "KuduInstanceId";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // This single hints object is passed to every query-tuning descriptor below, so they all
        // appear on the same tab.
        UIHints qTab = UIHints.create().setTab("Query Options");

        SBPropertyDescriptor masterIDProp = null;
        try {
            // The XPath selects the val attribute of the setting named id inside each
            // master-definition section of the adapter configuration, and those values become the
            // chooser's options.
            String xpath = String.format("adapter-configuration/section[@name='%s']/setting[@name='%s']/@val", "master-definition", "id");
            masterIDProp =  (new ConfigurationChooserPropertyDescriptor(MASTER_PROPERTY_NAME, xpath, KuduRowScanner.class))
                .displayName("Kudu Master Definition")
                .setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
                    .description("The name of the master definition (as specified in sbd.sbconf) to which to connect");
        } catch (XPathExpressionException e) {
            // The overridden method may only throw IntrospectionException, so the XPath failure is
            // rewrapped, and only its message is carried over, not the cause.
            throw new IntrospectionException(e.getLocalizedMessage());
        }
        
        // Limit, BatchSizeBytes and ScanRequestTimeout are applied by the runtime only when
        // positive, so leaving them at zero keeps the scanner builder's defaults. The
        // READ_AT_SNAPSHOT rule in the ReadMode description is enforced in both directions by
        // KuduScannerSchemas.checkInputSchema.
        SBPropertyDescriptor[] properties = new SBPropertyDescriptor[] {
            masterIDProp,
            new SBPropertyDescriptor("TableName", KuduRowScanner.class)
                .displayName("Table Name")
                .description("Name of the target table"),
            new JavaEnumPropertyDescriptor("logLevel", KuduRowScanner.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("The log level used by the operator. Operates independently of the top-level StreamBase log level value."),

            new SBPropertyDescriptor("Limit", KuduRowScanner.class)
                .displayName("Row Count Limit")
                .setUIHints(qTab)
                .description("Maximum number of records to return")
                .optional(),
            new SBPropertyDescriptor("BatchSizeBytes", KuduRowScanner.class)
                .displayName("Batch Size")
                .description("The return batch size in bytes. Kudu tablet server closes the batch\nonce its size exceeds the provided value")
                .setUIHints(qTab)
                .optional(),
            new JavaEnumPropertyDescriptor("ReadMode", KuduRowScanner.class, KuduRowScanner.ReadModeEnum.class)
                .displayName("Read Mode")
                .setUIHints(qTab)
                .description("Read mode. READ_AT_SNAPSHOT requires a snapshotTimestamp field be present on the input stream"),
            new SBPropertyDescriptor("ScanRequestTimeout", KuduRowScanner.class)
                .displayName("Scan Request Timeout")
                .description("Operation timeout in milliseconds")
                .setUIHints(qTab)
                .optional(),
            new SBPropertyDescriptor("Prefetching", KuduRowScanner.class)
                .description("Prefetch rows")
                .setUIHints(qTab)
                .displayName("Prefetching"),
            new SBPropertyDescriptor("CacheBlocks", KuduRowScanner.class)
                .setUIHints(qTab)
                .displayName("Cache Blocks"),
            new SBPropertyDescriptor("Synchronous", KuduRowScanner.class)
                .description("Perform synchronous or asynchronous operations")
                .setUIHints(qTab)
                .displayName("Synchronous"),
            new JavaEnumPropertyDescriptor("ReplicaSelection", KuduRowScanner.class, KuduRowScanner.ReplicaSelectionEnum.class)
                .displayName("Replica Selection")
                .setUIHints(qTab)
                .description("Required consistency level"),

            new SBPropertyDescriptor("ColumnMapping", KuduRowScanner.class)
                .displayName("Column Mapping")
                .description("Mapping for StreamBase fields that have a different name than their Kudu counterparts")
                .setUIHints(
                    UIHints.create()
                        .setTableColumnNames(new String[] {"StreamBase Field Name", "Kudu Field Name"})
                        .setTab("Mapping"))
                .optional(),
            new SBPropertyDescriptor("RowSchema", KuduRowScanner.class)
                .displayName("Queried Row Data Schema")
                .description("Schema for result data")
                .setUIHints(UIHints.create().setTab("Schemas"))
                .optional(),
        };
    
        // The array order is the order the descriptors were declared above.
        return properties;
    }
}
