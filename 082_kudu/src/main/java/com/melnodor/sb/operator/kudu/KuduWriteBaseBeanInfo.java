/*
 * Describes the editable properties of the Kudu write operators so the properties editor can show
 * them. The main tab holds a chooser for the master definition, the table name, control port and
 * log level; session settings go on a Query Options tab, and a two-column field mapping table goes
 * on a Mapping tab. Each descriptor names a property on KuduWriteBase, which by JavaBeans
 * convention pairs with that class's getter and setter, so renaming an accessor there requires
 * renaming the string here.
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
 * Bean info for StreamBase Kudu plugin.
 *
 */
public class KuduWriteBaseBeanInfo extends SBSimpleBeanInfo {
    /**
     * Property name for the master definition chooser. By bean naming it binds to
     * getKuduInstanceId and setKuduInstanceId, whose field starts as default, the same id
     * KuduSharedObject assigns to a master definition that has no id.
     */
    public static final String MASTER_PROPERTY_NAME = "KuduInstanceId";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // One hints object is shared by every Query Options descriptor, so all of them land on the
        // same tab.
        UIHints qTab = UIHints.create().setTab("Query Options");

        SBPropertyDescriptor masterIDProp = null;
        try {

            // Expands to
            // adapter-configuration/section[@name='master-definition']/setting[@name='id']/@val,
            // so the chooser lists the same id settings that KuduSharedObject reads when it builds
            // its instance map.
            String xpath = String.format("adapter-configuration/section[@name='%s']/setting[@name='%s']/@val",
                    "master-definition", "id");
            masterIDProp = new ConfigurationChooserPropertyDescriptor(MASTER_PROPERTY_NAME, xpath, KuduWriteBase.class)
                    .displayName("Kudu Master Definition")
                    .setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
                    .description("The name of the master definition (as specified in sbd.sbconf) to which to connect");
        } catch (XPathExpressionException e) {
            // Only the message survives, because the IntrospectionException is built here from a
            // string and the original exception is not attached as a cause.
            throw new IntrospectionException(e.getLocalizedMessage());
        }

        // The descriptors marked optional are TimeoutMillis, PushbackDelay and ColumnMapping. The
        // ColumnMapping table's two columns hold a StreamBase field name and a Kudu field name,
        // matching the String[][] that setColumnMapping stores.
        SBPropertyDescriptor p[] = {
                masterIDProp, new SBPropertyDescriptor("TableName", KuduWriteBase.class).displayName("Table Name")
                .description("Name of the target table"),
                new SBPropertyDescriptor("ControlPort", KuduWriteBase.class).displayName("Control port"),
                new JavaEnumPropertyDescriptor("logLevel", KuduWriteBase.class, Operator.LogLevel.class).displayName("Log Level")
                .description("The log level used by the operator. Operates independently of the top-level StreamBase log level value."),
                // Query options
                new JavaEnumPropertyDescriptor("FlushMode", KuduWriteBase.class, KuduWriteBase.FlushModeEnum.class).displayName("Flush Mode").setUIHints(qTab)
                .description("The flush mode used for the adapter."),
                new SBPropertyDescriptor("FlushInterval", KuduWriteBase.class).displayName("Flush Interval").setUIHints(qTab)
                .description("The flush interval, which will be used for the scheduling decision (in ms)."),
                new JavaEnumPropertyDescriptor("ExternalConsistencyMode", KuduWriteBase.class, KuduWriteBase.ExternalConsistencyModeEnum.class).displayName("External Consistency Mode").setUIHints(qTab)
                .description("The external consistency mode for this session."),
                new SBPropertyDescriptor("TimeoutMillis", KuduWriteBase.class).displayName("Timeout")
                .description("The timeout in milliseconds for operations.")
                .setUIHints(qTab)
                .optional(),
                new SBPropertyDescriptor("Synchronous", KuduWriteBase.class)
                .setUIHints(qTab)
                .description("Perform synchronous or asynchronous operations").displayName("Synchronous"),
                new SBPropertyDescriptor("IgnoreAllDuplicateRows", KuduWriteBase.class).displayName("Ignore All Duplicate Rows")
                .setUIHints(qTab)
                .description("Tells if the session is currently ignoring row errors when the whole list\nreturned by a tablet server is of the AlreadyPresent type."),
                new SBPropertyDescriptor("MutationBufferSpace", KuduWriteBase.class).displayName("Mutation Buffer Space")
                .setUIHints(qTab)
                .description("The number of operations that can be buffered."),
                new SBPropertyDescriptor("MutationBufferLowWatermark", KuduWriteBase.class).displayName("Mutation Buffer Low Watermark")
                .setUIHints(qTab)
                .description("Set the low watermark for this session. The default is set to half the mutation buffer space.\n"
                        + "For example, a buffer space of 1000 with a low watermark set to 50% (0.5) will start randomly\n" + "sending "
                        + "PleaseRetryExceptions once there's an outstanding flush and the buffer is over 500.\n" + "As the buffer gets fuller, it"
                        + " becomes likelier to hit the exception."),
                new SBPropertyDescriptor("PushbackDelay", KuduWriteBase.class).displayName("Pushback Delay")
                .description("Time in milliseconds to wait to retry throttle.")
                .setUIHints(qTab)
                .optional(),
                // Mapping
                new SBPropertyDescriptor("ColumnMapping", KuduWriteBase.class)
                .displayName("Column Mapping")
                .description("Mapping for StreamBase fields that have a different name than their Kudu counterparts")
                .setUIHints(UIHints.create().setTableColumnNames(new String[] { "StreamBase Field Name", "Kudu Field Name" }).setTab("Mapping"))
                .optional(), };
        return p;
    }
}
