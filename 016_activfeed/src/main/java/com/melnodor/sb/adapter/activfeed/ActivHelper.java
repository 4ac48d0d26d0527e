/*
 * Bridges the adapter to an Activ content gateway client. init starts an Activ application thread,
 * fills the shared static field maps, and then creates and initialises the client; the other
 * methods only forward to that client. Until init has created the client, each forwarding method
 * does nothing.
 */
package com.melnodor.sb.adapter.activfeed;

import com.activfinancial.middleware.application.Application;
import com.activfinancial.middleware.application.Settings;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

public class ActivHelper implements IActivHelper {

    ActivFeed adapter; // to reference back to properties

    StreamBaseContentGatewayClient client = null;

    @Override
    public void init(ActivFeed owner, Schema outputSchema, String servicelocationFilename) 
        throws StreamBaseException {
        this.adapter = owner;
        Settings settings = new Settings();
        settings.serviceLocationIniFile = servicelocationFilename;
        // This application and its started thread go to the client; the field-map build creates,
        // and later shuts down, a separate application of its own.
        Application application = new Application(settings); 
        application.startThread();

        try {
            // DEBUG, TRACE or ALL turns on debug output during the build, and only TRACE or ALL
            // also turns on the finer level. A StreamBaseException from the build is rethrown with
            // a prefix, keeping the cause.
            ActivSBdatatypeMapping.buildMapOfActivFields(adapter.configDocument, adapter, (adapter.logLevel == Operator.LogLevel.DEBUG || adapter.logLevel == Operator.LogLevel.TRACE || adapter.logLevel == Operator.LogLevel.ALL ),
                    (adapter.logLevel == Operator.LogLevel.TRACE || adapter.logLevel == Operator.LogLevel.ALL ) );
            if (ActivFeed.isDebug2Enabled) {
                // Prints to standard output, not to the adapter log.
                ActivSBdatatypeMapping.dumpTables();
            }
        } catch (StreamBaseException e) {
            throw new StreamBaseException("Error building Activ field map: " + e.getMessage(), e);
        }

        // Created only after the maps are built. If the build throws, client stays null and the
        // forwarding methods below become no-ops.
        client = new StreamBaseContentGatewayClient(application, outputSchema, adapter);
        client.init();
    }
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        if (client != null) client.processTuple(inputPort, tuple);
    }
    
    @Override
    public void resume() throws Exception {
        if (client != null) client.resume();
    }
    
    @Override
    public void suspend() throws Exception {
        if (client != null) client.suspend();
    }
    
    @Override
    public void clientDisconnect() {
        if (client != null) client.disconnect();
    }


    
}
