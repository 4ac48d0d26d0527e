package com.melnodor.sb.adapter.diameter.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.nio.channels.ServerSocketChannel;

/**
 * Hold and manage dispatching of Diameter messages on TCP connections
 *
 */
public class DiameterServerTCPListener extends DiameterServerListener {

	protected ServerSocketChannel listenChannel;
	
	/**
	 * @param diameterSharedInstance shared Diameter server instance
	 * @param configElement identifier of the configuration for this Diameter Server connection
	 */
	public DiameterServerTCPListener(DiameterServerSharedInstance diameterSharedInstance, String configElement) {
		super(diameterSharedInstance, configElement);

	}

	@Override
	protected void setupBootstrapServer(ServerBootstrap serverBootstrap) {
		// Accepted connections use NIO socket channels.
		serverBootstrap.channel(NioServerSocketChannel.class);
        
		// The option is only set when enabled, so the value passed is always true; when disabled,
		// the socket keeps the platform default.
		if (diameterConfiguration.getNoDelay()) {
			serverBootstrap.childOption(ChannelOption.TCP_NODELAY, diameterConfiguration.getNoDelay());
    		if ( diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server TCP No Delay set");
		}
	}

	@Override
	protected void addBootstrapServerChildhandler(ServerBootstrap serverBootstrap) {
		// The initializer runs for each accepted child connection, so every connection gets its
		// own pipeline.
		serverBootstrap.childHandler(new DiameterServerChannelInitializer<>(this, diameterSharedInstance, configElement));
	}

}
