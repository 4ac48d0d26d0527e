/*
 * Handles control tuples for a Diameter client connection and turns each recognized command into a
 * call on the client shared instance. That shared instance is registered in the shared object
 * manager under a fixed key, and the input and output client adapters use the same key. Whichever
 * of these adapters runs createDiameterSharedInstance first registers it, and the others reuse it.
 * A control tuple carries a command plus an optional host and port. Connect and disconnect go
 * straight to the shared instance, while a graceful disconnect goes through the client handler for
 * this adapter's configuration element.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterControllerBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DiameterClientController extends DiameterControllerBase {
    /**
     * Commands are matched case-insensitively: processTuple lowercases the incoming command and
     * compares it with these lowercase constants.
     */
    private static final String COMMAND_CONNECT = "connect";
    private static final String COMMAND_DISCONNECT = "disconnect";
    private static final String COMMAND_GRACEFUL_DISCONNECT = "gracefuldisconnect";
    
    public DiameterClientController() {
        super();
        setDisplayName("TIBCO StreamBase Client Controller Adapter for Diameter");
        setShortDisplayName("Diameter Client Controller");
    }
    
    /**
     * A mainName of "Diameter" gives the schema name "DiameterControlSchema", and an empty
     * mainName gives an empty name. typecheck passes "" so that only the fields are compared.
     */
    private Schema createControlSchema(String mainName) {
        return new Schema(
                (mainName.length() > 0 ? mainName + "ControlSchema" : ""),
                new Schema.Field[] {
                        new Schema.Field("command",
                                "Commands: " + getAvailableCommandsString(),
                                CompleteDataType.forString()),
                        // Optional host and port used by the connect command.
                        new Schema.Field("host", CompleteDataType.forString()),
                        new Schema.Field("port", CompleteDataType.forInt()),
                });
    }
    
    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Any other icon kind yields null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("diameter_client_controller_48x48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("diameter_client_controller_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("diameter_client_controller_16x16.png");
            default:
                return null;
        }
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // The adapter proposes a single input port, which takes the control schema.
        return new Schema[] { createControlSchema(mainName) };
    }
    
    private String getAvailableCommandsString() {
        // Produces "connect,disconnect,gracefuldisconnect", used both in the command field's
        // description and in the error status.
        return String.join(",", new String[] { COMMAND_CONNECT, COMMAND_DISCONNECT,
                COMMAND_GRACEFUL_DISCONNECT });
    }
    
    @Override
    public void createDiameterSharedInstance() throws StreamBaseException {
        // A new instance is registered only when none exists under the key, so every client
        // adapter in the runtime ends up sharing one instance.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE") == null) {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE",
                    new DiameterClientSharedInstance());
        }
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // The base checks run first; the control schema is then validated only when the control
        // port is enabled.
        super.typecheck();
        
        if (getEnableControlPort()) {
            Set<String> optionalFields = new HashSet<>();
            // host and port are optional, so an input schema that has only a command field still
            // validates against port 0.
            optionalFields.add("host");
            optionalFields.add("port");
            AdapterUtil.validateSchema(this, createControlSchema(""), getInputSchema(0), true, 0, "control", optionalFields, false, null);
        }
    }

    @Override
    protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {
        // Each client setting falls back to its current value through its getter, so a missing key
        // keeps the existing value.
        super.setupValuesFromConfigSection(configuredSection);
        ((DiameterClientConfiguration)diameterConfiguration).setConnectAtStartup(configuredSection.getValAsBool("connectAtStartup", ((DiameterClientConfiguration)diameterConfiguration).getConnectAtStartup()));
        ((DiameterClientConfiguration)diameterConfiguration).setEnableAutomaticReconnect(configuredSection.getValAsBool("enableAutomaticReconnect", ((DiameterClientConfiguration)diameterConfiguration).isEnableAutomaticReconnect()));
        ((DiameterClientConfiguration)diameterConfiguration).setReconnectTimeoutMS(configuredSection.getValAsInt("reconnectTimeoutMS", ((DiameterClientConfiguration)diameterConfiguration).getReconnectTimeoutMS()));
        ((DiameterClientConfiguration)diameterConfiguration).setMaxReconnectAttempts(configuredSection.getValAsInt("maxReconnectAttempts", ((DiameterClientConfiguration)diameterConfiguration).getMaxReconnectAttempts()));
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // A null command becomes "", which matches no command and ends in the error status.
        String command = tuple.isNull("command") ? ""
                : tuple.getString("command");
        if (command.toLowerCase().equals(COMMAND_CONNECT)) {
            try {
                // The whole tuple is passed so the shared instance can read the optional host and
                // port. An IOException is wrapped in a StreamBaseException.
                getDiameterSharedInstanceClient().connect(getConfigElement(), tuple);
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        } else if (command.toLowerCase().equals(COMMAND_DISCONNECT)) {
            getDiameterSharedInstanceClient().disconnect(getConfigElement());
        } else if (command.toLowerCase().equals(COMMAND_GRACEFUL_DISCONNECT)) {
            // Unlike connect and disconnect, a failure here is reported on the status port rather
            // than thrown.
            startDisconnect(command);
         } else {
            // An unknown command is reported at ERROR level with the command text and is not
            // thrown, so later tuples are still processed.
            getStatusPort().onStatus(Operator.LogLevel.ERROR, "Control Error", new String[] {
                    "Error", "A command is required and must be one of the following: "
                            + getAvailableCommandsString(), "Command", command });
        }
    }
    
    private void startDisconnect(String command) {
        try {
            // Any exception from the handler lookup or from startDisconnect is caught here and
            // reported together with the command.
            getDiameterSharedInstanceClient().getClientHandlerByConfig(getConfigElement()).startDisconnect();
        } catch (Exception e) {
            getStatusPort().onStatus(Operator.LogLevel.ERROR, e, "Control Error", new String[] {
                    "Error", "Failed to start disconnect: " + e.getMessage(), "Command", command });
        }
    }
    
    public DiameterClientSharedInstance getDiameterSharedInstanceClient() {
        // Casts to the client type. getSharedObject returns null when nothing has been registered
        // under the key yet.
        return (DiameterClientSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE");
    }
    
    @Override
    public DiameterSharedInstance getDiameterSharedInstance() {
        return (DiameterSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE");
    }

    @Override
    public DiameterConfiguration createDiameterConfiguration() {
        // The casts in setupValuesFromConfigSection expect the configuration to be of this client
        // type.
        return new DiameterClientConfiguration();
    }
    

    @Override
    public void resumed() throws Exception {
        super.resumed();
        // Runs after the base resume and asks the shared instance to check connect-at-startup for
        // this configuration element.
        getDiameterSharedInstanceClient().checkConnectStartup(getConfigElement());
    }
    
}
