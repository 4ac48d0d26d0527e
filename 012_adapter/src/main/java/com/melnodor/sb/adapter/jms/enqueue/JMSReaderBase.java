package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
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
 * This class implements a receiving JMS adapter for StreamBase.
 *
 * <BR><BR>
 * This class is a StreamBase adapter designed to work with the JMS
 * (Java Messaging Service).  It accepts any message that complies with the
 * canonical Message class as defined by JMS (e.g., BytesMessage, MapMessage,
 * ObjectMessage, StreamMessage, and TextMessage).  The schema of the output
 * stream connected on this adapter must contain all anticipated fields (with
 * appropriate data types) or else type conversion will fail.
 * </P>
 *
 */
public class JMSReaderBase extends InputAdapter implements Parameterizable, JMSAdapter
{

    private static final long serialVersionUID = 2L;
    
    protected String _configFileName;
    protected String jmsServerName;
    protected Schema _schema;
    protected Schema _statusPortSchema;
    protected boolean _bLogonAtStartup = true;
    protected boolean _bLogFullCallstacks = false;
    protected boolean _bUseCommandInputPort = false;
    protected boolean _bUseStatusOutputPort = false;
    /**
     * Sentinel port number. Command and status ports keep this value unless typecheck enables
     * them.
     */
    static int INVALID_PORT_NUMBER = -1;
    protected int _nCommandPortNumber = INVALID_PORT_NUMBER;
    protected int _nStatusPortNumber = INVALID_PORT_NUMBER;
    protected Operator.LogLevel logLevel = LogLevel.INFO;

    // slf4j logger instance
    protected Logger _logger = super.getLogger();
        
    /** JMSManager object that manages JMS servers/destinations. */
    protected JMSManager _jmsMgr;

    /**
     * Main constructor.
     */
    public JMSReaderBase(String shortDisplayName, String displayName)
    {
        _logger = getLogger();
        setShortDisplayName(shortDisplayName);
        setDisplayName(displayName);
        // Default hint of no inputs and one output. getPortCounts gives the real counts from the
        // port options.
        setPortHints(0,1);
    }


    /**
     * Union of the keywords of all supported providers. The set removes duplicates, and the array
     * order is not defined.
     */
    public String[] getSearchKeywords()
    {
        // aggregate all keywords across all providers we support
        Set<String> keywords = new HashSet<String>();
        for (String provName : getSupportedProviders())
        {
            keywords.addAll(getKeywordsForProvider(provName));
        }

        return keywords.toArray(new String[0]);
    }

    /**
     * The logger is replaced with one honouring logLevel before the manager is built, because the
     * manager logs through getLogger. The status schema is read only when that port is enabled.
     * Otherwise it stays null and is never used, since the status port number stays -1.
     */
    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        _logger = AdapterUtil.getLogger(this, getLogLevel());

        /* bind to the output schemas set during typecheck */
        _schema = getOutputSchema(0);
        if (_bUseStatusOutputPort) {
           _statusPortSchema = getOutputSchema(1);
        }
        
        /* Initialize JMSManager */
        _jmsMgr = new JMSManager( this );
        _jmsMgr.init();
    }                



    /**
     * Determine the number of input and output ports supported by this adapter.
     */
    public PortCounts getPortCounts( ) throws TypecheckException {

        // Output port 0 always carries messages. The command input and status output ports are
        // each added only when enabled.
        int inPorts = 0;

        if (_bUseCommandInputPort )
            inPorts++;

        int outPorts = 1; 
        if (_bUseStatusOutputPort)
            outPorts++;

        return new PortCounts(inPorts, outPorts);
    }


    public String getConfigFile( )
    {
        return _configFileName;
    }
    
    public String getJmsServerName( )
    {
        return jmsServerName;
    }
    
    public Schema getSchema( )
    {
        return _schema;
    }

    public void setConfigFile( String configFileName )
    {
        _configFileName = configFileName;
    }

    public void setUseCommandInputPort( boolean UseCommandInputPort )
    {
        _bUseCommandInputPort = UseCommandInputPort;
    }

    public boolean getUseCommandInputPort()
    {
        return _bUseCommandInputPort;
    }

    public void setUseStatusOutputPort( boolean UseStatusOutputPort )
    {
      _bUseStatusOutputPort = UseStatusOutputPort;
    }

    public boolean getUseStatusOutputPort()
    {
        return _bUseStatusOutputPort;
    }

    public void setJmsServerName( String givenJmsServerName )
    {
        jmsServerName = givenJmsServerName;
    }

    public void setSchema( Schema schema )
    {
        _schema = schema;
    }

    /**
     * Method to clean up.
     */
    public void shutdown( )
    {
        _jmsMgr.shutdown( );
    }
    
    /**
     * When LogonAtStartup is false, the first resume only sets the flag, so servers start on the
     * following resume.
     */
    public void resume() {
    	 if (getLogonAtStartup()) {
             // start the JMS servers and create the subscriptions.
             _jmsMgr.startJMSServers();
    	 }
    	 else {
    		// configure to log on at startup
    	 	setLogonAtStartup( true );
    	 }
    }
    
    /**
     * Suspending stops every server. Resuming starts them again through startJMSServers.
     */
    public void suspend() {
        // use the shutdown method which stops all JMS servers
    	shutdown();
    }

    /**
     * Perform typechecking on input/output tuple types.
     */
    public void typecheck( ) throws TypecheckException
    {
        // An empty configuration file name is rejected.
        if ( getConfigFile() == null || getConfigFile().equals("") ) {
           throw new PropertyTypecheckException(this, "ConfigFile", "Configuration File property must be specified" );
        }

        // The schema must exist and have at least one field.
        if ( _schema==null || _schema.getFieldCount( ) == 0 )
        {
            throw new PropertyTypecheckException(this, "Schema", "Schema has not been defined.");
        } 
        else
        {
            
           if (_bUseCommandInputPort)
           {
               // The command port is always input 0 because it is the only input. The status port
               // is always output 1 because messages use output 0.
               _nCommandPortNumber=0;
               // command port is port 0
               AdapterUtil.validateSchema( this, Util.getCommandPortSchema(), this.getInputSchema(_nCommandPortNumber), true, _nCommandPortNumber, "Command" );
           }

           // this is the schema we will assign to our output port!
           _schema = setOutputSchema( 0,  _schema );


           if (_bUseStatusOutputPort)
           {
        	   _nStatusPortNumber=1;
               _statusPortSchema = setOutputSchema( 1,  Util.getStatusPortSchema() );
           }
        }
       
    }

    /**
     * Every tuple is forwarded. The manager acts only on the command port.
     */
    public void processTuple(int inputPort, Tuple tuple)
        throws StreamBaseException
    {
        _jmsMgr.processTuple( inputPort, tuple );
    }


    /**
     * Gets the log level used by the adapter.
     *
     * @return the current log level
     */
    public LogLevel getLogLevel() { return logLevel; }

    /**
     * Set the log level for the adapter.
     * <p>
     * By default, the log level is set to INFO.
     * 
     * @param level
     *            the log level to use
     */
    public void setLogLevel( LogLevel level) 
    {
        this.logLevel = level;
    }

    /**
     * Gets the logger used by this class.
     */
    @Override
    public Logger getLogger() {
        return this._logger;
    }

    /**
     * Property to determine if adapter logs on (connects to JMS servers) at startup.
     *
     * @return boolean indicating if adapter logs on at startup
     */
    public boolean getLogonAtStartup( ) { return _bLogonAtStartup; }


    public void setLogonAtStartup( boolean logon )
    {
        _bLogonAtStartup = logon;
    }
    
    /**
     * Property to determine if adapter logs full exception callstacks when an error occurs
     * regardless of log level.
     *
     * @return boolean indicating if adapter logs full callstacks
     */
    public boolean getLogFullCallstacks( ) { return _bLogFullCallstacks; }


    public void setLogFullCallstacks( boolean logFullCallstacks )
    {
    	_bLogFullCallstacks = logFullCallstacks;
    }

    /**
     * Gets the status port schema of the adapter.
     *
     * @return the status port schema.
     */
    Schema getStatusPortSchema() {

        return _statusPortSchema;
    }

    /**
     * get the status port number in use
     */
    int getStatusPortNumber() {

        return _nStatusPortNumber;
    }
    
    
    /**
     * get the command port number in use
     */
    int getCommandPortNumber() {

        return _nCommandPortNumber;
    }

    boolean isJMSProviderSupported()
    {
        return true;
    }

    /**
     * The base reader names no provider. Subclasses return a package root here.
     */
    @Override
    public String getExpectedJMSProvider()
    {
        return null;
    }

    @Override
    public boolean isReader()
    {
        return true;
    }

    @Override
    public String[] getSupportedProviders()
    {
        List<String> providers = new ArrayList<String>();
        for (JMSProvider p : JMSProvider.values())
        {
            providers.add(p.userReadableName);
        }
        return providers.toArray(new String[0]);
    }


    /**
     * Provider names are matched against enum constant names by Enum.valueOf. An unknown or null
     * name throws, and that is turned into a null result. The next three lookups behave the same
     * way.
     */
    @Override
    public Map<String, String> getJNDIDefaultSettingsForProvider(String providerName)
    {
        Map<String, String> map = null;
        try
        {
            JMSProvider p = Enum.valueOf(JMSProvider.class, providerName);
            map = p.jndiSettings;
        }
        catch (Exception e)
        {
            map = null;
        }
        return map;
    }

    @Override
    public Map<String, String> getJNDIExtraPropertiesForProvider(String providerName)
    {
        Map<String, String> map = null;
        try
        {
            JMSProvider p = Enum.valueOf(JMSProvider.class, providerName);
            map = p.jndiProps;
        }
        catch (Exception e)
        {
            map = null;
        }
        return map;
    }


    @Override
    public Map<String, String> getDirectDefaultSettingsForProvider(String providerName)
    {
        Map<String, String> map = null;
        try
        {
            JMSProvider p = Enum.valueOf(JMSProvider.class, providerName);
            map = p.directSettings;
        }
        catch (Exception e)
        {
            map = null;
        }
        return map;
    }

    @Override
    public Map<String, String> getAcknowledgeModesForProvider(String providerName)
    {
        Map<String, String> map = null;
        try
        {
            JMSProvider p = Enum.valueOf(JMSProvider.class, providerName);
            map = p.ackModes;
        }
        catch (Exception e)
        {
            map = null;
        }
        return map;
    }

    /**
     * This reader offers no delivery modes.
     */
    @Override
    public Map<String, String> getDeliveryModesForProvider(String providerName)
    {
        return null;
    }


    /**
     * Unlike the lookups above, this matches by findProviderWithName and falls back to an empty
     * set rather than null.
     */
    @Override
    public Set<String> getKeywordsForProvider(String providerName)
    {
        Set<String> keywords = null;
        try
        {
            JMSProvider p = JMSProvider.findProviderWithName(providerName);
            keywords = p.keywords;
        }
        catch (Exception e)
        {
            keywords = new HashSet<String>();
        }
        return keywords;
    }

    /*
     * Shared connection test for derived classes' main methods.
     */
    protected void testConnection(String[] args)
    {
        boolean retVal = true;
        String serverName = args[1];
        try {
            // The connection tester is loaded via reflection so that referencing the JMS
            // providers doesn't prevent this class from loading.
            Logger logger = this.getLogger();
            // Lowered to ERROR so only errors from the tester reach the console.
            Operator.setLogLevel( logger, LogLevel.ERROR );
            Class<?> cls = Class.forName("com.melnodor.sb.adapter.jms.common.ConnectionTesterImpl");
            Object obj = cls.newInstance();
            
            Method m = cls.getMethod("testConnection", String.class, String.class, String.class, Logger.class, boolean.class);
            
            retVal = (Boolean)m.invoke(obj, args[2], serverName, getExpectedJMSProvider(), 
                                       logger, 
                                       true);
        } catch(Throwable t)  {
            System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
            System.exit(1);
        }
        
        if (!retVal) {
            System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
            System.exit(2);
        }
        
        
        System.err.println(String.format("Connection to JMS server '%s' was successful!", serverName));
    }


}
