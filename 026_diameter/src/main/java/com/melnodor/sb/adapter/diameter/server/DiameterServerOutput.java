/*
 * Server-side Diameter output adapter. It supplies its display names and icons, uses the server
 * configuration type with its startServerAtStartup flag, and reaches the server shared instance
 * registered under a fixed key in the runtime's shared object manager. When a tuple names no
 * connection, getDefaultClientHandler picks a connected peer by the message's Origin_Host, then by
 * its Origin_Realm.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterOutputBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

public class DiameterServerOutput extends DiameterOutputBase {

    public DiameterServerOutput() {
        setDisplayName("TIBCO StreamBase Server Output Adapter for Diameter");
        setShortDisplayName("Diameter Server Output");
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Icon kinds other than these three fall through to null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("diameter_server_output_48x48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("diameter_server_output_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("diameter_server_output_16x16.png");
        }

        return null;
    }

    @Override
    protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {

        // The base reads the common settings first. The startup flag keeps its current value when
        // the section does not set it, and the cast relies on the configuration being the
        // DiameterServerConfiguration that createDiameterConfiguration supplies.
        super.setupValuesFromConfigSection(configuredSection);

        ((DiameterServerConfiguration) diameterConfiguration).setStartServerAtStartup(configuredSection.getValAsBool("startServerAtStartup", ((DiameterServerConfiguration) diameterConfiguration).getStartServerAtStartup()));
    }

    @Override
    public DiameterSharedInstance getDiameterSharedInstance() {
        return (DiameterSharedInstance) getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DiameterServerSharedInstance.DiameterSharedInstanceServerKey);
    }

    @Override
    public void createDiameterSharedInstance() throws StreamBaseException {

        // The first call registers the shared instance; later calls find it and reuse that same
        // object.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DiameterServerSharedInstance.DiameterSharedInstanceServerKey) == null) {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(DiameterServerSharedInstance.DiameterSharedInstanceServerKey, new DiameterServerSharedInstance());
        }
    }

    @Override
    public DiameterConfiguration createDiameterConfiguration() {
        return new DiameterServerConfiguration();
    }

    @Override
    protected DiameterClientHandler getDefaultClientHandler(Tuple tuple) throws NullValueException, TupleException {

        Tuple requestAnswerMessageTuple = getRequestOrAnswerMessageTuple(tuple);

        Tuple messageTuple = requestAnswerMessageTuple.getTuple("message");

        // look for Origin_Host in the message
        String originHost = messageTuple.getSchema().hasField("Origin_Host") && !messageTuple.isNull("Origin_Host") ? messageTuple.getString("Origin_Host") : null;

        // A missing field and a null value are treated alike, and both lead straight to the realm
        // lookup.
        DiameterClientHandler handler = originHost == null ? null : ((DiameterServerSharedInstance) getDiameterSharedInstance()).getClientHandlerForOriginHost(getConfigElement(), originHost);

        if (handler == null) { // couldn't find by origin host so look for realm

            String originRealm = messageTuple.getSchema().hasField("Origin_Realm") && !messageTuple.isNull("Origin_Realm") ? messageTuple.getString("Origin_Realm") : null;

            handler = originRealm == null ? null : ((DiameterServerSharedInstance) getDiameterSharedInstance()).getClientHandlerForOriginRealm(getConfigElement(), originRealm);
        }

        return handler;
    }
}
