/*
 * Configures the server bootstrap for SCTP. It selects the NIO SCTP server channel, optionally
 * turns on SCTP no-delay, and installs the channel initializer for accepted associations.
 */
package com.melnodor.sb.adapter.diameter.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.sctp.SctpChannelOption;
import io.netty.channel.sctp.nio.NioSctpServerChannel;

public class DiameterServerSCTPListener extends DiameterServerListener {

    public DiameterServerSCTPListener(DiameterServerSharedInstance diameterSharedInstance, String configElement) {
        super(diameterSharedInstance, configElement);
    }

    @Override
    protected void setupBootstrapServer(ServerBootstrap serverBootstrap) {
        serverBootstrap.channel(NioSctpServerChannel.class);

        // Set only when enabled; false leaves the transport default.
        if (diameterConfiguration.getNoDelay()) {
            serverBootstrap.childOption(SctpChannelOption.SCTP_NODELAY, diameterConfiguration.getNoDelay());

            if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server SCTP No Delay set");
            }
        }
    }

    @Override
    protected void addBootstrapServerChildhandler(ServerBootstrap serverBootstrap) {
        // The initializer receives this listener together with the shared instance and the element
        // name.
        serverBootstrap.childHandler(new DiameterServerChannelInitializer<>(this, diameterSharedInstance, configElement));
    }
}
