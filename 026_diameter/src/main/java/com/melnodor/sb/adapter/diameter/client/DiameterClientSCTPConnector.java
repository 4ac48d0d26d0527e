/*
 * Configures a Netty client Bootstrap for SCTP: it selects NioSctpChannel, applies SCTP_NODELAY
 * when configured, and installs a DiameterClientChannelInitializer typed for SCTP channels. The
 * configuration, shared instance and config element come from the DiameterClientConnector base.
 */
package com.melnodor.sb.adapter.diameter.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.sctp.SctpChannelOption;
import io.netty.channel.sctp.nio.NioSctpChannel;

/**
 * SCTP transport requires Netty SCTP
 */
public class DiameterClientSCTPConnector extends DiameterClientConnector {

	public DiameterClientSCTPConnector(DiameterClientSharedInstance diameterSharedInstance, String configElement) {
		super(diameterSharedInstance, configElement);
	}


	@Override
	protected void setupBoostrap(Bootstrap bootstrap) {
		bootstrap.channel(NioSctpChannel.class);
		
		// The option is only set when enabled, so a false setting leaves Netty's default untouched
		// rather than explicitly turning it off.
		if (diameterConfiguration.getNoDelay()) {
			bootstrap.option(SctpChannelOption.SCTP_NODELAY, diameterConfiguration.getNoDelay());
			if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
				diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Client SCTP No Delay set");
			}
		}
		
	}
	@Override
	protected void addBootstrapChildhandler(Bootstrap bootstrap) {
		bootstrap.handler(new DiameterClientChannelInitializer<NioSctpChannel>(this, diameterSharedInstance, configElement, diameterConfiguration));
	}

}
