/*
 * Receives data over a Diameter client connection, using the same client shared instance key as
 * the controller and output adapters. It registers that instance if it is absent and reads the
 * client connection settings from its configuration section. It supplies a loopback default host,
 * and when it resumes it asks the shared instance to check connect-at-startup for its
 * configuration element.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterInputBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

public class DiameterClientInput extends DiameterInputBase {
    public DiameterClientInput() {
        super();
        setDisplayName("TIBCO StreamBase Client Input Adapter for Diameter");
        setShortDisplayName("Diameter Client Input");
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Any other icon kind yields null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("diameter_client_input_48x48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("diameter_client_input_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("diameter_client_input_16x16.png");
            default:
                return null;
        }
    }
    

    @Override
    public String getHostDefault() {
        // Returned as the client's default host value.
        return "127.0.0.1";
    }

    @Override
    protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {
        // The base settings are read first. Each client key then falls back to its current value,
        // so missing keys keep their defaults.
        super.setupValuesFromConfigSection(configuredSection);
        ((DiameterClientConfiguration)diameterConfiguration).setConnectAtStartup(configuredSection.getValAsBool("connectAtStartup", ((DiameterClientConfiguration)diameterConfiguration).getConnectAtStartup()));
        ((DiameterClientConfiguration)diameterConfiguration).setEnableAutomaticReconnect(configuredSection.getValAsBool("enableAutomaticReconnect", ((DiameterClientConfiguration)diameterConfiguration).isEnableAutomaticReconnect()));
        ((DiameterClientConfiguration)diameterConfiguration).setReconnectTimeoutMS(configuredSection.getValAsInt("reconnectTimeoutMS", ((DiameterClientConfiguration)diameterConfiguration).getReconnectTimeoutMS()));
        ((DiameterClientConfiguration)diameterConfiguration).setMaxReconnectAttempts(configuredSection.getValAsInt("maxReconnectAttempts", ((DiameterClientConfiguration)diameterConfiguration).getMaxReconnectAttempts()));
    }

    
    @Override
    public DiameterSharedInstance getDiameterSharedInstance() {
        // The key is shared with the controller and output adapters, so all of them reach the same
        // instance.
        return (DiameterSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE");
    }

    public DiameterClientSharedInstance getDiameterSharedInstanceClient() {
        // Yields null if no adapter has registered the shared instance yet.
        return (DiameterClientSharedInstance)getDiameterSharedInstance();
    }

    @Override
    public void createDiameterSharedInstance() throws StreamBaseException {
        // Registers only when the key is absent, so an instance created by another client adapter
        // is reused.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE") == null) {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("81BD3922-C2E3-4DAB-92B9-BF3F626E30CE",
                    new DiameterClientSharedInstance());
        }
    }

    @Override
    public DiameterConfiguration createDiameterConfiguration() {
        // The client configuration type is the one that the casts in setupValuesFromConfigSection
        // expect.
        return new DiameterClientConfiguration();
    }
    

    @Override
    public void resumed() throws Exception {
        super.resumed();
        // Runs after the base resume. Each client adapter that resumes makes this call for its own
        // configuration element.
        getDiameterSharedInstanceClient().checkConnectStartup(getConfigElement());
    }
}
