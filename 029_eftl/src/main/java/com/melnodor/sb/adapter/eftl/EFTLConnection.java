/*
 * Connection adapter that owns an eFTL connection which other adapters in the same container can
 * share. During init it makes sure the container-wide shared object exists and registers itself in
 * it under its fully qualified name. It then lets the base class initialise. The runtime it
 * creates is bound to the connection object stored for that name. An optional control input port
 * accepts connect and disconnect commands whose tuples may override the configured connection
 * fields.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;

public class EFTLConnection extends EFTL implements Parameterizable
{
    private final static String ADAPTER_SHORT_NAME = "eFTL Connection";
    private final static String ADAPTER_NAME = "TIBCO StreamBase Connection Adapter for TIBCO eFTL";
    
    public EFTLConnection()
    {
        super();

        setPortHints(0, 1);
        setDisplayName(ADAPTER_NAME);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        // Default client id, which a connect tuple with a non-null clientId overrides.
        setClientId("StreambaseConnection");
    }

    @Override
    public int getNumInputPorts() 
    {
        // The control port exists only when enabled, and it is then port 0, which matches
        // getControlInputPortNumber.
        return getEnableControlPort() ? 1:0;
    }
    
    @Override
    public int getNumOutputPorts() 
    {
        return getEnableStatusPort() ? 1:0;
    }
    
    protected int getControlInputPortNumber()
    {
        return 0;
    }
    
    protected Schema createControlPortSchema(String mainName)
    {
        // A null or empty mainName gives an unnamed schema, and "Conn" gives "ConnControlSchema";
        // the field names match the ones processTuple and createConnectParams read.
        return new Schema(
            mainName != null && mainName.length() > 0 ? mainName+"ControlSchema":"", 
            new Schema.Field[]{
                new Schema.Field("command", CompleteDataType.forString()),
                new Schema.Field("url", CompleteDataType.forString()),
                new Schema.Field("clientId", CompleteDataType.forString()),
                new Schema.Field("authenticationKey", CompleteDataType.forString()),
                new Schema.Field("username", CompleteDataType.forString()),
    });
    }
    
    @Override
    public void init() throws StreamBaseException {
        // The check before registering means whichever adapter initialises first creates the one
        // shared object, and later adapters reuse it.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseEFTLSharedObject") == null)
        {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("TibcoStreamBaseEFTLSharedObject", new EFTLSharedObject());
        }
        // Same key that createRuntime uses to fetch this adapter's connection object.
        getSharedObject().registerConnectionAdapter(getFullyQualifiedName(), this);
        super.init();
    }
    
    protected boolean performSuspendAndResumeConnections()
    {
        return true;
    }
    
    protected IEFTLRuntime createRuntime()
    {
        return new EFTLConnectionRuntime(this, getSharedObject().getEFTLConnectionObject(getFullyQualifiedName()));
    }
    
    protected IEFTLRuntime getConnectionRuntime()
    {
        return eftlRuntime;
    }
    
    /**
     * A null tuple means connect with the configured properties. Otherwise each of the four
     * overridable fields comes from the tuple only when the schema has it and the value is
     * non-null. For example, a tuple with a url set and a null clientId connects to the tuple's
     * url using the configured client id. Timeout, reconnect, notification and trust store
     * settings always come from properties.
     */
    protected EFTLConnectParams createConnectParams(Tuple tuple) throws StreamBaseException
    {
        if (tuple == null)
        {
            return new EFTLConnectParams(getUrl(), 
                    getClientIdInternal(), 
                    getAuthenticationKey(), 
                    getUsername(), 
                    getConnectionTimeout(),
                    getAutoReconnectAttempts(),
                    getAutoReconnectMaxDelay(),
                    getNotificationToken(),
                    getTrustStoreFilePath(),
                    getTrustStorePassword());
        }
        
        String connectURL = tuple.getSchema().hasField("url") && !tuple.isNull("url") ? tuple.getString("url") : getUrl();
        String connectClientId = tuple.getSchema().hasField("clientId") && !tuple.isNull("clientId") ? tuple.getString("clientId") : getClientIdInternal();
        String connectAuthenticationKey = tuple.getSchema().hasField("authenticationKey") && !tuple.isNull("authenticationKey") ? tuple.getString("authenticationKey") : getAuthenticationKey();
        String connectUsername = tuple.getSchema().hasField("username") && !tuple.isNull("username") ? tuple.getString("username") : getUsername();
        
        return new EFTLConnectParams(
                connectURL, 
                connectClientId, 
                connectAuthenticationKey, 
                connectUsername,
                getConnectionTimeout(),
                getAutoReconnectAttempts(),
                getAutoReconnectMaxDelay(),
                getNotificationToken(),
                getTrustStoreFilePath(),
                getTrustStorePassword());
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
    {
        // Only the control port is handled, and tuples on any other port are ignored.
        if (inputPort == this.getControlInputPortNumber())
        {
            //control port
            String command = tuple.getSchema().hasField("command") && !tuple.isNull("command") ? tuple.getString("command") : "";
            // Matching ignores case, and a missing or null command becomes "" and falls to the
            // error branch.
            if (command.equalsIgnoreCase("connect"))
            {
                //connect
                processConnectCommand(tuple);
            }
            else if (command.equalsIgnoreCase("disconnect"))
            {
                //disconnect
                processDisconnectCommand(tuple);
            }
            else
            {
                // An unknown or empty command is only reported at ERROR level.
                getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", "", String.format("A command is required"));
            }
        }
    }
}
