/*
 * Configures a LogMiner parser operator. The operator attaches to a sibling connection adapter and
 * sends data tuples on output port 1. typecheck builds the output schema, which is generic when no
 * user schema fields are set. It also rejects an empty connection adapter name and a configuration
 * where every change type is off. init compiles the date, timestamp and XML patterns and registers
 * this parser with the shared object under the connection adapter's path. The first resumed call
 * then asks the shared object to connect. The SchemaTable set, the compiled patterns and
 * sendDataOutputAsync are public so other code can look up tables, read the patterns and emit
 * tuples.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This adapter relies on the
 *         {@link com.melnodor.sb.adapter.cdc.oracle.LogMinerConnection} to
 *         provide the connection to the Oracle Log Miner system. This adapter
 *         will parse the SQL data from the connection.
 * 
 */
public class LogMinerParser extends LogMinerBase implements Parameterizable {
    /**
     * Data tuples leave on port 1 of the two output ports reported by getLogMinerOutputPortCount;
     * sendDataOutputAsync never uses port 0.
     */
    protected final static int DATA_OUTPUT_PORT_NUMBER = 1;
    /**
     * Name of a sibling operator under the same parent; init and resumed resolve it with
     * getPath().getParent().childPath(...), and typecheck rejects it when empty.
     */
    protected String connectionAdapter = ""; //$NON-NLS-1$
    protected String schemaRegex = ""; //$NON-NLS-1$
    protected String tableRegex = ""; //$NON-NLS-1$
    /**
     * The four regular change types default to on and Unsupported defaults to off; typecheck only
     * requires that at least one of the five is true.
     */
    protected boolean changeTypeInsert = true;
    protected boolean changeTypeUpdate = true;
    protected boolean changeTypeDelete = true;
    protected boolean changeTypeUpsert = true;
    protected boolean changeTypeUnsupported = false;
    /**
     * Passed to both schema factories in typecheck, so changing it changes the output schema, not
     * just the emitted tuples.
     */
    protected boolean compactUpdates = true;
    /**
     * When null or with no fields, typecheck builds the generic schema instead of one based on
     * this.
     */
    protected Schema userSchema;
    /**
     * Output schema derived in typecheck and set on port 1; it is null until typecheck runs.
     */
    protected Schema schema;
    /**
     * Group 1 captures the text between TO_DATE(' and the last "'," that follows; for example,
     * TO_DATE('x', 'fmt') yields x.
     */
    protected String dateRegex = "TO_DATE\\('(.*)',.*"; //$NON-NLS-1$
    /**
     * Like the other three patterns, this is compiled from its regex only in init, so it is null
     * before init, and a setter call after init does not change it.
     */
    protected Pattern datePattern;
    /**
     * Matches TO_TIMESTAMP or TO_TIMESTAMP_TZ; group 1 starts after the opening quote and must end
     * on a character other than a dot, before a later quote.
     */
    protected String timestampRegex = "TO_TIMESTAMP(?:_TZ)?\\('(.*[^\\.]).*'"; //$NON-NLS-1$
    protected Pattern timestampPattern;
    protected String xmlDocBeginRegex = "XML DOC BEGIN:\\s+(.*)"; //$NON-NLS-1$
    /**
     * Compiled with DOTALL, so the captured group after the whitespace runs to the end of the
     * input across line breaks.
     */
    protected Pattern xmlDocBeginPattern;
    /**
     * Group 1 is greedy; for example, XML_REDO := 'a' yields a.
     */
    protected String xmlRegex = "XML_REDO.*:=.*'(.*)'"; //$NON-NLS-1$
    protected Pattern xmlPattern;
    protected String dateFormat = ""; //$NON-NLS-1$
    protected String timestampFormat = ""; //$NON-NLS-1$

    /**
     * A HashSet, so an entry equal to one already held is not added again; lookups go through
     * getSchemaTable.
     */
    protected Set<SchemaTable> schemaTables = new HashSet<SchemaTable>();

    public LogMinerParser() {
        setShortDisplayName("Oracle CDC LogMiner Parser"); //$NON-NLS-1$
        setDisplayName("TIBCO StreamBase adapter for Oracle CDC LogMiner Parser"); //$NON-NLS-1$
        setDisplayDescription("The Oracle Change Data Capture Parser Input adapter parses SQL data from the connection adapter."); //$NON-NLS-1$
    }

    /**
     * The schema is built before the property checks, so it is already set even when one of the
     * checks below throws.
     */
    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        if (isGenericSchema()) {
            schema = LogMinerRuntime.createGenericSchema(getCompactUpdates());
        } else {
            schema = LogMinerRuntime.createSchema(userSchema,
                    getCompactUpdates());
        }

        // --- check required properties for having a value ---
        if (Util.isEmpty(getConnectionAdapter())) {
            // Reported against the connectionAdapter property; the BeanInfo marks that property
            // optional, so this is the only place a value is required.
            throw new Operator.PropertyTypecheckException(this,
                    LogMinerParserBeanInfo.CONNECTION_ADAPTER_PROPERTY_NAME,
                    String.format("The %s must have a value",//$NON-NLS-1$
                            LogMinerParserBeanInfo.CONNECTION_ADAPTER_DISPLAY_NAME));
        }

        // Fails only when all five flags are false; for example, enabling just Unsupported still
        // passes.
        if (!getChangeTypeDelete() && !getChangeTypeInsert()
                && !getChangeTypeUnsupported() && !getChangeTypeUpdate()
                && !getChangeTypeUpsert()) {
            throw new TypecheckException(
                    "At least one Delete, Insert, Update, Upsert, or Unsupported operation must be selected"); //$NON-NLS-1$
        }

        setOutputSchema(DATA_OUTPUT_PORT_NUMBER, schema);
    }

    /**
     * Registration uses the same sibling path that resumed later passes to connectOnStartup, so
     * both calls reach the same shared entry.
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();
        timestampPattern = Pattern.compile(timestampRegex);
        datePattern = Pattern.compile(dateRegex);
        xmlDocBeginPattern = Pattern.compile(xmlDocBeginRegex, Pattern.DOTALL);
        xmlPattern = Pattern.compile(xmlRegex, Pattern.DOTALL);
        // The shared object creates the entry for this path if it is absent, so the parser may
        // register before or after its connection adapter.
        getSharedObject().registerParserAdapter(
                getPath().getParent().childPath(connectionAdapter).toString(),
                this);
    }

    public void resumed() throws Exception {
        // Connect through the linked connection adapter on the first resume only.
        if (initialStartup) {
            // Cleared before connecting, so later resumes, such as those after a suspend, do not
            // ask to connect again.
            initialStartup = false;
            // The shared object starts the runtime only when its checkConnectOnStartup for this
            // operator returns true.
            getSharedObject().connectOnStartup(
                    this,
                    getPath().getParent().childPath(connectionAdapter)
                            .toString());
        }
    }

    @Override
    public int getLogMinerInputPortCount() {
        // This operator declares no input ports.
        return 0;
    }

    @Override
    public int getLogMinerOutputPortCount() {
        return 2;
    }

    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
    }

    public void addSchemaTable(SchemaTable schemaTable) {
        schemaTables.add(schemaTable);
    }

    /**
     * Linear scan using SchemaTable's two-argument equals; it returns the first match, or null
     * when nothing matches, including when the set is empty.
     */
    public SchemaTable getSchemaTable(String schema, String table) {
        for (SchemaTable schemaTable : schemaTables) {
            if (schemaTable.equals(schema, table)) {
                return schemaTable;
            }
        }
        return null;
    }

    // This method does the actual send downstream for the data tuple.
    public void sendDataOutputAsync(Tuple tuple) throws StreamBaseException {
        // The guard avoids building the full tuple string when trace logging is off.
        if (logger.isTraceEnabled())
            logger.trace(String.format("Sending tuple downstream on port %d: %s", //$NON-NLS-1$
                    DATA_OUTPUT_PORT_NUMBER, tuple.toString(true)));
        super.sendOutputAsync(DATA_OUTPUT_PORT_NUMBER, tuple);
    }

    public String getConnectionAdapter() {
        return connectionAdapter;
    }

    public void setConnectionAdapter(String connectionAdapter) {
        this.connectionAdapter = connectionAdapter;
    }

    public String getSchemaRegex() {
        return schemaRegex;
    }

    public void setSchemaRegex(String schemaRegex) {
        this.schemaRegex = schemaRegex;
    }

    public String getTableRegex() {
        return tableRegex;
    }

    public void setTableRegex(String tableRegex) {
        this.tableRegex = tableRegex;
    }

    public boolean getChangeTypeInsert() {
        return changeTypeInsert;
    }

    public void setChangeTypeInsert(boolean changeTypeInsert) {
        this.changeTypeInsert = changeTypeInsert;
    }

    public boolean getChangeTypeUpdate() {
        return changeTypeUpdate;
    }

    public void setChangeTypeUpdate(boolean changeTypeUpdate) {
        this.changeTypeUpdate = changeTypeUpdate;
    }

    public boolean getChangeTypeDelete() {
        return changeTypeDelete;
    }

    public void setChangeTypeDelete(boolean changeTypeDelete) {
        this.changeTypeDelete = changeTypeDelete;
    }

    public boolean getChangeTypeUpsert() {
        return changeTypeUpsert;
    }

    public void setChangeTypeUpsert(boolean changeTypeUpsert) {
        this.changeTypeUpsert = changeTypeUpsert;
    }

    public void setChangeTypeUnsupported(boolean changeTypeUnsupported) {
        this.changeTypeUnsupported = changeTypeUnsupported;
    }

    public boolean getChangeTypeUnsupported() {
        return changeTypeUnsupported;
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean isGenericSchema() {
        // For example, a schema with zero fields counts as generic, the same as a null one.
        return userSchema == null || userSchema.getFieldCount() <= 0;
    }

    public Schema getUserSchema() {
        return userSchema;
    }

    public void setUserSchema(Schema userSchema) {
        this.userSchema = userSchema;
    }

    public void setCompactUpdates(boolean compactUpdates) {
        this.compactUpdates = compactUpdates;
    }

    public boolean getCompactUpdates() {
        return compactUpdates;
    }

    public String getDateRegex() {
        return dateRegex;
    }

    public Pattern getDatePattern() {
        return datePattern;
    }

    public void setDateRegex(String dateRegex) {
        this.dateRegex = dateRegex;
    }

    public String getTimestampRegex() {
        return timestampRegex;
    }

    public Pattern getTimestampPattern() {
        return timestampPattern;
    }

    public void setTimestampRegex(String timestampRegex) {
        this.timestampRegex = timestampRegex;
    }

    public String getXmlDocBeginRegex() {
        return xmlDocBeginRegex;
    }

    public Pattern getXmlDocBeginPattern() {
        return xmlDocBeginPattern;
    }

    public void setXmlDocBeginRegex(String xmlDocBeginRegex) {
        this.xmlDocBeginRegex = xmlDocBeginRegex;
    }

    public String getXmlRegex() {
        return xmlRegex;
    }

    public Pattern getXmlPattern() {
        return xmlPattern;
    }

    public void setXmlRegex(String xmlRegex) {
        this.xmlRegex = xmlRegex;
    }
}
