package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.jms.common.JMSAdapter;
import com.melnodor.sb.adapter.jms.common.JMSProvider;
import com.melnodor.sb.adapter.jms.common.Util;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This adapter sends tuples received on the input stream to a configured JMS
 * topic or queue.
 * 
 * See the <em>StreamBase JMS Adapter Manual</em> for details on how to configure and use this adapter.
 */
public class JMSWriterBase extends OutputAdapter implements Parameterizable, JMSAdapter
{
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    public static final long serialVersionUID = 1208288843678L;

	////////////////////////////////////////
	// Bean properties

	/** 
	 * @see #setConfigFile(String)
	 */
	protected String	_configFileName;
	
	/** 
	 * @see #setUseCommandInputPort(boolean)
	 */
	protected boolean	_bUseCommandInputPort				= false;
	
	/** 
	 * @see #setUseStatusOutputPort(boolean)
	 */
	protected boolean	_bUseStatusOutputPort				= false;
	
	/** 
	 * @see #setLogonAtStartup(boolean)
	 */
	protected boolean 	_bLogonAtStartup					= true;
	
	/** 
	 * @see #setLogFullCallstacks(boolean)
	 */
    protected boolean _bLogFullCallstacks = false;
    
    /**
     * Schema of the STATUS output port, if used.
     */
    protected Schema _statusPortSchema;

    /**
     * Marks an optional port as absent; typecheck replaces it with a real port number only when
     * the matching port is enabled.
     */
    static int INVALID_PORT_NUMBER = -1;
    
    /**
     * Data tuples arrive on this port.
     * This port is always the first input port.
     */
    protected int _nDataInputPortNumber = 0;
    
    /**
     * If the adapter uses the Command port, it will be port 1.
     * Otherwise, it will be -1.
     */
    protected int _nCommandPortNumber = INVALID_PORT_NUMBER;
    
    /**
     * If the adapter uses the STATUS output port, it will be port 0.
     * Otherwise, it will be -1.
     */
    protected int _nStatusPortNumber = INVALID_PORT_NUMBER;
    
	////////////////////////////////////////
	// Following are used internally

    /** 
     * @see #setLogLevel
     */
    protected LogLevel	logLevel = LogLevel.INFO;
    
    /**
    * Handle to this operator's logger object. Obtain it via <em>getLogger()</em> rather
    * than accessing this member directly.
    */
    protected Logger	_logger = super.getLogger();		// Logger object for this adapter instance

    /**
     * Cleared after the first resume, so only the start of the application honours LogonAtStartup;
     * every later resume reconnects.
     */
    private boolean firstResume = true;
	
	////////////////////////////////////////
	// Member variables and declarations 

	/**
	 * The JMSManager that handles this adapter's JMS connections.
	 */
	JMSManager	_jmsMgr;
	
	////////////////////////////////////////
	// Constructor
	
    /**
	 * Required constructor by StreamBase
	 * 
	 * @param shortDisplayName operator name to display in the StreamBase Studio palette
	 * @param displayName operator name to display in StreamBase Studio
	 */
	public JMSWriterBase(String shortDisplayName, String displayName)
	{
		_logger	= getLogger();

		// Data input port is always 0. It's the first port.
		//
		setPortHints(1, 0);
		
		// Display names
		//
		setShortDisplayName(shortDisplayName);
		setDisplayName(displayName);
		
		// Initialize user visible properties 
		//
		setConfigFile			("");
	}

    /**
     * @return the search keywords of all supported JMS providers
     */
    public String[] getSearchKeywords() 
    {    
        // A set, so a keyword shared by several providers appears only once in the result.
        Set<String> keywords = new HashSet<String>();
        for (String provName : getSupportedProviders()) 
        {
            keywords.addAll(getKeywordsForProvider(provName));
        }
        return keywords.toArray(new String[] {});
    }
    
    /**
     * Ensure that no illegal parameters were specified for the Operator.
	 * @throws TypecheckException if typechecking failed.
	 */
	@Override
    public void typecheck() throws TypecheckException
	{
        try {
            // A failure to apply the log level is swallowed, and typecheck continues with the
            // checks below.
            Operator.setLogLevel(_logger, getLogLevel());
        } catch (StreamBaseException e1) {
        }
        
		// The constructor sets an empty name, so this rejects an adapter whose configuration file
		// was never chosen.
		if (getConfigFile().equals(""))
		{
			throw new PropertyTypecheckException(this, "ConfigFile", "Configuration File property must be specified");
		}
		
		// Make sure the the optional ports have supported .sbapi schemas
		//
		if (_bUseCommandInputPort)
		{
			// Numbers assigned here must agree with getPortCounts: data is input 0, command is
			// input 1, and status is output 0.
			_nCommandPortNumber = 1;								// Command port will be the 2nd input port

			AdapterUtil.validateSchema(this, Util.getCommandPortSchema(), getInputSchema(_nCommandPortNumber), true, _nCommandPortNumber, "Command");
	    }
		if (_bUseStatusOutputPort)
		{
			_nStatusPortNumber = 0;									// Status port will be the first output port, if used
			// The status schema is fixed by the adapter rather than the user; the returned schema
			// is kept for building status tuples.
			_statusPortSchema = setOutputSchema (_nStatusPortNumber, Util.getStatusPortSchema());
		}
	}

	/**
	 * Init/process/suspend/resume/shutdown are delegated to the JMSManager.
	 * @throws StreamBaseException on failure. 
	 */
	@Override
    public void init() throws StreamBaseException
	{
		super.init();
		// Replaces the logger with one set to this adapter's own LogLevel property, independent of
		// the server-wide level.
		_logger = AdapterUtil.getLogger(this, getLogLevel());
		
		// When enabled, the status port is always output 0; see typecheck.
		if (_bUseStatusOutputPort)
			_statusPortSchema = getOutputSchema(0);		// Because we'll use it a lot
		
		// processTuple, resume, suspend and shutdown all use _jmsMgr without a null check, so it
		// must be created here.
		_jmsMgr = new JMSManager(this);					// Create the JMSManager and initialize it

		_jmsMgr.init();
	}
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        if (getLogger().isDebugEnabled())
            getLogger().debug("Received tuple: " + tuple.toString());

        // Tuples from both the data and command ports arrive here; inputPort tells them apart (0
        // data, 1 command).
        _jmsMgr.processTuple(inputPort, tuple);
    }

    @Override
    public void shutdown()
    {
    	// Also reached from suspend, so the manager's shutdown runs on every suspend and again at
    	// final shutdown.
    	_jmsMgr.shutdown();
    }

    @Override
    public void resume() 
	{
    	// On the first resume, servers start only if LogonAtStartup is set; later resumes always
    	// restart them because suspend shut them down.
    	if (!firstResume || getLogonAtStartup())
    	    _jmsMgr.startJMSServers();
    	
    	firstResume = false;
    }

    @Override
    public void suspend()
    {
        // Suspend disconnects fully; the next resume reconnects.
        shutdown();
    }
	
	/**
	 * @see com.melnodor.sb.operator.Operator#getPortCounts()
	 */
	@Override
    public PortCounts getPortCounts() throws TypecheckException
    {
		// Inputs are 1 or 2 and outputs 0 or 1; these must match the port numbers typecheck
		// assigns.
		int nInputs = 1;		// Data port
		if (_bUseCommandInputPort)
			nInputs++;

		int nOutputs	= 0;
		if (_bUseStatusOutputPort)
			nOutputs++;
        return new PortCounts(nInputs, nOutputs);
    }
	
	////////////////////////////////////////
	// Accessors and mutators for bean properties marked with "setter" methods described above
	     
	/**
	 * @param ConfigFile the name of the ConfigFile file associated with the adapter
	 */
	public void setConfigFile(String ConfigFile)			{ _configFileName = ConfigFile; }

	/**
	 * @return the name of the configuration file associated with this adapter 
	 */
	public String getConfigFile()							{ return _configFileName; }

	/**
	 * @param UseCommandInputPort whether or not the adapter has a command port.
	 */
	public void setUseCommandInputPort(boolean UseCommandInputPort)			{ _bUseCommandInputPort = UseCommandInputPort; }

	/**
	 * @return whether or not the adapter has a command port
	 */
	public boolean getUseCommandInputPort()									{ return _bUseCommandInputPort; }

	/**
	 * @param UseStatusOutputPort whether or not the adapter has a status output port.
	 */
	public void setUseStatusOutputPort(boolean UseStatusOutputPort)			{ _bUseStatusOutputPort = UseStatusOutputPort; }

	/**
	 * @return whether or not the adapter has a status output port
	 */
	public boolean getUseStatusOutputPort()	{ return _bUseStatusOutputPort; }
	
    /**
	 * @return whether or not the adapter logs on at startup
	 */
	public boolean getLogonAtStartup()										{ return _bLogonAtStartup; }

	/**
     * @param logon set to true if adapter is to immediately attempt to log on to server
	 */
	public void setLogonAtStartup(boolean logon)							{ _bLogonAtStartup = logon; }

	/**
     * @return if full callstacks will be logged upon error
     */
    public boolean getLogFullCallstacks() { return _bLogFullCallstacks; }

    /**
     * @param logFullCallstacks true to log full callstacks upon error
     */
    public void setLogFullCallstacks(boolean logFullCallstacks) { _bLogFullCallstacks = logFullCallstacks; }

    /**
     * @return the configured log level
     */
    public LogLevel getLogLevel() { return logLevel; }

    /**
     * @param level set log level to this value
     */
    public void setLogLevel(LogLevel level) { logLevel = level; }
    
    @Override
    public Logger getLogger() { return _logger; }
    
    Schema getStatusPortSchema()			{ return _statusPortSchema; }
    int getDataInputPortNumber()			{ return _nDataInputPortNumber; }
    int getStatusPortNumber()				{ return _nStatusPortNumber; }
    int getCommandPortNumber()				{ return _nCommandPortNumber; }

    @Override
    public String getExpectedJMSProvider() { return null; }
    @Override
    public boolean isReader() { return false; }
    @Override
    public String[] getSupportedProviders() {
        // Readable names of every JMSProvider constant, in declaration order.
        List<String> providers = new ArrayList<String>();
        for (JMSProvider p : JMSProvider.values()) {
            providers.add(p.userReadableName);
        }
        return providers.toArray(new String[]{});
    }
    @Override
    public Map<String, String> getJNDIDefaultSettingsForProvider(String provider) {
        // This and the following lookups match the enum constant name; an unknown or null name
        // yields null instead of an exception.
        try {
            JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
            return p.jndiSettings;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public Map<String, String> getJNDIExtraPropertiesForProvider(String provider) {
        try {
            JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
            return p.jndiProps;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public Map<String, String> getDirectDefaultSettingsForProvider(String provider) {
        try {
            JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
            return p.directSettings;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public Map<String, String> getAcknowledgeModesForProvider(String provider) {
        try {
            JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
            return p.ackModes;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public Map<String, String> getDeliveryModesForProvider(String provider) {
        try {
            JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
            return p.deliveryModes;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public Set<String> getKeywordsForProvider(String provider) {
        try {
            // Unlike the lookups above, this one matches by provider name and returns an empty set
            // on failure, so getSearchKeywords can addAll without a null check.
            JMSProvider p = JMSProvider.findProviderWithName(provider);
            return p.keywords;
        } catch (Exception e) {
            return new HashSet<String>();
        }
    }
    
    /**
     * Test the JMS connection to the server.
     * Exits the process with a non-zero status if the connection fails.
     */
    protected void testConnection(String args[])
    {
        boolean retVal = true;
        // args needs at least three elements: [1] is the server name and [2] is passed first to
        // the tester. An index error here is thrown before the try block.
        String serverName = args[1];
        try {
            Logger logger = getLogger();
            // Restricts logging to errors, so the test prints little beyond its own result line.
            Operator.setLogLevel(logger, LogLevel.ERROR);
            // The tester is bound by class name and by a five-parameter method signature. A
            // mismatch only appears at run time and exits with status 1.
            Class<?> cls = Class.forName("com.melnodor.sb.adapter.jms.common.ConnectionTesterImpl");
            Object obj = cls.newInstance();
            Method m = cls.getMethod("testConnection", 
                    String.class, String.class, String.class, Logger.class, boolean.class);
            retVal = (Boolean) m.invoke(obj, args[2], serverName, getExpectedJMSProvider(), logger, false);
        } catch (Throwable t) {
            System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
            // Status 1: the tester could not be loaded or it threw.
            System.exit(1);
        }
        if (!retVal) {
            System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
            // Status 2: the tester ran and reported a failed connection.
            System.exit(2);
        }
        System.err.println(String.format("Connection to JMS server '%s' was successful!", serverName));
    }

}
