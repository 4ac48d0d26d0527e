/*
 * Describes LogMinerParser's configurable properties by putting ten descriptors ahead of the ones
 * the base class returns. Each descriptor pairs a property name, which matches a get/set pair on
 * LogMinerParser, with the display name and description constants declared here.
 * LogMinerParser.typecheck also uses the connection adapter constants to name the property an
 * error refers to.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogMinerParserBeanInfo extends LogMinerBaseBeanInfo {
    // Property associated with the connectionAdapter property.
    public static final String CONNECTION_ADAPTER_DISPLAY_NAME = "Connection Adapter"; //$NON-NLS-1$
    /**
     * Shown as help text, with the newline splitting it into two lines; the same-module rule
     * matches how the parser resolves the name as a child of its own parent path.
     */
    public static final String CONNECTION_ADAPTER_DESCRIPTION = "The name of the linked connection adapter that will be used as the Log Miner connection for this adapter.\nThe linked adapter must be in the same module as this adapter."; //$NON-NLS-1$
    /**
     * Must stay equal to the connectionAdapter accessor name; it is also passed to
     * PropertyTypecheckException when the value is empty.
     */
    public static final String CONNECTION_ADAPTER_PROPERTY_NAME = "connectionAdapter"; //$NON-NLS-1$

    // Property associated with the schemaRegex property.
    public static final String SCHEMA_REGEX_DISPLAY_NAME = "Schema Regex"; //$NON-NLS-1$
    public static final String SCHEMA_REGEX_DESCRIPTION = "The regular expression used to filter on schema for the table to get changes for.\nIf no value is supplied the system matches all schema names."; //$NON-NLS-1$
    /**
     * Matches getSchemaRegex and setSchemaRegex on the parser.
     */
    public static final String SCHEMA_REGEX_PROPERTY_NAME = "schemaRegex"; //$NON-NLS-1$

    // Property associated with the tableRegex property.
    public static final String TABLE_REGEX_DISPLAY_NAME = "Table Regex"; //$NON-NLS-1$
    public static final String TABLE_REGEX_DESCRIPTION = "The regular expression used to filter on table name for the table to get changes for\nIf no value is supplied the system matches all table names."; //$NON-NLS-1$
    /**
     * Matches getTableRegex and setTableRegex on the parser.
     */
    public static final String TABLE_REGEX_PROPERTY_NAME = "tableRegex"; //$NON-NLS-1$

    // Property associated with the changeTypeInsert property.
    public static final String CHANGE_TYPE_INSERT_DISPLAY_NAME = "Insert"; //$NON-NLS-1$
    public static final String CHANGE_TYPE_INSERT_DESCRIPTION = "When enabled insert statements will be tracked"; //$NON-NLS-1$
    /**
     * Matches getChangeTypeInsert and setChangeTypeInsert; the parser's boolean getters use the
     * get prefix, and all five change type names follow this pattern.
     */
    public static final String CHANGE_TYPE_INSERT_PROPERTY_NAME = "changeTypeInsert"; //$NON-NLS-1$

    // Property associated with the changeTypeUpdate property.
    public static final String CHANGE_TYPE_UPDATE_DISPLAY_NAME = "Update"; //$NON-NLS-1$
    public static final String CHANGE_TYPE_UPDATE_DESCRIPTION = "When enabled update statements will be tracked"; //$NON-NLS-1$
    /**
     * Matches getChangeTypeUpdate and setChangeTypeUpdate.
     */
    public static final String CHANGE_TYPE_UPDATE_PROPERTY_NAME = "changeTypeUpdate"; //$NON-NLS-1$

    // Property associated with the changeTypeDelete property.
    public static final String CHANGE_TYPE_DELETE_DISPLAY_NAME = "Delete"; //$NON-NLS-1$
    public static final String CHANGE_TYPE_DELETE_DESCRIPTION = "When enabled delete statements will be tracked"; //$NON-NLS-1$
    /**
     * Matches getChangeTypeDelete and setChangeTypeDelete.
     */
    public static final String CHANGE_TYPE_DELETE_PROPERTY_NAME = "changeTypeDelete"; //$NON-NLS-1$

    // Property associated with the changeTypeUpsert property.
    public static final String CHANGE_TYPE_UPSERT_DISPLAY_NAME = "Upsert"; //$NON-NLS-1$
    public static final String CHANGE_TYPE_UPSERT_DESCRIPTION = "When enabled upsert statements will be tracked"; //$NON-NLS-1$
    /**
     * Matches getChangeTypeUpsert and setChangeTypeUpsert.
     */
    public static final String CHANGE_TYPE_UPSERT_PROPERTY_NAME = "changeTypeUpsert"; //$NON-NLS-1$

    // Property associated with the changeTypeUnsupported property.
    public static final String CHANGE_TYPE_UNSUPPORTED_OPERATION_DISPLAY_NAME = "Unsupported"; //$NON-NLS-1$
    public static final String CHANGE_TYPE_UNSUPPORTED_OPERATION_DESCRIPTION = "When enabled unsupported operations will be tracked. Note: This should only be used for debugging purposes to determine if the current tables structure will not support LogMiner."; //$NON-NLS-1$
    /**
     * Maps to changeTypeUnsupported, which defaults to false, unlike the other four change types.
     */
    public static final String CHANGE_TYPE_UNSUPPORTED_OPERATION_PROPERTY_NAME = "changeTypeUnsupported"; //$NON-NLS-1$

    // Property associated with the compactUpdates property.
    public static final String COMPACT_UPDATES_DISPLAY_NAME = "Compact Updates"; //$NON-NLS-1$
    public static final String COMPACT_UPDATES_DESCRIPTION = "When enabled only a single tuple will be output for updates that span multple log updates determined by the Start SCN and Commit SCN values."; //$NON-NLS-1$
    /**
     * Maps to the compactUpdates flag, which typecheck passes to the schema factories, so toggling
     * it changes the output schema.
     */
    public static final String COMPACT_UPDATES_PROPERTY_NAME = "compactUpdates"; //$NON-NLS-1$

    // Property associated with the schema property.
    public static final String SCHEMA_DISPLAY_NAME = "Schema"; //$NON-NLS-1$
    public static final String SCHEMA_DESCRIPTION = "The schema used for field data if generic schema is disabled"; //$NON-NLS-1$
    /**
     * Named userSchema, not schema, because it maps to getUserSchema and setUserSchema; getSchema
     * returns the derived output schema and has no setter.
     */
    public static final String SCHEMA_PROPERTY_NAME = "userSchema"; //$NON-NLS-1$

    /**
     * Copies the base descriptors into a growable list and inserts this class's ten descriptors at
     * positions 0 through 9 in the order written, so the parser properties come first, followed by
     * the base ones unchanged.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        // Arrays.asList returns a fixed-size view, which is why it is copied into an ArrayList
        // before anything is inserted.
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
                props);
        // Insertion cursor; because each add uses index++, connectionAdapter lands at 0,
        // schemaRegex at 1 and tableRegex at 2.
        int index = 0;

        // Property associated with the connectionAdapter property.
        propList.add(index++,
                new SBPropertyDescriptor(
                        CONNECTION_ADAPTER_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CONNECTION_ADAPTER_DISPLAY_NAME).description(
                        CONNECTION_ADAPTER_DESCRIPTION).optional());

        // Property associated with the schemaRegex property.
        propList.add(index++,
                new SBPropertyDescriptor(
                        SCHEMA_REGEX_PROPERTY_NAME, LogMinerParser.class)
                        .displayName(SCHEMA_REGEX_DISPLAY_NAME).description(
                                SCHEMA_REGEX_DESCRIPTION).optional());

        // Property associated with the tableRegex property.
        propList.add(index++,
                new SBPropertyDescriptor(
                        TABLE_REGEX_PROPERTY_NAME, LogMinerParser.class)
                        .displayName(TABLE_REGEX_DISPLAY_NAME).description(
                                TABLE_REGEX_DESCRIPTION).optional());

        // Insert goes to index 3. Every descriptor here is marked optional, and the rule that at
        // least one change type is on is enforced only in LogMinerParser.typecheck.
        propList.add(index++,
                new SBPropertyDescriptor(
                        CHANGE_TYPE_INSERT_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CHANGE_TYPE_INSERT_DISPLAY_NAME).description(
                        CHANGE_TYPE_INSERT_DESCRIPTION).optional());

        // Update goes to index 4, followed by delete at 5 and upsert at 6; these four default to
        // true in the parser.
        propList.add(index++,
                new SBPropertyDescriptor(
                        CHANGE_TYPE_UPDATE_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CHANGE_TYPE_UPDATE_DISPLAY_NAME).description(
                        CHANGE_TYPE_UPDATE_DESCRIPTION).optional());

        propList.add(index++,
                new SBPropertyDescriptor(
                        CHANGE_TYPE_DELETE_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CHANGE_TYPE_DELETE_DISPLAY_NAME).description(
                        CHANGE_TYPE_DELETE_DESCRIPTION).optional());

        propList.add(index++,
                new SBPropertyDescriptor(
                        CHANGE_TYPE_UPSERT_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CHANGE_TYPE_UPSERT_DISPLAY_NAME).description(
                        CHANGE_TYPE_UPSERT_DESCRIPTION).optional());

        // Unsupported goes to index 7.
        propList.add(index++,
                new SBPropertyDescriptor(
                        CHANGE_TYPE_UNSUPPORTED_OPERATION_PROPERTY_NAME,
                        LogMinerParser.class).displayName(
                        CHANGE_TYPE_UNSUPPORTED_OPERATION_DISPLAY_NAME)
                        .description(
                                CHANGE_TYPE_UNSUPPORTED_OPERATION_DESCRIPTION)
                        .optional());

        // Compact updates goes to index 8, leaving index 9 for the user schema descriptor that
        // follows.
        propList.add(index++,
                new SBPropertyDescriptor(
                        COMPACT_UPDATES_PROPERTY_NAME, LogMinerParser.class)
                        .displayName(COMPACT_UPDATES_DISPLAY_NAME)
                        .description(COMPACT_UPDATES_DESCRIPTION).optional());

        // Property associated with the userSchema property.
        propList.add(index++,
                new SBPropertyDescriptor(
                        SCHEMA_PROPERTY_NAME, LogMinerParser.class)
                        .displayName(SCHEMA_DISPLAY_NAME).description(
                                SCHEMA_DESCRIPTION).optional());

        // A zero-length array argument makes toArray allocate an SBPropertyDescriptor array of the
        // list's exact size.
        return propList.toArray(new SBPropertyDescriptor[0]);
    }

    @Override
    protected Class<?> getBeanInfoClass() {
        // Ties these descriptors to LogMinerParser as the bean class they describe.
        return LogMinerParser.class;
    }

}
