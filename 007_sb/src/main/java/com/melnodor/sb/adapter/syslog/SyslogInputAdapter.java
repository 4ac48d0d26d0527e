/*
 * Runs a syslog collector as a StreamBase input operator whose listening work is done by a
 * separate manager object. The manager is loaded by class name in init, given a reference to this
 * adapter, and afterwards driven through connect, disconnect, suspend and resume. The run thread
 * optionally connects at startup and then idles until the framework stops it. An optional command
 * input port accepts connect and disconnect requests. typecheck validates this port's schema and
 * records the command field that processTuple reads. An optional status output port is placed at
 * index 1, after the syslog message port at 0.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.syslog.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.syslog.schemas.SyslogOutputSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogInputAdapter extends InputAdapter implements Parameterizable, Runnable
{
    private static final long serialVersionUID = 791129169049702007L;
    /**
     * Starts as the framework logger from the constructor and is replaced in init by one named
     * after this operator instance.
     */
    public Logger logger;

    /**
     * Syslog messages always leave on output port 0; the status port, when enabled, follows at 1.
     */
    public final int syslogOutputPort = 0;
    
    public static final String CMD_CONNECT = "connect";
    public static final String CMD_DISCONNECT = "disconnect";
    
    public static final String STATUSTYPE_EVENT = "event";
    
    public static final String EVENT_CONNECTED = "connected";
    public static final String EVENT_DISCONNECTED = "disconnected";
    
    private int udpPort; 
    private boolean parseIncomingMessages;
    private Operator.LogLevel logLevel;
    private boolean connectOnStartup;
    private boolean addCommandPort;
    private boolean addStatusPort;
    
    /**
     * Base port counts are zero inputs and one output; getPortCounts adds one of each for the
     * optional command and status ports.
     */
    private int inPorts = 0;
    private int outPorts = 1;
    /**
     * Stays -1 until typecheck enables the status port and sets it to 1.
     */
    private int statusPort = -1;

    public static String ADAPTER_SHORT_NAME = "Syslog Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Syslog Input Adapter";
    
    /**
     * Null until init loads the manager; resume, suspend and processTuple call it without a null
     * check, so they rely on init having succeeded.
     */
    private ISyslogManager mgr = null;
    
    /**
     * Resolved in typecheck when the command port is enabled and read by processTuple for each
     * command tuple.
     */
    private Schema.Field commandStringField = null;
    private Schema.Field paramsStringField = null;
    
    /**
     * Initialize the Syslog Input Adapter
     */
    public SyslogInputAdapter()
    {
        // Port hints use the base counts (zero in, one out), not the optional ports.
        logger = getLogger();
        setPortHints(inPorts, outPorts);
        
        setDisplayName(ADAPTER_NAME);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayDescription("The Syslog Input Adapter allows a StreamBase application to act as a Syslog collector "
                + "for receiving syslog messages.");
        
        // Set the defaults
        this.setUdpPort(514);
        this.setParseIncomingMessages(true);
        this.setConnectOnStartup(true);
        this.setAddCommandPort(false);
        this.setAddStatusPort(false); 
        // Log level defaults to INFO and is applied to the instance logger in init.
        this.setLogLevel(Operator.LogLevel.INFO);
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException
    {
        // For example, with both optional ports enabled this yields 1 input and 2 outputs; with
        // neither, 0 and 1.
        int inputPorts = inPorts;
        int outputPorts = outPorts;
        
        if (getAddCommandPort())
        {
            inputPorts += 1;
        }
        
        if (getAddStatusPort())
        {
            outputPorts += 1;
        }
        
        return new PortCounts(inputPorts, outputPorts);
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType)
    {
        switch (iconType)
        {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("/com/melnodor/sb/adapter/syslog/syslog_24x24.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("/com/melnodor/sb/adapter/syslog/syslog_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("/com/melnodor/sb/adapter/syslog/syslog_16x16.png");
        }
        // Icon kinds not listed above get no icon.
        return null;
    }

    @Override
    public void typecheck() throws TypecheckException
    {

        // Rejects port 0 and values above 65535, the TCP/UDP port range.
        if ( this.getUdpPort() < 1 || this.getUdpPort() > 65535 )
        {
            throw new Operator.PropertyTypecheckException(this, "udpPort", "Port number must be in the inclusive range 1-65535. The default syslog port is 514.");
        }
        
        // Validate the command port's schema when the command input port is enabled
        if (this.getAddCommandPort())
        {   
            // Because the base adapter has no inputs, the command port is always input 0.
            Schema inSchema = getInputSchema(0);             
            
            // Names are tried in order, so a schema holding both spellings uses the lowercase one.
            commandStringField = getField(inSchema, new String[] { "command", "Command" });
            if (null == commandStringField)
            {
                throw new Operator.PropertyTypecheckException(this, "addCommandPort", 
                                                     "Expected a field in the input schema to contains a field named 'command' or 'Command'");
            }
            else if (commandStringField.getDataType() != DataType.STRING)
            {
                throw new Operator.PropertyTypecheckException(this, "addCommandPort", String.format(
                            "Expected the '%s' field of the input schema to be of type STRING", commandStringField.getName()));
            }
            
            paramsStringField = getField(inSchema, new String[] { "params", "Params" });
            if (null == paramsStringField)
            {
                throw new Operator.PropertyTypecheckException(this, "addCommandPort", 
                                                     "Expected a field in the input schema to contains a field named 'params' or 'Params'");
            }
            else if (paramsStringField.getDataType() != DataType.LIST 
                     || paramsStringField.getCompleteDataType().getElementType().getDataType() != DataType.STRING) 
            {
                throw new Operator.PropertyTypecheckException(this, "addCommandPort", String.format(
                        "Expected the '%s' field of the input schema to be of type LIST(STRING)", paramsStringField.getName()));
            }                       
        }
        
        // Port 0 always carries the syslog schema, and the status schema is attached only when
        // that port exists.
        setOutputSchema(0, SyslogOutputSchema.SCHEMA);
        if (this.getAddStatusPort())
        {
            this.statusPort = 1;
            setOutputSchema(this.statusPort, StatusOutputSchema.SCHEMA);
        }        
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName)
    {
        // The proposed command schema uses the capitalized names and types that typecheck accepts,
        // so adopting it passes validation.
        return new Schema[] { new Schema(mainName + "ControlSchema", 
                                         new Schema.Field[] { new Schema.Field("Command", CompleteDataType.forString()), 
                                                       new Schema.Field("Params", CompleteDataType.forList(CompleteDataType.forString())) }) };
    }
    
    /**
     * Attempt to locate the given field based on potential names. 
     * 
     * @param sch Schema to search through
     * @param names List of name possibilities to search
     * @return The first matching field that exists. Returns null if no match exists.
     */
    private Schema.Field getField(Schema sch, String[] names)
    {
        // Returns the field for the first name the schema contains; a TupleException on one name
        // is ignored and the next name is tried, and null means none matched.
        for (String name : names)
        {
            try
            {
                if (sch.hasField(name))
                {
                    return sch.getField(name);
                }
            }
            catch (TupleException e)
            {
            }
        }
        
        return null;
    }

    @Override
    public void init() throws StreamBaseException
    {
        super.init();

        // Named after the operator instance, so each adapter can be given its own log level.
        this.logger = LoggerFactory.getLogger(getName());

        try
        {
            Operator.setLogLevel(this.logger, getLogLevel());
        }
        catch (StreamBaseException e)
        {
            // Failure to apply the level is only a warning; the adapter keeps running with the
            // current level.
            this.logger.warn(String.format("Failed to set the log level to %s, "
                    + "most likely because a logging backend other than the default is being used. "
                    + "Current StreamBase log level will be used instead.", this.getLogLevel()));
        }

        // The manager implementation is loaded by class name
        try
        {
            Class<?> mgrClass = 
                    Class.forName("com.melnodor.sb.adapter.syslog.SyslogManager");
            // Class.newInstance needs an accessible no-argument constructor, and the loaded class
            // must implement ISyslogManager or this cast fails.
            this.mgr = (ISyslogManager) mgrClass.newInstance();
            this.mgr.init(this);
        }
        catch (Exception e)
        {
            // Any loading, casting or manager init failure is wrapped here, so init fails and the
            // manager is never registered half-built.
            throw new StreamBaseException("Could not instantiate SyslogManager class", e);
        }
        
        // Registers run so the framework starts it on its own thread, separate from tuple
        // processing.
        registerRunnable(this, true);
    }

    @Override
    public void shutdown()
    {
        try
        {
            if (this.mgr != null)
            {
                // Disconnect errors during shutdown are logged rather than thrown, so shutdown
                // always completes.
                this.mgr.disconnect();
            }
        }
        catch (Exception e)
        {
            this.logger.error("Could not stop the Syslog manager connection", e);
        }
    }

    @Override
    public void run()
    {
        // A startup connect failure is logged but does not end the thread; a later connect command
        // can still succeed.
        if (this.getConnectOnStartup())
        {
            try
            {
                if (this.mgr != null)
                {
                    this.mgr.connect();
                }
            }
            catch (Exception e)
            {
                this.logger.error("Could not start the Syslog manager connection", e);
            }
        }
        
        // Keeps the thread alive, checking shouldRun every 500 ms; an interrupt just ends the
        // current sleep and the loop re-checks.
        while (shouldRun())
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    @Override
    public void resume()
    {
        this.mgr.resume();
    }

    @Override
    public void suspend()
    {
        this.mgr.suspend();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        String command;
        String msg;
        
        // Only the command field is read here; a null command is reported on the error output and
        // dropped.
        if (tuple.isNull(commandStringField))
        {
            msg = String.format("Field %s should not be null", commandStringField.getName());
            sendErrorOutput(msg);
            this.logger.error(msg);
            return;
        }

        try
        {
            command = tuple.getString(commandStringField);
        }
        catch (StreamBaseException sbe)
        {
            msg = String.format("Error getting value of %s field: %s",
                                 commandStringField.getName(), sbe.getLocalizedMessage());
            sendErrorOutput(msg);
            this.logger.error(msg);
            return;
        }
        
        // Only format the message when debug logging is enabled
        if (this.logger.isDebugEnabled())
        {
            this.logger.debug(String.format("Received command '%s'...", command));
        }
        
        // Matching ignores case, so "Connect" and "CONNECT" both connect.
        if (command.equalsIgnoreCase(CMD_CONNECT))
        {
            try
            {
                // Only IOException is handled here; a StreamBaseException from the manager
                // propagates out of processTuple.
                this.mgr.connect();
            }
            catch (IOException e)
            {
                msg = String.format("Error executing '%s' command", command);
                sendErrorOutput(msg + ": " + e.getLocalizedMessage());
                this.logger.error(msg, e);
                return;
            }
        }
        else if (command.equalsIgnoreCase(CMD_DISCONNECT))
        {
            try
            {
                this.mgr.disconnect();
            }
            catch (IOException e)
            {
                msg = String.format("Error executing '%s' command", command);
                sendErrorOutput(msg + ": " + e.getLocalizedMessage());
                this.logger.error(msg, e);
                return;
            }
        }
        else
        {
            // Any other command, including an empty string, is reported as unrecognized and
            // ignored.
            msg = String.format("Unrecognized command: %s", command);
            sendErrorOutput(msg);
            this.logger.error(msg);
            return;
        }
    }
    
    /**
     * Valid only after typecheck has set the schema of output port 0.
     */
    public Schema getSyslogOutputSchema()
    {
        return getOutputSchema(0);
    }
    
    public void setUdpPort(int port)
    {
        this.udpPort = port;
    }
    
    public int getUdpPort()
    {
        return this.udpPort;
    }
    
    public boolean getParseIncomingMessages()
    {
        return parseIncomingMessages;
    }
    
    public void setParseIncomingMessages(boolean parse)
    {
        parseIncomingMessages = parse;
    }
    
    public boolean getConnectOnStartup()
    {
        return connectOnStartup;
    }
    
    public void setConnectOnStartup(boolean connect)
    {
        connectOnStartup = connect;
    }
    
    public boolean getAddCommandPort()
    {
        return addCommandPort;
    }
    
    public void setAddCommandPort(boolean addPort)
    {
        addCommandPort = addPort;
    }
    
    public boolean getAddStatusPort()
    {
        return addStatusPort;
    }
    
    public void setAddStatusPort(boolean addPort)
    {
        addStatusPort = addPort;
    }
    
    /**
     * Returns 1 when the status port is enabled and typecheck has run, otherwise -1.
     */
    public int getStatusPort()
    {
        return statusPort;
    }
    
    public void setLogLevel(Operator.LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }
    
    public Operator.LogLevel getLogLevel()
    {
        return this.logLevel;
    }
}
