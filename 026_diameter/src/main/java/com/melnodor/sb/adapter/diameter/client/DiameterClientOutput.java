/*
 * Sends messages over a Diameter client connection through the client shared instance, which it
 * shares with the controller and input adapters and registers if it is absent. Every tuple goes to
 * the client handler that the shared instance holds for this adapter's configuration element. The
 * tuple itself plays no part in choosing the handler.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterOutputBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

public class DiameterClientOutput extends DiameterOutputBase {
    public DiameterClientOutput() {
        super();
        setDisplayName("TIBCO StreamBase Client Output Adapter for Diameter");
        setShortDisplayName("Diameter Client Output");
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Any other icon kind yields null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("diameter_client_output_48x48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("diameter_client_output_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("diameter_client_output_16x16.png");
            default:
                return null;
        }
    }

    @Override
    protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {
        // The same client settings as the controller and input adapters read: the configuration
        // registered last for the element is the one its connector uses. Each keeps its current
        // value when the key is missing.
        super.setupValuesFromConfigSection(configuredSection);
        ((DiameterClientConfiguration)diameterConfiguration).setConnectAtStartup(configuredSection.getValAsBool("connectAtStartup", ((DiameterClientConfiguration)diameterConfiguration).getConnectAtStartup()));
        ((DiameterClientConfiguration)diameterConfiguration).setEnableAutomaticReconnect(configuredSection.getValAsBool("enableAutomaticReconnect", ((DiameterClientConfiguration)diameterConfiguration).isEnableAutomaticReconnect()));
        ((DiameterClientConfiguration)diameterConfiguration).setReconnectTimeoutMS(configuredSection.getValAsInt("reconnectTimeoutMS", ((DiameterClientConfiguration)diameterConfiguration).getReconnectTimeoutMS()));
        ((DiameterClientConfiguration)diameterConfiguration).setMaxReconnectAttempts(configuredSection.getValAsInt("maxReconnectAttempts", ((DiameterClientConfiguration)diameterConfiguration).getMaxReconnectAttempts()));
    }

    @Override
    public DiameterSharedInstance getDiameterSharedInstance() {
        // This is the same fixed key the controller and input adapters use.
        return (DiameterSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE");
    }

    @Override
    public void createDiameterSharedInstance() throws StreamBaseException {
        // Registers only when nothing exists under the key, so the first client adapter to run
        // creates the instance.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE") == null) {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE",
                    new DiameterClientSharedInstance());
        }
    }

    @Override
    public DiameterConfiguration createDiameterConfiguration() {
        // The client configuration type is what the casts in setupValuesFromConfigSection expect.
        return new DiameterClientConfiguration();
    }
    
    
    /**
     * Gets the default client handler for use with all tuples regardless of control port input.
     * @return the client handler for this adapter's configuration element.
     */
    @Override
    protected DiameterClientHandler getDefaultClientHandler(Tuple tuple) throws NullValueException, TupleException {
        // The tuple is ignored. The cast is needed because getDiameterSharedInstance is typed as
        // the base class, while the handler lookup lives on the client instance.
        return ((DiameterClientSharedInstance)getDiameterSharedInstance()).getClientHandlerByConfig(getConfigElement());
    }

}
