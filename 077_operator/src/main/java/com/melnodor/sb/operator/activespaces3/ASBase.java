package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Base class for all ActiveSpaces operators. Handles some parameter
 * validation and datagrid configuration.
 */
public abstract class ASBase extends Operator implements Parameterizable
{
    public static final long serialVersionUID = 0L;

    public Logger logger;

    protected int inPorts = 1;

    protected String OPERATOR_SHORT_NAME;
    protected String OPERATOR_NAME;
    
    /**
     * Defaults to empty, so an operator whose DataGrid id was never set fails the empty-id check
     * in typecheck.
     */
    protected String datagridID = "";
    protected String tableName = null;
    protected boolean enableStatusPort = false;
    protected boolean connectOnStartup = true;
    protected LogLevel logLevel;
    protected Schema cmdSchema;
    protected Schema columnsSchema;
    protected Schema resultsSchema;

    protected Schema.Field inFldTTL = null;
    protected Schema.Field outFldStatusStatus = null;
    protected Schema.Field outFldStatusInfo = null;
    protected Schema.Field outFldStatusContext = null;

    public static final String FLDNAME_STATUS = "status";
    public static final String FLDNAME_INFO = "info";
    public static final String FLDNAME_CONTEXT = "context";
    
    public static final String FLDNAME_INPUT_TTL = "_ttl";

    /**
     * Results are always on output port 0. The status port is port 1, but only when it is enabled,
     * so getStatusPort and getNumOutputPorts must change together with these values.
     */
    protected static final int COMMAND_INPUT_PORT = 0;
    protected static final int RESULTS_OUTPUT_PORT = 0;
    protected static final int STATUS_OUTPUT_PORT = 1;

    public StatusPort statusPort = null;

    /**
     * Cleared by the first resume, so the connect on startup is tried at most once. Volatile so
     * the cleared value is seen by whichever thread calls resume next.
     */
    protected volatile boolean firstResume = true;
    protected IASHelper helper = null;
    public ASConfigurationMgr configMgr = null;
    protected AdapterConfigurationMgr.Section gridSection;

    public ASBase()
    {
        // This logger serves until init replaces it with one named after the operator instance.
        this.logger = getLogger();

        // INFO is the default until the logLevel property setter overrides it; init applies the
        // value.
        this.setLogLevel(LogLevel.INFO);
    }

    /*
     * Returns URLs to the icons that are used in the GUI to represent the
     * operator, or null for an unknown icon kind.
     */
    public URL getIconResource(IconKind iconType)
    {
        switch (iconType)
        {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-48x48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-16x16.png");
        default:
            return null;
        }
    }

    /**
     * Validates operator settings at typecheck time.
     * 
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException
    {
    	// Grab the proper configuration blocks from SBConf and create configuration manager.
    	NodeList settingsXML = null;
		try {
	    	// Selects every adapter-configuration element named activespaces; the manager receives
	    	// all of them.
	    	settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='activespaces']");
		}
		catch (XPathExpressionException xpee) {
			throw new TypecheckException( "Error parsing <adapter-configuration name='activespaces'> section", xpee );
		}

		// Finding no matching section is an error, not an empty configuration.
		if( settingsXML.getLength() == 0 ) 
			throw new TypecheckException( "Expected at least one <adapter-configuration name='activespaces'> section to be present under <adapter-configurations>" );
		
		// A new manager is made on every typecheck, so settings from an earlier typecheck are not
		// carried over.
		this.configMgr = new ASConfigurationMgr();
		
		// Initialize the configuration manager with the configuration sections we found
		try {
			this.configMgr.init(settingsXML);
		}
		catch( Exception e ) {
			throw new TypecheckException( "Error reading configuration settings", e );
		}
    	
        // Validate the datagrid settings.
        if (Util.isEmpty(getDatagridID()))
        {
            throw new PropertyTypecheckException(this, "datagridID", "A DataGrid id must be specified");
        }
        
        // The id must name a configured datagrid definition, and that definition must have a
        // datagrid-url. Both are checked here so a bad grid is reported at typecheck rather than
        // in init.
        gridSection = configMgr.getDatagridDefinition(getDatagridID());
        if( gridSection == null ) {
        	throw new TypecheckException( String.format("DataGrid %s not configured", getDatagridID() ));
        }
        else {
        	if( null == gridSection.getValAsString("datagrid-url")) {
        		throw new TypecheckException( 
        				String.format("Expected a setting for %s in DataGrid %s", "datagrid-url",gridSection.name));
        	}
        }
        
        // Subclasses receive the columns schema as the second argument, whatever name they give
        // the parameter.
        cmdSchema = this.getInputSchema(this.getCommandPort());
        validateCmdSchema(cmdSchema,getColumnsSchema());
        
        // A null schema means the operator has no results schema, and output port 0 is then left
        // unset.
        resultsSchema = createResultsSchema();

        if (resultsSchema != null) {
            // Keeps the schema returned by setOutputSchema in place of the one just built.
            resultsSchema = setOutputSchema(RESULTS_OUTPUT_PORT, resultsSchema);
        }
        
        // Always created, even when disabled, in which case it gets port number -1. Its schema is
        // registered only when the port is enabled, and init touches it only then.
        statusPort = new StatusPort(getStatusPort(), this, logger);
        if (getEnableStatusPort()) {
            setOutputSchema(getStatusPort(), statusPort.getSchema());
        }
    }

    /**
     * Returns the name of the helper implementation class.
     */
    protected abstract String getHelperClassName();

    /**
     * Validates that the given schema is valid for this operation. Throws TypecheckException if not compatible.
     * 
     * @param cmdSchema
     * @throws TypecheckException
     */
    protected abstract void validateCmdSchema(Schema cmdSchema, Schema resultSchema) throws TypecheckException;

    /**
     * Creates the schema of the results port, or returns null if there is none.
     * 
     * @return the results schema
     */
    protected abstract Schema createResultsSchema();

    /**
     * Initializes the Operator for execution, creates and initializes the helper, reports any errors. (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#init()
     */
    @Override
    public void init() throws StreamBaseException
    {
        super.init();

        // Named after the operator instance so its level can be set per operator.
        this.logger = LoggerFactory.getLogger(this.getName());
        try
        {
            // If the level cannot be set, a warning is logged and init carries on at the global
            // level.
            Operator.setLogLevel(logger, this.getLogLevel());
        }
        catch (StreamBaseException e)
        {
            this.logger.warn(String.format(
                    "Failed to set the log level to %s, most likely because a logging backend other " + "than the default is being used. Current StreamBase log level will be used instead.",
                    this.getLogLevel()));
        }

        // createResultsSchema is called only to learn whether a results port exists; the runtime
        // schema of port 0 is what gets kept.
        if (createResultsSchema() != null) {
            resultsSchema = this.getRuntimeOutputSchema(RESULTS_OUTPUT_PORT);
        }
        
        if (this.getEnableStatusPort())
        {
            statusPort.setSchema(this.getRuntimeOutputSchema(statusPort.getPortNumber()));
        }

        // Fields are cached after the runtime schemas are in place and before the helper's init
        // runs.
        cacheInputFields();
        cacheOutputFields();

        Class<?> helperClass = null;
        try
        {
            // The helper is loaded by name, so missing ActiveSpaces classes show up here as a
            // Throwable rather than when this class loads.
            helperClass = java.lang.Class.forName(getHelperClassName());
            this.helper = (IASHelper) helperClass.newInstance();
            this.helper.init(this);
        }
        catch (Throwable t)
        {
            // After any failure the helper stays null, which turns processTuple, resume, suspend
            // and shutdown into no-ops. init still returns normally once the error output is sent.
            helper = null;

            String message = "";

            // Only a ClassNotFoundException cause gets the classpath hint; every other failure
            // reports t.toString().
            if (t.getCause() != null && ClassNotFoundException.class.isAssignableFrom(t.getCause().getClass()))
            {
                message = String.format("Error initializing %s: Could not load ActiveSpaces classes. Is ActiveSpaces's \"tibdg.jar\" on the classpath?",
                        this.OPERATOR_NAME);
            }
            else
            {
                message = String.format("Error initializing %s: %s", this.getOperatorShortName(), t.toString());
            }

            // The stack trace is logged only when debug logging is enabled.
            if (this.logger.isDebugEnabled())
                this.logger.error(message, t);
            else
                this.logger.error(message);
            sendErrorOutput(message);

            return;
        }
    }

    /**
     * Override this method in an inheriting class if you want to cache any of the input fields at init time. 
     */
    protected void cacheInputFields() {
    }

    /**
     * Override this method in an inheriting class if you want to cache any of the output fields at init time.
     */
    protected void cacheOutputFields() {
    }

    /**
     * Searches the schema for the named field, ignoring case. Returns the field object if found, null otherwise.
     * 
     * @param sch
     * @param name
     * @return the matching field, or null
     */
    public Schema.Field getFieldIgnoreCase(Schema sch, String name) {
        // Linear scan where the first match wins, so of two fields that differ only in case, the
        // earlier one is returned. name must not be null.
        for (Schema.Field f : sch.getFields()) {
            if (name.equalsIgnoreCase(f.getName())) {
                return f;
            }
        }

        return null;
    }

    /**
     * Called only when the application is being torn down, to perform final operator cleanup. Shuts down the helper, if any. (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#shutdown()
     */
    @Override
    public void shutdown()
    {
        if (this.helper != null)
        {
            this.helper.shutdown();
        }
    }

    /**
     * Called when the application is ready to be started (parsing of the configuration file is complete) or after the application has been resumed with a
     * StreamBase command. (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#resume()
     */
    @Override
    public void resume()
    {
        // The connect is tried only on the first resume and only when connectOnStartup is set. An
        // exception from connect is logged here, so helper.resume below still runs.
        if (firstResume)
        {
            firstResume = false;

            try
            {
                if (helper != null && this.getConnectOnStartup())
                    helper.connect();
            }
            catch (Exception e)
            {
                this.logger.error(String.format("Error connecting %s: %s", this.getOperatorShortName(), e.toString()), e);
            }
        }

        if (helper != null)
        {
            helper.resume();
        }
    }

    /**
     * Called when the application is being suspended with a StreamBase command. Suspends the helper, if any. (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#suspend()
     */
    @Override
    public void suspend()
    {
        if (this.helper != null)
        {
            this.helper.suspend();
        }
    }

    /**
     * Process a tuple that has come in on the specified port by handing it to the helper. Ignored while suspended or when no helper is available. (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#processTuple(int, com.melnodor.sb.Tuple)
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        // Tuples that arrive while suspended are dropped, not queued.
        if (isSuspended())
        {
            return;
        }

        // No helper means init failed, so the tuple is dropped.
        if (helper == null)
        {
            return;
        }

        this.helper.processTuple(inputPort, tuple);
    }

    /**
     * Some implementations may support an _ttl field on input tuples. This method returns whether we support that input, or only receive executions of commands (like
     * ASGet/ASBatchedGet).
     * 
     * @return whether with support _ttl input field
     */
    protected boolean supportsTTLField() {
        return false;
    }

    /**
     * Return the DataGrid ID
     */
    public String getDatagridID() {
        return datagridID;
    }

    /**
     * Set the DataGrid ID
     */
    public void setDatagridID(String val) {
        datagridID = val;
    }

    /**
     * Get the Table Name
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Set the Table Name
     */
    public void setTableName(String val) {
        this.tableName = val;
    }

    /**
     * Gets the schema for the columns in the result set.
     * @return the columns schema
     */
    public Schema getColumnsSchema() {
        return columnsSchema;
    }

    public void setColumnsSchema(Schema val) {
        this.columnsSchema = val;
    }

    /**
     * Returns whether we should connect as soon as the application starts. If false, the application will not connect until the first StreamBase.resume() command is issued.
     * 
     * @return connect-on-startup parameter value
     */
    public boolean getConnectOnStartup()
    {
        return this.connectOnStartup;
    }

    /**
     * Sets whether we should connect as soon as the application starts. If false, the application will not connect until the first StreamBase.resume() command is
     * issued.
     * 
     * @param val
     *            the value to set
     */
    public void setConnectOnStartup(boolean val)
    {
        this.connectOnStartup = val;
    }

    /**
     * Sets the log level used by the operator, independent of the top-level log level value.
     * 
     * @param logLevel
     *            the log level to use in the operator
     */
    public void setLogLevel(LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * Returns the current log level used by the operator.
     * 
     * @return current operator log level
     */
    public LogLevel getLogLevel()
    {
        return this.logLevel;
    }

    /**
     * Returns if the status port is enabled.
     * 
     * @return the enable status port flag
     */
    public boolean getEnableStatusPort()
    {
        return enableStatusPort;
    }

    /**
     * Sets if the status port is enabled or not.
     * 
     * @param enable
     *            status port flag
     */
    public void setEnableStatusPort(boolean enable)
    {
        this.enableStatusPort = enable;
    }

    /**
     * Returns the number of the status port, or -1 if the status port is not enabled.
     * 
     * @return number of the status port, or -1. StatusPort is 1 when enabled.
     */
    public int getStatusPort()
    {
        // Returns 1 when the status port is enabled and -1 otherwise; StatusPort is built with
        // this value.
        return this.getEnableStatusPort() ? STATUS_OUTPUT_PORT : -1;
    }

    /**
     * Returns the number of output ports that the operator has (only the results port, or the results port and the status port).
     * @return number of used output ports
     */
    public int getNumOutputPorts()
    {
        // Must agree with getStatusPort: the results port, plus the status port when it is
        // enabled.
        return this.getEnableStatusPort() ? 2 : 1;
    }

    /**
     * Return which port is the one to listen on for incoming commands.
     * 
     * @return which port number will provide input data
     */
    public int getCommandPort()
    {
        // Fixed at 0, the same as COMMAND_INPUT_PORT.
        return 0;
    }

    /**
     * Returns the readable name of the adapter.
     * @return the operator name
     */
    public String getOperatorName() {
        return this.OPERATOR_NAME;
    }

    /**
     * Returns the short name of the adapter.
     * @return short name of the operator
     */
    public String getOperatorShortName() {
        return this.OPERATOR_SHORT_NAME;
    }
}
