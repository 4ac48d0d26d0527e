/*
 * Implements an input adapter that watches an Oracle or SQL Server table for captured changes and
 * sends them out as tuples. The bean setters store the properties, and typecheck validates them
 * and sets the schemas of the status and data output ports. init then builds the logger, the
 * reused data tuple and a database-specific helper, and registers run as a background thread. run
 * opens the shared connection, retries enabling and setting up capture until each succeeds, and
 * then polls capture activity once a second. The helper is built with this adapter and its logger,
 * and setTupleField uses it to translate operation codes.
 */
package com.melnodor.sb.adapter.cdc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ChangeDataCapture extends InputAdapter implements Parameterizable, Runnable
{
	/**
	 * Display names for the adapter; the long name also appears in the license error that
	 * typecheck raises.
	 */
	private static String ADAPTER_SHORT_NAME = "Database Change Data Capture";
	private static String ADAPTER_NAME = "StreamBase " + ADAPTER_SHORT_NAME + " Input Adapter";    
	
	/**
	 * Adapter status port.
	 */
	private static final int STATUS_OUTPUT_PORT_NUMBER 	= 0;
	/**
	 * Port 0 carries the status tuples built by statusPort; port 1 carries change rows, with the
	 * metadata fields placed ahead of the user fields.
	 */
	static final int DATA_OUTPUT_PORT_NUMBER			= 1;	

	/**
	 * Pause between polling passes in run.
	 */
	static final int ONE_SECOND_IN_MS = 1000;
	/**
	 * Timestamp pattern down to milliseconds, in the form year-month-day
	 * hours:minutes:seconds.millis.
	 */
	static final SimpleDateFormat SQL_DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	// Change Data Capture Operation Names.
    static final String OPERATION_DELETE 						= "Delete";
    /**
     * Display names for captured operations; an update has separate names for its old and new
     * values.
     */
    static final String OPERATION_INSERT						= "Insert";
    static final String OPERATION_UPDATE_OLD 					= "Update-Old";
    static final String OPERATION_UPDATE_NEW 					= "Update-New";
            
    // Change Data Capture field names. 
    static final String NORMALIZED_CDC_METATA_DATA_FIELD_NAME_OPERATION             = "_Operation";        // Either Insert, Delete, or Update.
    static final String NORMALIZED_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER = "_CommitSeqNum";    // Unique sequence number of the capture transaction.
    static final String NORMALIZED_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER   = "_SubSeqNum";        // A counter for each INSERT/DELETE operation within the capture transaction.    
    /**
     * Carried as a string, like the other three metadata fields that createDataOutputPortSchema
     * adds.
     */
    static final String NORMALIZED_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK 			 = "_UpdateMask";
    
	/**
	 * Supported database types.
	 */
	public enum DatabaseType
	{
		/**
		 * init uses this value to build ChangeDataCaptureOracle or ChangeDataCaptureSQLServer as
		 * the helper.
		 */
		Oracle,
		SQLServer
	}    
    
    /**
     * Display text for JDBC URL Entry Type property.
     */
    enum DatabaseUrlType 
    {
        /**
         * Host, port and database name are entered separately; typecheck requires all three and
         * parses the port.
         */
        PIECES("Individual Components"),
        /**
         * A single JDBC URL; typecheck requires jdbcURL to be non-empty.
         */
        ONE("JDBC URL"),
        /**
         * A data source named in HOCON configuration; typecheck skips the username and password
         * checks and requires jdbcDataSource instead.
         */
        HOCON("JDBC Data Source (HOCON)");
        
        private final String displayName;

        DatabaseUrlType(String displayName) 
        {
            this.displayName = displayName;
        }

        /**
         * Returns the display text rather than the constant name.
         */
        @Override
        public String toString() 
        {
            return displayName;
        }
    }    
    
    /**
	 * Supported status types.
	 */
	enum StatusType
	{
		/**
		 * The display text of each value is the type string that onStatus passes to statusPort.
		 */
		CAPTURE("Capture"),
		CONNECTION("Connection"),
		SERVICE("Service"),
		SUSPENDRESUME("Suspend/Resume");

		private final String displayValue;

		StatusType(String value)
		{
			this.displayValue = value;
		}

		public String toString()
		{
			return this.displayValue;
		}
	}
	
	/**
	 * Supported status actions.
	 */
	enum Action
	{
		/**
		 * The display text of each value is the action string that onStatus passes to statusPort.
		 */
		ALREADY_ENABLED("Already Enabled"),
		ALREADY_RUNNING("Already Running"),
		CONNECTED("Connected"),
		ENABLED("Enabled"),
		FAILED("Failed"),
		RESUMED("Resumed"),
		SUSPENDING("Suspending"),
		STARTED("Started"),
		TIMEOUT("Timeout");

		private final String displayValue;

		Action(String value)
		{
			this.displayValue = value;
		}

		public String toString()
		{
			return this.displayValue;
		}
	}       
	
    // Adapter properties.
	private DatabaseType databaseType = DatabaseType.Oracle;
	/**
	 * Decides which connection properties typecheck requires and which shouldEnable methods return
	 * true.
	 */
	private DatabaseUrlType databaseUrlType = DatabaseUrlType.PIECES;        
	
	private String 	databaseHost = null;
	/**
	 * Kept as text so any input can be stored; typecheck parses it into databasePortValue.
	 */
	private String 	databasePort = null;
    private String 	databaseUser = null;
    private String 	databasePassword = null;
    
    private String 	databaseName = null;
    private String 	jdbcURL = null;
    private String 	jdbcDataSource = null;    
    
	private String tableName = null;
	private String captureInstanceName = null;
    private Schema schema = null;
	/**
	 * Read only when init creates the logger, so a change after init has no effect on logging.
	 */
	private LogLevel logLevel = LogLevel.INFO;

	/**
	 * Null until init runs; run, sendOutput, the suspend and resume callbacks and shutdown all log
	 * through it, so they rely on init having run first.
	 */
	private Logger logger = null;
	/**
	 * Set in typecheck from the schema parameter, then replaced in init by the runtime schema of
	 * port 1.
	 */
	private Schema dataOutputPortSchema = null;
	/**
	 * Filled by typecheck from the schema parameter; the four metadata fields are not included.
	 */
	private String[] userFieldNames = null;
	
	/**
	 * Returns a string array of the user field names.  This includes all  of the
	 * fields selected through the schema parameter.  It does not include the meta 
	 * fields automatically added to the data output port.
	 */
	public String[] getUserFieldNames() { return this.userFieldNames; }
	
    // Adapter status port.
	private StatusPort statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, this.logger, null, false, true);
	/**
	 * A single tuple created in init; the getter returns this same object each time rather than a
	 * new one per row.
	 */
	private Tuple dataOutputPortTuple = null;
	
	public Tuple getDataOutputPortTuple() { return this.dataOutputPortTuple; }
		
	/**
	 * Chosen in init from databaseType; createConnection, setTupleField and run all delegate to
	 * it, so init must finish before run starts.
	 */
	private ChangeDataCaptureDatabaseSpecific changeDataCaptureUtil = null;
	
	/**
	 * Parsed in typecheck only for PIECES; for the other URL types it keeps its default of 0.
	 */
	private int databasePortValue;   
	public int getDatabasePortValue() { return this.databasePortValue;}
	
	/**
	 * Opened lazily on the reader thread by run and closed in shutdown; getConnection returns the
	 * same field.
	 */
	public Connection connection = null;
	Connection getConnection() { return this.connection; }
	
	/**
	 * Only relevant to SQL Server; shouldEnableStartSQLServerAgentService returns true only for
	 * that database type.
	 */
	private boolean startSQLServerAgentService = true;
	/**
	 * When false, run never calls enableCDC and goes straight to setupCDC.
	 */
	private boolean performEnableCDCCalls = true;

	public ChangeDataCapture() 
	{
		// No input ports and two output ports, matching getPortCounts.
		this.setPortHints(0, 2);
		this.setShortDisplayName(ADAPTER_SHORT_NAME);
		this.setDisplayName(ADAPTER_NAME);
		this.setDisplayDescription("The Database Change Data Capture Input adapter allows a StreamBase application to monitor changes to an Oracle or SQL Server database.");        
	}

	public PortCounts getPortCounts()
	{
		return new PortCounts(0, 2);
	}

	/**
	 * Checks run in a fixed order and throw on the first failure, so only one problem is reported
	 * at a time. Each URL type requires its own fields, while the table name and schema are
	 * required for every type. The output schemas are set only after every check has passed.
	 */
	public void typecheck() throws TypecheckException 
	{
		// Without the "Change Data Capture" license feature, typecheck fails before any property
		// is checked.
		if (!LicenseHolder.allowFeature("Change Data Capture")) 
		{
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        requireInputPortCount(0);

		if (DatabaseUrlType.PIECES.equals(databaseUrlType)) 
		{
			if (Util.isEmpty(this.databaseHost))
			{
				throw new PropertyTypecheckException(this, "databaseHost", "A database Host must be specified");
			}

			try 
			{
				// Also catches a null or empty port: Integer.parseInt throws
				// NumberFormatException, which becomes a property error. For example, "5000" gives
				// 5000, while "50a0" fails.
				this.databasePortValue = Integer.parseInt(this.databasePort);
			} 
			catch (Throwable t) 
			{
				throw new PropertyTypecheckException(this, "databasePort", String.format("Invalid database Port number: %s", t.getMessage()));
			}

			if (Util.isEmpty(this.databaseName)) 
			{
				throw new PropertyTypecheckException(this, "databaseName", "A Database Name must be specified");
			}
		}

		if (DatabaseUrlType.ONE.equals(databaseUrlType))
		{
			if (Util.isEmpty(this.jdbcURL)) 
			{
				throw new PropertyTypecheckException(this, "databaseUrlType", "A JDBC URL must be specified");
			}
		}

		// Every URL type except HOCON needs an explicit username and password.
		if (!DatabaseUrlType.HOCON.equals(databaseUrlType))
		{
			if (Util.isEmpty(this.databaseUser)) 
			{
				throw new PropertyTypecheckException(this, "databaseUser", "A database Username must be specified");
			}

			if (Util.isEmpty(this.databasePassword)) 
			{
				throw new PropertyTypecheckException(this, "databasePassword", "A database Password must be specified");
			}	        		
		}

		if (DatabaseUrlType.HOCON.equals(databaseUrlType)) 
		{
			if (Util.isEmpty(this.jdbcDataSource)) 
			{
				throw new PropertyTypecheckException(this, "jdbcDataSource", "A JDBC data source must be specified");
			}
		}        
	        
		if (Util.isEmpty(this.tableName)) 
		{
			throw new PropertyTypecheckException(this, "tableName", "A Table Name must be specified");
		}	        

		if (this.schema == null) 
		{
			throw new PropertyTypecheckException(this, "schema", "A Schema must be specified");
		}

		// The schema parameter is known to be set at this point.
		this.userFieldNames = this.schema.getFieldNames();      
        
        /**
         * The status port metadata is auto-generated and therefore not part of the schema parameter.
         */
        this.setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, this.statusPort.getSchema());
                
        /*
         * The schema of this port differs from the schema parameter setting: 
         * a number of metadata fields are added ahead of the schema parameter fields.
         */
        this.dataOutputPortSchema = createDataOutputPortSchema(this.schema);
        // Sets the typecheck-time schema of port 1; init later reads back the runtime schema of
        // this port to build its tuple.
        this.setOutputSchema(DATA_OUTPUT_PORT_NUMBER, this.dataOutputPortSchema);
	}
	
	
	/**
	 * This method creates an output schema (typically used for an output port) which is based
	 * off the given schema but with the addition of several meta fields used to track the 
	 * state of the internal CDC activity.
	 */
	private Schema createDataOutputPortSchema(Schema schema)
	{
        // All four metadata fields are strings and come first, in this order. For example, a
        // schema (id, name) yields _Operation, _CommitSeqNum, _SubSeqNum, _UpdateMask, id, name.
        Schema.Field[] metadataFields = {new Schema.Field(NORMALIZED_CDC_METATA_DATA_FIELD_NAME_OPERATION,
                                                             CompleteDataType.forString()),
                                         new Schema.Field(NORMALIZED_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER,
                                                             CompleteDataType.forString()),
                                         new Schema.Field(NORMALIZED_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER,
                                                             CompleteDataType.forString()),
                                         new Schema.Field(NORMALIZED_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK,
                								 CompleteDataType.forString())
                                         };
        // Copied into a LinkedList because the list from Arrays.asList has a fixed size, and
        // addAll on it would throw UnsupportedOperationException.
        final List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(metadataFields));
        fields.addAll(Arrays.asList(schema.getFields()));
        return new Schema(null, fields);     
	}
	

	/**
	 * Needs a prior successful typecheck, since it reads the runtime output schema of port 1 and
	 * switches on databaseType.
	 */
	public void init() throws StreamBaseException 
	{
        super.init();

		/**
         * Create the adapter logger at the configured log level.
         */
		this.logger = AdapterUtil.getLogger(this, this.getLogLevel());

		/**
		 * Create the data output port tuple. 
		 */
        this.dataOutputPortSchema = this.getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER);
		// Built from the runtime schema of port 1 rather than the value kept from typecheck.
		this.dataOutputPortTuple =  this.dataOutputPortSchema.createTuple();
		
        switch(this.databaseType) 
        {
	        case Oracle:
	        	this.changeDataCaptureUtil = new ChangeDataCaptureOracle(this, this.logger);
	        	break;
	        	
	        case SQLServer:
	        	this.changeDataCaptureUtil = new ChangeDataCaptureSQLServer(this, this.logger);
	        	break;	        	
	        	
	        // Reached only if a DatabaseType value has no case here, because both current values
	        // are handled.
	        default:
	        	throw new StreamBaseException(String.format("Invalid database type: %s", this.databaseType.name() ));
        }
        
        if (this.logger.isInfoEnabled())
        {
        	this.logger.info(String.format("databaseURL: %s", this.changeDataCaptureUtil.getDatabaseURL()));
        }
		        
		/**
		 * Register a background processing thread that will read and process change data capture rows.
		 */
		registerRunnable("reader", this, true);
	}
	 
	/**
	 * Runs on the reader thread until shouldRun returns false or any Throwable escapes; an
	 * exception ends the loop and the thread after a warning is logged. cdcEnabled and cdcSetup
	 * are local, so each step is retried on every pass until it returns true, and a fresh call to
	 * run repeats both.
	 */
	public void run()
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Entering run");
		}
		
        try 
        {
        	boolean cdcEnabled = false;
        	boolean cdcSetup = false;
        	
        	while (this.shouldRun())
            {
        		// Connects only while the field is still null; after that the same connection is
        		// reused on every pass.
        		if (this.connection == null) 
            	{
	            	this.connection = createConnection();
            	}
        		
        		// With enable calls turned off, cdcEnabled stays false but nothing else reads it,
        		// so setup and polling still go ahead.
        		if (this.getPerformEnableCDCCalls() && !cdcEnabled)
        		{
        			cdcEnabled = this.changeDataCaptureUtil.enableCDC();
        		}
        		
        		if (!cdcSetup)
        		{
        			cdcSetup = this.changeDataCaptureUtil.setupCDC();
        		}

        		// Called on every pass, whatever the state of the two flags.
        		this.changeDataCaptureUtil.processCaptureActivity();
        		
        		// With a fixed one-second pause, a change is picked up about a second after the
        		// previous pass, plus the time that pass took.
        		Util.sleep(ONE_SECOND_IN_MS);
            }
        }
        catch (Throwable t)
        {
    		if (this.logger.isWarnEnabled())
    		{
    			this.logger.warn( String.format("Adapter is shutting down: %s", t.getMessage() ), t);
    		}        	
        }
        
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Leaving run");
		}		
	}	
	
	/**
	 * Reads one result-set column as a string and stores it in the tuple only if the schema has a
	 * field with the same name; other columns are skipped. When sb is non-null, a diagnostic line
	 * with the column name, its SQL type and the value is appended. A failure is reported on the
	 * status port and logged, not thrown, so the caller can go on filling the remaining columns.
	 */
	void setTupleField(ResultSet resultSet, ResultSetMetaData metaData, StringBuilder sb, Tuple tuple, Schema schema, int column)
	{
		String columnName = null;
		
		try
		{
			// JDBC column indexes start at 1.
			columnName = metaData.getColumnName(column); 
			String value = resultSet.getString(column);

			if (sb != null)
			{
				sb.append(String.format("\n    %s [%s]: %s", columnName, metaData.getColumnTypeName(column), value) );
			}

            if (schema.hasField(columnName)) 
            {
            	// This literal is the same name as
            	// NORMALIZED_CDC_METATA_DATA_FIELD_NAME_OPERATION; the raw database code is passed
            	// through the helper's getOperationName before it is stored.
            	if (columnName.equals("_Operation"))
            	{
            		value = this.changeDataCaptureUtil.getOperationName(value);
            	}
            	// Every value is read with getString, so it is passed as text whatever the field's
            	// type.
            	tuple.setField(columnName, value);
            }
		}
		catch (Exception e)
		{
			String message = String.format("Error populating tuple field '%s': %s", columnName, e.getMessage() );
        	this.onStatus(StatusType.CAPTURE, Action.FAILED, columnName, message);
    		if (this.logger.isWarnEnabled())
    		{
    			this.logger.warn(message, e);
    		}	        	
		} 
	}
	
	/**
	 * A non-empty jdbcDataSource is used whatever databaseUrlType is set to; otherwise
	 * DriverManager connects with the helper's URL and the configured username and password.
	 * Success and failure are both reported on the status port, and the exception is rethrown,
	 * which ends run's loop.
	 */
	Connection createConnection() throws StreamBaseException, SQLException
	{
		String databaseURL = null;
		
		try
		{
			databaseURL = this.changeDataCaptureUtil.getDatabaseURL() ;
			
			Connection connection = null;
			
			if(!Util.isEmpty(this.getJdbcDataSource()) )
			{
				connection = getDataSourceConnection(this.getJdbcDataSource());
			}
			else
			{
				connection = DriverManager.getConnection(databaseURL, this.databaseUser, this.databasePassword);
			}
			
			String info = String.format("Connected to database '%s'", databaseURL);
	        this.onStatus(StatusType.CONNECTION, Action.CONNECTED, databaseURL, info);
	
	        if (this.logger.isInfoEnabled())
			{
				this.logger.info(info);
			}
	        
	        return connection;
		}
		catch(StreamBaseException | SQLException e)
		{
			String info = String.format("Failed to connect to database '%s'", databaseURL);
	        this.onStatus(StatusType.CONNECTION, Action.FAILED, databaseURL, info);
	        this.logger.info(info);
			
			throw e;
		}
	}
	
	/**
	 * The enums are turned into their display text; object names what the status is about, such as
	 * a URL, a column name or the adapter's qualified name.
	 */
	void onStatus(StatusType type, Action action, String object, String message)
	{
		this.statusPort.onStatus(type.toString(), action.toString(), object, message);
	}
	
	/**
	 * Intentionally does nothing.
	 */
	void releaseConnection(Connection connection)
	{
	}
	
	/**
	 * Clean up resources.
	 */
	void closeConnection(Connection connection) 
	{
		// Accepts null, and any SQLException from close is swallowed, so this method never throws.
		if(connection != null)
		{
			try 
			{
				connection.close();
			} 
			catch (SQLException e)
			{
				// ignored
			}
		}
	}	

	/**
	 * A failure to close is logged as a warning and not rethrown.
	 */
	void closeResultSet(ResultSet resultSet) 
	{
		if(resultSet != null)
		{
			try 
			{
				resultSet.close();
			}
			catch (SQLException e)
			{
				this.logger.warn(String.format("Error closing result set: %s", e.getMessage() ), e);
			}
		}
	}	
	
	/**
	 * A failure to close is logged as a warning and not rethrown.
	 */
	void closeStatement(Statement statement) 
	{
		if(statement != null)
		{
			try 
			{
				statement.close();
			}
			catch (SQLException e)
			{
				this.logger.warn(String.format("Error closing statement: %s", e.getMessage() ), e);
			}
		}
	}	
	
	@Override
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException 
	{
        // Formatting the whole tuple costs time, so the message is built only when trace logging
        // is on.
        if (this.logger.isTraceEnabled()) 
        {
        	String message = String.format("Sending tuple downstream on port %d: %s", port, tuple.toString(true) );
        	if (this.logger.isTraceEnabled()) 
        	{
        		this.logger.trace(message);
        	}
        	else
        	{
	        	this.logger.info(message);
        	}
        }	
			
        // Always forwards to the base implementation, whatever the log level.
        super.sendOutput(port, tuple);
	}
	
	
	public void suspend() throws Exception
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Suspending");
		}
		
		// The status tuple is sent when suspend begins; the adapter's qualified name is used as
		// the object.
		this.onStatus(StatusType.SUSPENDRESUME, Action.SUSPENDING, this.getFullyQualifiedName(), "Adapter suspending");
	}	
	
	public void suspended() throws Exception
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Suspended");
		}
	}
	
	public void resume() throws Exception
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Resuming");
		}
	}
	
	/**
	 * The first resumed call sends no status tuple; every later one reports Resumed.
	 */
	private boolean firstResume = true;
	
	public void resumed() throws Exception
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Resumed");
		}
		
		if (!this.firstResume)
		{
			this.onStatus(StatusType.SUSPENDRESUME, Action.RESUMED, this.getFullyQualifiedName(), "Adapter resumed");
		}
		
		// Cleared after every call, so only the very first resume is skipped.
		this.firstResume = false;
	}
	
	public void shutdown()
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug("Shutting down");
		}
    	
    	// Closes the connection that run opened; close errors are ignored by closeConnection.
    	if (this.connection != null) 
    	{
    		this.closeConnection(this.connection);
    	}
	}
	
	// ----------------------------------- //
	// --- Various get/set properties. --- //
	// ----------------------------------- //	
	
    public DatabaseType getDatabaseType() 
    {
        return this.databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) 
    {
        this.databaseType = databaseType;
    }
    
    public DatabaseUrlType getDatabaseUrlType() 
    {
        return this.databaseUrlType;
    }

    public void setDatabaseUrlType(DatabaseUrlType databaseUrlType) 
    {
        this.databaseUrlType = databaseUrlType;
    }    
    
    public String getDatabaseHost() 
    {
        return this.databaseHost;
    }

    public void setDatabaseHost(String databaseHost) 
    {
        this.databaseHost = databaseHost;
    }

	/**
	 * True only for PIECES, the one URL type for which typecheck checks the host, port and
	 * database name.
	 */
	public boolean shouldEnableDatabaseHost() 
	{
		return DatabaseUrlType.PIECES.equals(this.databaseUrlType);
	}

    public String getDatabasePort() 
    {
        return this.databasePort;
    }

    public void setDatabasePort(String databasePort) 
    {
        this.databasePort = databasePort;
    }
    
	public boolean shouldEnableDatabasePort() 
	{
		return DatabaseUrlType.PIECES.equals(this.databaseUrlType);
	}    

    public String getDatabaseUser() 
    {
        return this.databaseUser;
    }

    public void setDatabaseUser(String databaseUser) 
    {
        this.databaseUser = databaseUser;
    }

    public String getDatabasePassword() 
    {
        return this.databasePassword;
    }

    public void setDatabasePassword(String databasePassword) 
    {
        this.databasePassword = databasePassword;
    }    
    
    public String getDatabaseName() 
    {
        return this.databaseName;
    }

    public void setDatabaseName(String databaseName) 
	{
		this.databaseName = databaseName;
	}  
    
	/**
	 * jdbcURL applies only to ONE, and jdbcDataSource only to HOCON.
	 */
	public boolean shouldEnableJdbcURL() 
	{
		return DatabaseUrlType.ONE.equals(this.databaseUrlType);
	}
	
	public boolean shouldEnableJdbcDataSource() 
	{
		return DatabaseUrlType.HOCON.equals(this.databaseUrlType);
	}

	public boolean shouldEnableDatabaseName() 
	{
		return DatabaseUrlType.PIECES.equals(this.databaseUrlType);
	}

	/**
	 * Username and password apply to every URL type except HOCON, the same rule typecheck uses.
	 */
	public boolean shouldEnableDatabaseUser() 
	{
		return !DatabaseUrlType.HOCON.equals(this.databaseUrlType);
	}

	public boolean shouldEnableDatabasePassword() 
	{
		return !DatabaseUrlType.HOCON.equals(this.databaseUrlType);
	}	    
    
    public String getJdbcURL() 
    {
        return this.jdbcURL;
    }	
    
    public void setJdbcURL(String jdbcURL) 
	{
		this.jdbcURL = jdbcURL;
	}
    
    public String getJdbcDataSource()
	{
		return this.jdbcDataSource;
	}

	public void setJdbcDataSource(String jdbcDataSource) 
	{
		this.jdbcDataSource = jdbcDataSource;
	}

	public String getTableName() 
	{
		return this.tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	public String getCaptureInstanceName() 
	{
		return this.captureInstanceName;
	}

	public void setCaptureInstanceName(String captureInstanceName)
	{
		this.captureInstanceName = captureInstanceName;
	}	

    public boolean getStartSQLServerAgentService() 
    {
        return this.startSQLServerAgentService;
    }

    public void setStartSQLServerAgentService(boolean startSQLServerAgentService)
    {
        this.startSQLServerAgentService = startSQLServerAgentService;
	}
    
	/**
	 * True only when databaseType is SQLServer.
	 */
	public boolean shouldEnableStartSQLServerAgentService() 
	{
		return this.getDatabaseType().equals(ChangeDataCapture.DatabaseType.SQLServer);
	}    
	
    /**
     * Read by run on every pass to decide whether to call enableCDC.
     */
    public boolean getPerformEnableCDCCalls() 
    {
        return this.performEnableCDCCalls;
    }

    public void setPerformEnableCDCCalls(boolean performEnableCDCCalls) 
    {
        this.performEnableCDCCalls = performEnableCDCCalls;
	}	
	
	public LogLevel getLogLevel()
	{
		return this.logLevel;
	}

	public void setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}
	
	/**
	 * The fields of this schema become the user fields of port 1, after the four metadata fields.
	 */
	public Schema getSchema() { return this.schema; }
	public void setSchema(Schema schema) { this.schema = schema; }      
}
