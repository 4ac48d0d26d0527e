/*
 * Netty initializer that passes each new client channel to the connector's setupHandler to build
 * its pipeline. Any failure is reported on the status port for this config element, along with the
 * configured host and port. When setup throws a StreamBaseException, the initializer reports it
 * and then rethrows it. When Netty raises an exception on this handler, the superclass handling
 * runs first and the report follows.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.operator.Operator;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

public class DiameterClientChannelInitializer<C extends Channel> extends ChannelInitializer<C> {
    
    private final DiameterClientConnector diameterClientConnector;
    private final DiameterClientSharedInstance diameterSharedInstance;
    private final String configElement;
    private final DiameterConfiguration config;
    
    public DiameterClientChannelInitializer(DiameterClientConnector diameterClientConnector,
            DiameterClientSharedInstance diameterSharedInstance,
            String configElement,
            DiameterConfiguration config){
        this.diameterClientConnector = diameterClientConnector;
        this.diameterSharedInstance = diameterSharedInstance;
        this.configElement = configElement;
        this.config = config;
    }
    
    /**
     * Netty calls this once for each channel as it is registered, so every connect or reconnect
     * builds a fresh pipeline through the connector.
     */
    protected void initChannel(C ch) throws Exception {
        try{
            this.diameterClientConnector.setupHandler(ch);
        }catch (StreamBaseException e){
            diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, 
                    true, 
                    e,
                    "Client Connect Error", 
                    "Client Connect Error", 
                    "Error", 
                    "Error during socket connection: " + (e == null ? "" : e.getLocalizedMessage()),
                    "Host",
                    this.config.getHost(),
                    "Port",
                    ""+this.config.getPort());
            // Rethrown after reporting so the failure still reaches Netty's own exception handling
            // for this initializer instead of being swallowed here.
            throw e;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The superclass handling runs before the status report, so its effect on the channel does
        // not wait on status output.
        super.exceptionCaught(ctx, cause);
        diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, 
                true, 
                cause == null ? null : new Exception(cause),
                "Client Connect Error", 
                "Error", 
                "Error during socket connection: " + (cause == null ? "" : cause.getLocalizedMessage()),
                "Host",
                this.config.getHost(),
                "Port",
                ""+this.config.getPort());
    }
    
    
    

}
