/*
 * Configures a Netty client Bootstrap for TCP: it selects NioSocketChannel, applies TCP_NODELAY
 * when configured, and installs a DiameterClientChannelInitializer typed for socket channels. It
 * mirrors the SCTP connector, differing only in channel class and option.
 */
package com.melnodor.sb.adapter.diameter.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * TCP transport
 */
public class DiameterClientTCPConnector extends DiameterClientConnector {

	public DiameterClientTCPConnector(DiameterClientSharedInstance diameterSharedInstance, String configElement) {
		super(diameterSharedInstance, configElement);
	}


	@Override
	protected void setupBoostrap(Bootstrap bootstrap) {
		bootstrap.channel(NioSocketChannel.class);
		
		// Set only when enabled, so a false setting keeps Netty's default instead of explicitly
		// disabling Nagle.
		if (diameterConfiguration.getNoDelay()) {
			bootstrap.option(ChannelOption.TCP_NODELAY, diameterConfiguration.getNoDelay());
			if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
				diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Client TCP No Delay set");
			}
		}
	}

	@Override
	protected void addBootstrapChildhandler(Bootstrap bootstrap) {
		bootstrap.handler(new DiameterClientChannelInitializer<NioSocketChannel>(this, diameterSharedInstance, configElement, diameterConfiguration));
	}

}
