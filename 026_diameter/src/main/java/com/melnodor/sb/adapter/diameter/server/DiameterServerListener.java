/*
 * Runs a Netty server socket for one configuration element and builds the pipeline for each
 * accepted peer. start creates an NIO event loop group and a bootstrap, lets the subclass choose
 * the channel type, applies the configured socket and buffer options, and binds the configured
 * host and port. It then reports the bind outcome through the element's status port. setupHandler
 * and setupSSL build one channel's pipeline: an optional TLS handler first, then optional
 * connection logging, an idle timer and the DiameterClientHandler, which is also stored as a
 * channel attribute. stop shuts the event loop group down and reports the listener as stopped.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.adapter.diameter.client.DiameterClientLoggingHandler;
import com.melnodor.sb.adapter.diameter.client.DiameterClientRateControlFactory;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Subclasses supply the transport through two hooks that start calls in a fixed order:
 * setupBootstrapServer before any option is applied, and addBootstrapServerChildhandler after the
 * local address is set, just before bind.
 */
public abstract class DiameterServerListener {

	/**
	 * Supplies the configuration and the status port that every report in this class goes through.
	 */
	protected DiameterServerSharedInstance diameterSharedInstance;
	protected String configElement;
	/**
	 * Fetched once in the constructor by configElement; start, setupSSL and setupHandler all read
	 * their options from this object.
	 */
	protected DiameterConfiguration diameterConfiguration;

	protected Selector serverSelector;
	/**
	 * Created in start and shut down in stop, so start must have run before stop is called.
	 */
	protected EventLoopGroup eventLoopGroup;
	protected ServerBootstrap serverBootstrap;
	protected ChannelFuture channelFuture;

	public DiameterServerListener(DiameterServerSharedInstance diameterSharedInstance, String configElement) {
		this.diameterSharedInstance = diameterSharedInstance;
		this.configElement = configElement;
		this.diameterConfiguration = diameterSharedInstance.getConfiguration(configElement);
	}

	/**
	 * Must set the server channel class. It runs after the event loop group is attached and before
	 * the common options, so a subclass may also add transport-specific child options here.
	 */
	protected abstract void setupBootstrapServer(ServerBootstrap serverBootstrap);

	/**
	 * Must install the child handler for accepted channels; start calls it once the local address
	 * is set.
	 */
	protected abstract void addBootstrapServerChildhandler(ServerBootstrap serverBootstrap);

	/**
	 * Builds one channel's pipeline and returns the handler it added. The handler gets a rate
	 * controller created for this element and null as its last argument. Any TLS setup failure
	 * propagates as a StreamBaseException before the logging, idle and client handlers are added.
	 */
	protected DiameterClientHandler setupHandler(Channel channel) throws StreamBaseException {

		DiameterClientHandler clientHandler = new DiameterClientHandler(diameterSharedInstance, configElement, channel, DiameterClientRateControlFactory.createDiameterClientRateController(diameterSharedInstance, configElement), null);

		// Stored as a channel attribute so that code holding only the channel can find its
		// handler.
		channel.attr(DiameterClientHandler.DIAMETER_CLIENT_HANDLER_CHANNEL_ATTRIBUTE_KEY).set(clientHandler);

		// Runs before the other addLast calls, so when TLS is configured the SslHandler sits first
		// and every later handler sees decrypted bytes.
		setupSSL(channel);

		if (diameterConfiguration.isEnableConnectionEventLogging()) {
			channel.pipeline().addLast("LoggingHandler", new DiameterClientLoggingHandler(diameterSharedInstance.getStatusPort(configElement).getLogger()));
		}

		// this runs in the same thread as other handlers
		channel.pipeline().addLast("IdleStateHandler", new IdleStateHandler(0, 0, diameterConfiguration.getWatchDogTimeoutMS(), TimeUnit.MILLISECONDS)); // reader, writer, writer and reader
		// Added last, so it receives messages only after TLS, logging and idle handling have run.
		channel.pipeline().addLast("DiameterClientHandler", clientHandler);

		return clientHandler;
	}

	/**
	 * Adds an SslHandler only when a secure communication config name is set; an empty name leaves
	 * the channel in plain text. Any failure, including an unknown config name, is rethrown as a
	 * StreamBaseException whose message starts with "SSLException: ".
	 */
	protected void setupSSL(Channel channel) throws StreamBaseException {

		// setup secure communication config if it exists
		if (!Util.isEmpty(diameterConfiguration.getSecureCommunicationConfig())) {

			try {

				SslContextBuilder builder = null;

				//-----------------------------------------------------------------------
				// Validate Configuration
				//-----------------------------------------------------------------------
				SecureCommunicationServerConfig secureCommConfig = SecureCommunicationConfigRegistry.getInstance().getServerConfig(diameterConfiguration.getSecureCommunicationConfig());
				// The registry returns null for an unknown name; the exception thrown here is
				// caught below and wrapped like the others.
				if (secureCommConfig == null) {
					throw new SecurityRuntimeException("Invalid secure communication config '" + diameterConfiguration.getSecureCommunicationConfig() + "'");
				}

				if (diameterConfiguration.isUseSelfSignedCert()) {

					// On this path no trust manager and no client authentication are set, and the
					// secure config supplies only the protocol and cipher suite lists.
					SelfSignedCertificate ssc = new SelfSignedCertificate();

					builder = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey());
				} else {

					// A truststore is needed only when clients must authenticate, while a keystore
					// is always needed because the server must present its own certificate.
					boolean requireTrustStoreConfig = secureCommConfig.isRequireClientAuthentication();
					boolean requireKeyStoreConfig = true;
					DiameterCommon.assertSecureCommunicationConfig(requireTrustStoreConfig, requireKeyStoreConfig, secureCommConfig);
					DiameterCommon.outputSecureConfigDebug(diameterSharedInstance.getStatusPort(configElement).getLogger(),  secureCommConfig);

					TrustManagerFactory trustManagerFactory = DiameterCommon.getTrustManagerFactory(requireTrustStoreConfig, secureCommConfig);
					KeyManagerFactory keyManagerFactory = DiameterCommon.getKeyManagerFactory(requireKeyStoreConfig, secureCommConfig);

					builder = SslContextBuilder.forServer(keyManagerFactory);
					builder.trustManager(trustManagerFactory);
					// Client certificates are demanded only in this case; otherwise the builder
					// keeps its default client-auth mode.
					if (requireTrustStoreConfig) {
						builder.clientAuth(ClientAuth.REQUIRE);
					}
				}

				// A null or empty list leaves the SSL provider's default protocols; the cipher
				// suites below follow the same rule.
				if (secureCommConfig.getIncludedProtocols() != null && secureCommConfig.getIncludedProtocols().length > 0) {
					builder.protocols(secureCommConfig.getIncludedProtocols());
				}

				if (secureCommConfig.getIncludedCipherSuites() != null && secureCommConfig.getIncludedCipherSuites().length > 0) {
					builder.ciphers(Arrays.asList(secureCommConfig.getIncludedCipherSuites()));
				}

				// The handler draws buffers from the channel's allocator, which start sets to the
				// pooled allocator for accepted channels.
				channel.pipeline().addLast("SslHandler", builder.build().newHandler(channel.alloc()));

			} catch (SecurityRuntimeException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | UnrecoverableKeyException se) {
				throw new StreamBaseException("SSLException: " + se.getLocalizedMessage(), se);
			}
		}
	}

	/**
	 * Setup errors, including option and port errors, are caught and reported as an ERROR "Listen
	 * Error" followed by an INFO "Listen Stopped", so no Exception escapes to the caller. Binding
	 * is asynchronous, so start returns before the bind outcome is known.
	 */
	public void start() {
		try {
			// Configure the server.
			eventLoopGroup = new NioEventLoopGroup();

			serverBootstrap = new ServerBootstrap();

			serverBootstrap.group(eventLoopGroup);

			setupBootstrapServer(serverBootstrap);

			serverBootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

			// Each option below is applied only when its configured value is positive; zero or a
			// negative value leaves Netty's default. A read buffer size of 8192, for instance,
			// makes every read allocate exactly 8192 bytes, on the server channel and on each
			// accepted channel.
			if (diameterConfiguration.getReadBufferSize() > 0) {
				serverBootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(diameterConfiguration.getReadBufferSize()));
				serverBootstrap.childOption(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(diameterConfiguration.getReadBufferSize()));
			}

			if (diameterConfiguration.getSocketReceiveBufferSize() > 0) {
				serverBootstrap.childOption(ChannelOption.SO_RCVBUF, diameterConfiguration.getSocketReceiveBufferSize());

				if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
					diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server Receive Buffer Size Set: " + diameterConfiguration.getSocketReceiveBufferSize());
				}
			}

			if (diameterConfiguration.getSocketSendBufferSize() > 0) {
				serverBootstrap.childOption(ChannelOption.SO_SNDBUF, diameterConfiguration.getSocketSendBufferSize());

				if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
					diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server Send Buffer Size Set: " + diameterConfiguration.getSocketSendBufferSize());
				}
			}

			if (diameterConfiguration.getConnectTimeoutMS() > 0) {
				serverBootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, diameterConfiguration.getConnectTimeoutMS());

				if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
					diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server Connect Timeout Set: " + diameterConfiguration.getConnectTimeoutMS());
				}
			}

			if (diameterConfiguration.getWriteSpinCount() > 0) {
				serverBootstrap.childOption(ChannelOption.WRITE_SPIN_COUNT, diameterConfiguration.getWriteSpinCount());

				if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
					diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server Write Spin Count Set: " + diameterConfiguration.getWriteSpinCount());
				}
			}

			// Both marks must be positive to apply. WriteBufferWaterMark takes the low mark first
			// and rejects a high mark below the low one; that exception reaches the catch at the
			// end of start.
			if (diameterConfiguration.getWriteBufferWaterMarkHigh() > 0 && diameterConfiguration.getWriteBufferWaterMarkLow() > 0) {
				serverBootstrap.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(diameterConfiguration.getWriteBufferWaterMarkLow(), diameterConfiguration.getWriteBufferWaterMarkHigh()));

				if (diameterSharedInstance.getStatusPort(configElement).getLogger().isDebugEnabled()) {
					diameterSharedInstance.getStatusPort(configElement).getLogger().debug("Server Write Water Mark High: " + diameterConfiguration.getWriteBufferWaterMarkHigh() + " Low: " + diameterConfiguration.getWriteBufferWaterMarkLow());
				}
			}

			// pick a random port if one hasn't been set yet
			int port;
			// A StreamBaseException from getPortOrRandom is rewrapped as an IOException, which the
			// outer catch reports like any other setup failure.
			try {
				port = diameterConfiguration.getPortOrRandom();
			} catch (StreamBaseException e) {
				throw new IOException(e);
			}

			// bind to ip address or empty for all
			InetSocketAddress inetSocketAddress = Util.isEmpty(diameterConfiguration.getHost()) ? new InetSocketAddress(port) : new InetSocketAddress(diameterConfiguration.getHost(), port);

			// An empty host binds the wildcard address, so the server accepts connections on every
			// local interface.
			serverBootstrap.localAddress(inetSocketAddress);

			addBootstrapServerChildhandler(serverBootstrap);

			// Start the server.
			channelFuture = serverBootstrap.bind().addListener(new GenericFutureListener<Future<? super Void>>() {
				// Runs once the bind completes. Success reports "Listening" at INFO; failure
				// reports the same two events as a setup failure.
				@Override
				public void operationComplete(Future<? super Void> future) throws Exception {
					// A bind that fails (an address in use, a transport this machine lacks) is a setup failure too.
					if (!future.isSuccess()) {
						diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, true, new Exception(future.cause()), "Listen Error", new String[] { "Error", "Failed to setup listener: " + future.cause().getMessage(), "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
						diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.INFO, true, null, "Listen Stopped", new String[] { "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
						return;
					}
					diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.INFO, true, null, "Listening",
							new String[] { "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
				}
			});

		} catch (Exception e) {
			diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, true, e, "Listen Error", new String[] { "Error", "Failed to setup listener: " + e.getMessage(), "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
			diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.INFO, true, null, "Listen Stopped", new String[] { "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
		}
	}

	/**
	 * Shutdown is graceful and asynchronous, so the status event is sent before the group has
	 * finished closing its channels.
	 */
	public void stop() {
		eventLoopGroup.shutdownGracefully();
		diameterSharedInstance.getStatusPort(configElement).onStatus("Listen Stopped", new String[] { "Host", diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });

	}
}
