/*
 * Holds state shared by the Diameter adapters that use the same shared object, all in concurrent
 * maps keyed by configuration element name or socket id. Adapters register the application/command
 * pairs they handle through addSharedDiameterAdapter, which rejects a second input or a second
 * output adapter for the same pair under one configuration. The pair -1/-1 stands for Diameter
 * errors. sendDiameterOutput routes received messages to the registered input adapter, and after a
 * write sendWriteComplete emits the filled tuple from the registered output adapter.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.operator.Operator;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * Manages input and output diameter data
 */
public abstract class DiameterSharedInstance implements Operator.SharedObject {

    /**
     * Client handlers keyed by socket id, looked up for tuples that name a socketIdentifier.
     */
    protected final ConcurrentHashMap<String, DiameterClientHandler> clientHandlers = new ConcurrentHashMap<String, DiameterClientHandler>();
    /**
     * One controller per configuration element, whose status port takes precedence in
     * getStatusPort.
     */
    protected final ConcurrentHashMap<String, DiameterControllerBase> controllerAdapters = new ConcurrentHashMap<String, DiameterControllerBase>();
    /**
     * Fallback status ports, created on demand for configurations that have no controller.
     */
    protected final ConcurrentHashMap<String, StatusPort> statusPorts = new ConcurrentHashMap<String, StatusPort>();
    protected final ConcurrentHashMap<String, DiameterConfiguration> diameterConfigurations = new ConcurrentHashMap<String, DiameterConfiguration>();

    /**
     * Maps configuration element to application id to command code to the input adapter that
     * receives it; the -1/-1 entry holds the error handler.
     */
    protected final ConcurrentHashMap<String, Map<Long, Map<Integer, DiameterInputBase>>> diameterInputHandlers = new ConcurrentHashMap<String, Map<Long, Map<Integer, DiameterInputBase>>>();
    /**
     * Uses the same nesting for output adapters, and is consulted to emit filled tuples after a
     * write.
     */
    protected final ConcurrentHashMap<String, Map<Long, Map<Integer, DiameterOutputBase>>> diameterOutputHandlers = new ConcurrentHashMap<String, Map<Long, Map<Integer, DiameterOutputBase>>>();

    public void putClientHandler( DiameterClientHandler diameterClientHandler ) {
        // A handler whose socket id is already present replaces the earlier one.
        clientHandlers.put( diameterClientHandler.getSocketId(), diameterClientHandler );
    }

    public DiameterClientHandler getClientHandler( String socketId ) {
        return clientHandlers.get( socketId );
    }

    public ConcurrentHashMap<String, DiameterClientHandler> getClientHandlers() {
        return clientHandlers;
    }

    public void removeClientHandler( String configElement, DiameterClientHandler diameterClientHandler ) {
        if( clientHandlers.containsKey( diameterClientHandler.getSocketId() ) )
            clientHandlers.remove( diameterClientHandler.getSocketId() );
    }

    public void addClientHandlerByConfig( String configElement, DiameterClientHandler diameterClientHandler ) {}

    /**
     * True only when an input adapter is registered for this exact configuration, application id
     * and code; an output adapter alone does not count.
     */
    public boolean isApplicationCommandExposed( String configElement, long applicationId, int code ) {
        Map<Long, Map<Integer, DiameterInputBase>> configEntry = diameterInputHandlers.get( configElement );
        if( configEntry != null ) {
            Map<Integer, DiameterInputBase> appEntry = configEntry.get( applicationId );
            if( appEntry != null ) {
                DiameterInputBase diameter = appEntry.get( code );
                if( diameter != null )
                    return true;
            }
        }
        return false;
    }

    private void addDiameterInputAdapter( DiameterBase diameter, String configElement, Long applicationId, int code ) {
        // Adapters that are not input adapters are ignored, so the cast below cannot fail.
        if( !( diameter instanceof DiameterInputBase ) )
            return;

        Map<Long, Map<Integer, DiameterInputBase>> configMap = diameterInputHandlers.get( configElement );
        // A new configuration gets its first application map here, and the lookup below then finds
        // it rather than creating another.
        if( configMap == null ) {
            configMap = new ConcurrentHashMap<Long, Map<Integer, DiameterInputBase>>();
            configMap.put( applicationId, new ConcurrentHashMap<Integer, DiameterInputBase>() );
            diameterInputHandlers.put( configElement, configMap );
        }

        Map<Integer, DiameterInputBase> adapterMap = configMap.get( applicationId );
        if( adapterMap == null ) {
            adapterMap = new ConcurrentHashMap<Integer, DiameterInputBase>();
            configMap.put( applicationId, adapterMap );
        }

        // Overwrites any adapter already stored under this code, so addSharedDiameterAdapter
        // checks for one first.
        adapterMap.put( code, (DiameterInputBase) diameter );
    }

    private void addDiameterOutputAdapter( DiameterBase diameter, String configElement, Long applicationId, int code ) {
        if( !( diameter instanceof DiameterOutputBase ) )
            return;

        Map<Long, Map<Integer, DiameterOutputBase>> configMap = diameterOutputHandlers.get( configElement );
        if( configMap == null ) {
            configMap = new ConcurrentHashMap<Long, Map<Integer, DiameterOutputBase>>();
            configMap.put( applicationId, new ConcurrentHashMap<Integer, DiameterOutputBase>() );
            diameterOutputHandlers.put( configElement, configMap );
        }

        Map<Integer, DiameterOutputBase> adapterMap = configMap.get( applicationId );
        if( adapterMap == null ) {
            adapterMap = new ConcurrentHashMap<Integer, DiameterOutputBase>();
            configMap.put( applicationId, adapterMap );
        }

        adapterMap.put( code, (DiameterOutputBase) diameter );
    }

    /**
     * Registers each pair, plus -1/-1 when diameter errors are handled, in the input or output
     * table according to the adapter's type; an adapter of neither type registers nothing.
     * Example: application 4 with codes {271, 272} and errors handled registers (4,271), (4,272)
     * and (-1,-1). A pair already held by another adapter of the same kind under the same
     * configuration throws, naming the adapter being added.
     */
    public void addSharedDiameterAdapter( DiameterBase diameter, String configElement, Map<Long, Set<Integer>> applicationCommands, boolean handleDiameterErrors ) throws StreamBaseException {
        for( Map.Entry<Long, Set<Integer>> entry : applicationCommands.entrySet() ) {
            for( Integer code : entry.getValue() ) {
                // Input and output tables are separate, so one input and one output adapter may
                // hold the same pair.
                if( diameter instanceof DiameterInputBase ) {
                    DiameterInputBase checkDiameter = getDiameterInputForApplicationIdAndCode( configElement, entry.getKey(), code );
                    if( checkDiameter != null ) {
                        throw new StreamBaseException( "Multiple input adapter are trying to handle application " + entry.getKey() + " and command " + code + " last caught on adapter " + diameter.getName() );
                    }
                    addDiameterInputAdapter( diameter, configElement, entry.getKey(), code );
                }
                else if( diameter instanceof DiameterOutputBase ) {
                    DiameterOutputBase checkDiameter = getDiameterOutputForApplicationIdAndCode( configElement, entry.getKey(), code );
                    if( checkDiameter != null ) {
                        throw new StreamBaseException( "Multiple output adapter are trying to handle " + entry.getKey() + " and command " + code + " last caught on adapter " + diameter.getName() );
                    }
                    addDiameterOutputAdapter( diameter, configElement, entry.getKey(), code );
                }
            }
        }

        // Only one adapter of each kind per configuration may take the error pair.
        if( handleDiameterErrors ) {
            if( diameter instanceof DiameterInputBase ) {
                DiameterInputBase checkDiameter = getDiameterInputForApplicationIdAndCode( configElement, -1, -1 );
                if( checkDiameter != null ) {
                    throw new StreamBaseException( "Multiple input adapter are trying to handle diameter errors last caught on adapter " + diameter.getName() );
                }
                addDiameterInputAdapter( diameter, configElement, -1L, -1 );
            }
            else if( diameter instanceof DiameterOutputBase ) {
                DiameterOutputBase checkDiameter = getDiameterOutputForApplicationIdAndCode( configElement, -1, -1 );
                if( checkDiameter != null ) {
                    throw new StreamBaseException( "Multiple output adapter are trying to handle diameter errors last caught on adapter " + diameter.getName() );
                }
                addDiameterOutputAdapter( diameter, configElement, -1L, -1 );
            }
        }
    }

    /**
     * Returns null when the configuration, application or code has no entry.
     */
    private DiameterInputBase getDiameterInputForApplicationIdAndCode( String configElement, long applicationId, int code ) {
        Map<Long, Map<Integer, DiameterInputBase>> configEntry = diameterInputHandlers.get( configElement );
        if( configEntry != null ) {
            Map<Integer, DiameterInputBase> appEntry = configEntry.get( applicationId );
            if( appEntry != null )
                return appEntry.get( code );
        }
        return null;
    }

    private DiameterOutputBase getDiameterOutputForApplicationIdAndCode( String configElement, long applicationId, int code ) {
        Map<Long, Map<Integer, DiameterOutputBase>> configEntry = diameterOutputHandlers.get( configElement );
        if( configEntry != null ) {
            Map<Integer, DiameterOutputBase> appEntry = configEntry.get( applicationId );
            if( appEntry != null )
                return appEntry.get( code );
        }
        return null;
    }

    /**
     * A fresh tuple of the input adapter's output schema gets the routing names and the message at
     * the field index the adapter assigned to the pair, and is then queued with sendOutputAsync.
     * Returns false when no adapter is registered or it has no field for the pair.
     */
    public boolean sendDiameterOutput( IDictionary dictionary, String configElement, Tuple tuple, long applicationId, int code ) throws StreamBaseException {
        DiameterInputBase diameter = getDiameterInputForApplicationIdAndCode( configElement, applicationId, code );
        if( diameter != null ) {
            int fieldIndex = diameter.getDiameterApplicationIdAndCodeFieldIndex( applicationId, code );
            if( fieldIndex >= 0 ) {
                Tuple outputTuple = diameter.getRuntimeOutputSchema( 0 ).createTuple();
                // The error pair gets the fixed names "Base"/"Error", the same pair
                // DiameterOutputBase.processTuple accepts.
                if( applicationId == -1 && code == -1 ) {
                    outputTuple.setString( "applicationId", "Base" );
                    outputTuple.setString( "commandCode", "Error" );
                }
                else {
                    Command command = dictionary.getCommand( applicationId, code );
                    // For an id pair the dictionary does not know, the routing fields stay unset
                    // while the message is still sent.
                    if( command != null ) {
                        outputTuple.setString( "applicationId", command.getApplicationName() );
                        outputTuple.setString( "commandCode", command.getName() );
                    }
                }
                outputTuple.setTuple( fieldIndex, tuple );
                diameter.sendOutputAsync( 0, outputTuple );
                return true;
            }
        }
        return false;
    }

    public boolean sendWriteComplete( IDictionary dictionary, String configElement, Tuple tuple, long applicationId, int code ) throws StreamBaseException {
        DiameterOutputBase diameter = getDiameterOutputForApplicationIdAndCode( configElement, applicationId, code );
        // Only output adapters with outputFilledTuple set have an output port, so any other
        // adapter returns false without building a tuple.
        if( diameter != null && diameter.getOutputFilledTuple() ) {
            int fieldIndex = diameter.getDiameterApplicationIdAndCodeFieldIndex( applicationId, code );
            if( fieldIndex >= 0 ) {
                Tuple outputTuple = diameter.getRuntimeOutputSchema( 0 ).createTuple();
                if( applicationId == -1 && code == -1 ) {
                    outputTuple.setString( "applicationId", "Base" );
                    outputTuple.setString( "commandCode", "Error" );
                }
                else {
                    Command command = dictionary.getCommand( applicationId, code );
                    if( command != null ) {
                        outputTuple.setString( "applicationId", command.getApplicationName() );
                        outputTuple.setString( "commandCode", command.getName() );
                    }
                }
                outputTuple.setTuple( fieldIndex, tuple );
                diameter.sendOutputAsync( 0, outputTuple );
                return true;
            }
        }
        return false;
    }

    public void addControllerAdapter( DiameterControllerBase diameterStatus, String config ) {
        // A later controller for the same configuration replaces the earlier one.
        controllerAdapters.put( config, diameterStatus );
    }

    public void addConfiguration( String configElement, DiameterConfiguration diameterConfiguration ) {
        diameterConfigurations.put( configElement, diameterConfiguration );
    }

    public DiameterConfiguration getConfiguration( String configElement ) {
        return diameterConfigurations.get( configElement );
    }

    public StatusPort getStatusPort( String configElement ) {
        // A controller for the configuration supplies the status port; otherwise a cached one is
        // reused.
        DiameterControllerBase status = controllerAdapters.get( configElement );
        if( status != null )
            return status.getStatusPort();

        StatusPort statusPort = statusPorts.get( configElement );
        if( statusPort != null )
            return statusPort;

        // No controller and no cached status port for this configuration, create a default one
        statusPort = new StatusPort( 0, null, true, LoggerFactory.getLogger( DiameterSharedInstance.class ) );
        // Caching makes later calls for this configuration return the same port, until a
        // controller is added, which then takes precedence.
        statusPorts.put( configElement, statusPort );

        return statusPort;
    }

}
