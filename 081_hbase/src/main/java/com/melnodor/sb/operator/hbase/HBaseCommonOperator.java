package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Abstract operator superclass. This class introduces properties for
 * configuration access and logging configuration, and establishes port
 * hints. The <code>logLevel</code> property controls how much information
 * this operator writes to its log.
 */
public abstract class HBaseCommonOperator extends Operator implements
        Parameterizable, IHBaseConnectListener {

    /**
     * The value of the hbase configuration properties block
     */
    public static final String HBASE_CONFIG_ELEMENT_NAME = "hbase";

    /**
     * The config id attribute name.
     */
    public static final String HBASE_CONFIG_ELEMENT_ID = "id";

    /**
     * The <code>connectAtStartup</code> value to tell the adapter to connect
     * to HBase on startup.
     */
    public static final String HBASE_CONFIG_ELEMENT_CONNECT_AT_STARTUP = "connectAtStartup";
    
    /* operation names */
    /**
     * The status portion of the "Connect" HBase operation
     */
    public static final String STATUS_ACTION_CONNECT = "Connect";
    
    /**
     * The status portion of the "Disconnect" HBase operation
     */
    public static final String STATUS_ACTION_DISCONNECT = "Disconnect";
    
    /**
     * The status portion of the "Get" HBase operation
     */
    public static final String STATUS_ACTION_GET = "Get";
    
    /**
     * The status portion of the "Delete" HBase operation
     */
    public static final String STATUS_ACTION_DELETE = "Delete";
    
    /**
     * The status portion of the "Delete Table" HBase operation
     */
    public static final String STATUS_ACTION_DELETE_TABLE = "Delete Table";
    
    /**
     * The status portion of the "Enable Table" HBase operation
     */
    public static final String STATUS_ACTION_ENABLE_TABLE = "Enable Table";
    
    /**
     * The status portion of the "Disable Table"  HBase operation
     */
    public static final String STATUS_ACTION_DISABLE_TABLE = "Disable Table";
    
    /**
     * The status portion of the "Flush Table" HBase operation
     */
    public static final String STATUS_ACTION_FLUSH_TABLE = "Flush Table";
    
    /**
     * The status portion of the "List Table Names" HBase operation
     */
    public static final String STATUS_ACTION_LIST_TABLE_NAMES = "List Table Names";
    
    /**
     * The status portion of the "Compact Table" HBase operation
     */
    public static final String STATUS_ACTION_COMPACT_TABLE = "Compact Table";
    
    /**
     * The status portion of the "Create Table"  HBase operation
     */
    public static final String STATUS_ACTION_CREATE_TABLE = "Create Table";
    
    /**
     * The status portion of the "Put" HBase operation
     */
    public static final String STATUS_ACTION_PUT = "Put";
    
    /**
     * The status portion of the "Scan" HBase operation
     */
    public static final String STATUS_ACTION_SCAN = "Scan";
    
    /**
     * The status portion of the "Admin" HBase operation
     */
    public static final String STATUS_ACTION_ADMIN = "Admin";
    

    /**
     * Exactly one input port; typecheck enforces this count.
     */
    public static final int IN_PORT_COUNT = 1;

    /**
     * Input port
     */
    public static final int DATA_IN_PORT = 0;

    /**
     * Output port
     */
    public static final int DATA_OUT_PORT = 0;

    /**
     * Status port
     */
    public static final int STATUS_PORT = 1;

    /**
     * Must equal the id setting of one hbase section in the adapter configuration, or
     * typecheckConfig fails.
     */
    protected String hbaseConfigElement = "";
    
    protected boolean enableStatusPort = false;

    protected Logger logger;
    protected LogLevel logLevel = LogLevel.INFO;

    protected StatusPort statusPort = null;
    protected HBaseCommonManager manager;
    protected Map<String, String> hbaseConfigValues;
    protected LogStatusManager logStatusManager;

    public HBaseCommonOperator() {
        super();
        logger = super.getLogger();
        // Runs during construction, when enableStatusPort is still false, so the hint is one
        // output port. getPortCounts recomputes the count from the current setting.
        setPortHints(IN_PORT_COUNT, getNumOutputPorts());
    }
    
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(IN_PORT_COUNT, getNumOutputPorts());
    }
    public int getNumOutputPorts() {
        return (getEnableStatusPort() ? 2 : 1);
    }
    
    public abstract HBaseCommonManager createManager();

    public Logger getLogger() {
        return logger;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Typecheck hbase config
        try {
            typecheckConfig();
        } catch (StreamBaseException e) {
            // Any configuration failure is reported against the hbaseConfigElement property, with
            // the selected id in the message.
            throw new PropertyTypecheckException(this, "hbaseConfigElement",
                    "Selected choice (" + hbaseConfigElement + ") failed to get configuration: "
                            + e.getMessage(), e);
        }

        // Check input port count
        requireInputPortCount(IN_PORT_COUNT);

        // Output
        if (getEnableStatusPort()) {
            // The status schema is derived from the input schema, so this needs the input port
            // checked just above.
            statusPort = new StatusPort(STATUS_PORT, this,
                    getLogger(), getInputSchema(DATA_IN_PORT));
            setOutputSchema(STATUS_PORT, statusPort.getSchema());
        }
    }

    /**
     * Fetch the HBase configuration settings from the adapter configuration block.
     * @throws StreamBaseException if the adapter configuration block cannot be
     * read or found, or if it has no entry for the selected configuration.
     */
    protected void typecheckConfig() throws StreamBaseException {
        NodeList settingsXML = null;

        // An XPath error leaves settingsXML null and hands it to AdapterConfigurationMgr.init as
        // is.
        try {
            settingsXML = getOperatorConfigurationAccessor()
                    .getConfigurationBlocksAsXML("adapter-configuration[@name='hbase']");
        } catch (XPathExpressionException e) {
            // Ignored; settingsXML stays null
        }

        AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
        AdapterConfigurationMgr.Section hbaseSection = null;
        try {
            hbaseSection = adapterConfigurationManager.init(settingsXML);
        } catch (Exception e) {
            throw new StreamBaseException(
                    "Error reading adapter configuration", e);
        }

        if (hbaseSection == null) {
            throw new StreamBaseException(
                    "Could not find hbase adapter configuration block");
        }

        AdapterConfigurationMgr.Section configuredSection = null;
        // The first hbase section whose id matches wins; later sections with the same id are never
        // read.
        for (AdapterConfigurationMgr.Section section : hbaseSection.getSections(HBASE_CONFIG_ELEMENT_NAME)) {
            if (section.getValAsString(HBASE_CONFIG_ELEMENT_ID).equals(hbaseConfigElement)) {
                configuredSection = section;
                break;
            }
        }

        if (configuredSection == null) {
            throw new TypecheckException(String.format(
                    "Error reading adapter configuration, could not find %s", hbaseConfigElement));
        }

        // Kept for connectAtStartup and for the manager's connect call, so this method must have
        // run before either is used.
        hbaseConfigValues = configuredSection.getKeyValueMap();
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // Replaces the constructor's logger with one that honors this operator's own log level.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        // Output
        if (getEnableStatusPort() && statusPort != null) {
            // The runtime output schema replaces the one computed during typecheck.
            statusPort.setSchema(getRuntimeOutputSchema(STATUS_PORT));
        }
        // Created before the manager because connect and disconnect callbacks report through it.
        logStatusManager = new LogStatusManager(logger, statusPort, false);
        manager = createManager();
        // init registers the shared instance, which addConnectionListener then looks up under the
        // same key. Keep this order.
        manager.init(this);
        manager.addConnectionListener();
    }
    
    /**
     * Determine whether we should connect to HBase at startup or not. If
     * the <code>hbase</code> adapter configuration block has a 
     * <code>connectAtStartup</code> entry, then its value is fetched. If no
     * such entry is present, then <code>false</code> is returned.
     * @return <code>true</code> if the adapter configuration block's value
     * is <code>true</code>.
     */
    protected boolean connectAtStartup() {
        // An absent key means no automatic connect.
        if (hbaseConfigValues.containsKey(HBASE_CONFIG_ELEMENT_CONNECT_AT_STARTUP)) {
            String value = hbaseConfigValues.get(HBASE_CONFIG_ELEMENT_CONNECT_AT_STARTUP);
            // Boolean.parseBoolean is case-insensitive: "TRUE" gives true, while "yes" or "1" give
            // false.
            return Boolean.parseBoolean(value);
        }
        return false;
    }
    
    private boolean resumed = false;
    
    @Override
    public void resumed() throws Exception {
        // Later resumes, for example after a pause, must not start another connect.
        if (resumed) {
            // Only act on the first resume
            return;
        }
        resumed = true;
        
        if (connectAtStartup()) {
            // Connect asynchronously on a separate thread
            Thread thr = new Thread(getDisplayName() + " connection thread") {
                @Override
                public void run() {
                    manager.connect();
                }
            };
            thr.start();
        }
    }
    
    /**
     * Log and report status based upon whether we could connect or not.
     * @param connectionId the ID to use to reference the connection.
     * @param e the exception, if any, arising from the connect attempt.
     *
     */
    @Override
    public void Connected(String connectionId, Exception e) {
        // A non-null exception means the connect attempt failed. It is logged at ERROR together
        // with the exception.
        if (e != null) {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR,
                    STATUS_ACTION_CONNECT, getHbaseConfigElement(), "Error creating connection to HBase: "
                            + e.getMessage(), e, true);
        } else {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, STATUS_ACTION_CONNECT
                    , getHbaseConfigElement(), "Connected", true);
        }
    }

    @Override
    public void Disconnected(String connectionId, Exception e) {
        // Same pattern as Connected: an exception means the close failed.
        if (e != null) {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR,
                    STATUS_ACTION_DISCONNECT, getHbaseConfigElement(), "Error closing connection to HBase: "
                            + e.getMessage(), e);
        } else {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO,
                    STATUS_ACTION_DISCONNECT, getHbaseConfigElement(), "Disconnected");
        }
    }

    protected Map<String, String> getHbaseConfigValues() {
        return hbaseConfigValues;
    }

    /**
     * Get the HBase configuration element name to use.
     * @return the HBase configuration element name to use.
     */
    public String getHbaseConfigElement() {
        return hbaseConfigElement;
    }

    /**
     * Set the HBase configuration element name to use.
     * @param hbaseConfigElement the name
     */
    public void setHbaseConfigElement(String hbaseConfigElement) {
        this.hbaseConfigElement = hbaseConfigElement;
    }

    /**
     * @return the enableStatusPort
     */
    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }

    /**
     * @param enableStatusPort the enableStatusPort to set
     */
    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }
    
    /**
     * Get the log level that will be used by this operator.
     * @return the current log level.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Set the log level used for this operator, independent of the
     * StreamBase server runtime log level value.
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    
    public LogStatusManager getLogStatusManager() {
        return logStatusManager;
    }
}
