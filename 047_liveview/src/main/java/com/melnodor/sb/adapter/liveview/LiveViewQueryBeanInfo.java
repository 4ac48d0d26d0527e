/*
 * Describes the settings the LiveViewQuery operator exposes: connection target, the queried table,
 * whether old row values and the registering input tuple appear in results, an optional query
 * input port, connection sharing, a table of initial queries, an output schema and log level. The
 * only method returns these as an array of descriptors bound to LiveViewQuery by property name.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class LiveViewQueryBeanInfo extends SBSimpleBeanInfo {
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * Same property name as the share-connection setting in the publish and ready descriptor
     * classes.
     */
    public static String SHARE_CONNECTION = "shareConnection";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // "schema0" is the only entry not marked optional; every other setting here can be left
        // unset.
        SBPropertyDescriptor[] p = {
            new SBPropertyDescriptor("encapsulatingLV", LiveViewQuery.class).optional()
                .displayName("Set Server URI to encapsulating LiveView")
                .description("If this adapter is running inside a LiveView application, connect to the encapsulating LiveView server."),

            new SBPropertyDescriptor("uri", LiveViewQuery.class)
                .displayName("    LiveView Server URI")
                .description("URI for LiveView server to connect to. Comma separated URIs can be used for failover.")
                .optional(),

            new SBPropertyDescriptor("lvTableName", LiveViewQuery.class)
                .displayName("Target table name")
                .optional()
                .description("The LiveView table to issue queries against."),
                
            new SBPropertyDescriptor("includeOld", LiveViewQuery.class)
                .displayName("Include old row value")
                .optional()
                .description("Include both the old and new row value. Uses more client memory to hold old values."),               

            new SBPropertyDescriptor("hasQueryPort", LiveViewQuery.class)
                .displayName("Query Input Port")
                .description("")
                .optional(),
                
            new SBPropertyDescriptor("includeInputTuple", LiveViewQuery.class)
                .displayName("Include input tuple in output")
                .description("The input tuple used to register the query will be present in every result set output for that query")
                .optional(),

            new SBPropertyDescriptor(SHARE_CONNECTION, LiveViewQuery.class)
                .displayName("Share LiveView Connection")
                .description("If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI")
                .optional(),
                
            new SBPropertyDescriptor("queries", LiveViewQuery.class)
                .displayName("Initial Queries")
                .description("Query IDs and query strings")
                .optional()
                .setUIHints(UIHints.create().setTab("Initial Queries").setTableColumnNames(new String[] {"Select", "Query"})),

            new SBPropertyDescriptor("schema0", LiveViewQuery.class),

            new JavaEnumPropertyDescriptor<Operator.LogLevel>(LOG_LEVEL_PROPERTY_NAME, LiveViewQuery.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional(),
        };
        // The "queries" entry carries UI hints placing it on its own "Initial Queries" tab, edited
        // as a two-column table headed "Select" and "Query".
        return p;
    }
}
