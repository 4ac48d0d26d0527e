/*
 * Client-side Diameter connector that builds a Netty Bootstrap from the element's configuration
 * and connects to the configured host and port. It retries failed or closed connections through a
 * shared reconnect listener. start must run first, because it creates the event loop group, the
 * bootstrap and the listener that connectAsync and requestDisconnect use. Subclasses fill two
 * hooks: one runs right after the group is set, and the other runs after the options and remote
 * address and before validation. For each new channel, DiameterClientChannelInitializer calls
 * setupHandler to wire the pipeline.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public abstract class DiameterClientConnector {
    
    protected final DiameterClientSharedInstance diameterSharedInstance;
    protected final String configElement;
    protected final DiameterClientConfiguration diameterConfiguration;
    
    /**
     * Created in start and shared by every channel. It is attached to each channel's close future
     * when automatic reconnect is on, and connectAsync drives it. It is null until start runs.
     */
    private DiameterClientReconnectOnCloseListener reconnectOnCloseListener;
    private Bootstrap bootstrap;
    private EventLoopGroup eventLoopGroup;
    /**
     * Counts attempts since the last successful connect: connectAsync raises it on each attempt
     * and the success callback sets it back to 0.
     */
    private int connectTries = 0;
    
    public DiameterClientConnector(DiameterClientSharedInstance diameterSharedInstance, String configElement){
        this.diameterSharedInstance = diameterSharedInstance;
        this.configElement = configElement;
        // The cast requires the configuration stored for this element to be a
        // DiameterClientConfiguration; any other type fails here with ClassCastException.
        this.diameterConfiguration = (DiameterClientConfiguration)diameterSharedInstance.getConfiguration(configElement);
    }

    protected abstract void setupBoostrap(Bootstrap b);
    protected abstract void addBootstrapChildhandler(Bootstrap b);
    
    /**
     * The handler is built with its own rate controller and stored as a channel attribute so it
     * can be fetched from the channel. Pipeline order is SSL, optional logging, idle detection and
     * then the client handler. With the SSL handler first, inbound bytes are decrypted before any
     * later handler sees them.
     */
    protected void setupHandler(Channel ch) throws StreamBaseException {
        
        DiameterClientHandler clientHandler = new DiameterClientHandler(diameterSharedInstance,
                configElement,
                ch,
                DiameterClientRateControlFactory.createDiameterClientRateController(diameterSharedInstance, configElement),
                this);
        
        ch.attr(DiameterClientHandler.DIAMETER_CLIENT_HANDLER_CHANNEL_ATTRIBUTE_KEY).set(clientHandler);
        setupSSL(ch);
        if (diameterConfiguration.isEnableConnectionEventLogging()){
            ch.pipeline().addLast("LoggingHandler", 
                    new DiameterClientLoggingHandler(diameterSharedInstance.getStatusPort(configElement).getLogger()));
        }
        
        // Reader and writer idle times of 0 disable those checks. Only an all-idle event fires,
        // after the watchdog timeout passes with neither reads nor writes.
        ch.pipeline().addLast("IdleStateHandler", new IdleStateHandler(0,0,diameterConfiguration.getWatchDogTimeoutMS(),TimeUnit.MILLISECONDS));
        ch.pipeline().addLast("DiameterClientHandler", clientHandler);
        if (diameterConfiguration.isEnableAutomaticReconnect()) {
            // Runs for every new channel, so each connection, including one made by a reconnect,
            // gets the close listener attached again.
            ch.closeFuture().addListener(reconnectOnCloseListener);
        }
        
        
    }
    
    /**
     * Does nothing unless a secure communication config name is set. If the name is not found in
     * the registry, the resulting SecurityRuntimeException is caught below and wrapped like the
     * other SSL errors.
     */
    protected void setupSSL(Channel ch) throws StreamBaseException {
        if (!Util.isEmpty(diameterConfiguration.getSecureCommunicationConfig())){
            TrustManagerFactory trustManagerFactory;
            try {
                SecureCommunicationClientConfig secureClientCommunicationConfig;
                secureClientCommunicationConfig = SecureCommunicationConfigRegistry.getInstance().getClientConfig(diameterConfiguration.getSecureCommunicationConfig());
                if (null == secureClientCommunicationConfig) {
                    throw new SecurityRuntimeException("Missing secure communication config '" + diameterConfiguration.getSecureCommunicationConfig() + "'");
                }
                SslContextBuilder builder = SslContextBuilder.forClient();    
                
                // Protocols and cipher suites are restricted only when the arrays are non-null and
                // non-empty; otherwise the SslContextBuilder defaults apply.
                if ((null != secureClientCommunicationConfig.getIncludedProtocols()) && 
                        (secureClientCommunicationConfig.getIncludedProtocols().length > 0)) {
                    builder.protocols(secureClientCommunicationConfig.getIncludedProtocols());
                }
        
                if (null != secureClientCommunicationConfig.getIncludedCipherSuites() &&
                        (secureClientCommunicationConfig.getIncludedCipherSuites().length > 0)) {
                    builder.ciphers(Arrays.asList(secureClientCommunicationConfig.getIncludedCipherSuites()));
                }
                if (!diameterConfiguration.isUseInsecureTrustManager()){
                    // A trust store is always required for verified mode, while a key store is
                    // required only when the config asks for client authentication.
                    boolean requireTrustStoreConfig =true;
                    boolean requireKeyStoreConfig = secureClientCommunicationConfig.isRequireClientAuthentication();
                    
                    DiameterCommon.assertSecureCommunicationConfig(requireTrustStoreConfig, 
                            requireKeyStoreConfig, 
                            secureClientCommunicationConfig);
                    
                    DiameterCommon.outputSecureConfigDebug(this.diameterSharedInstance.getStatusPort(this.configElement).getLogger(),
                            secureClientCommunicationConfig);
                    
                    trustManagerFactory = DiameterCommon.getTrustManagerFactory(requireTrustStoreConfig, secureClientCommunicationConfig); 
                    
                    KeyManagerFactory keyManagerFactory = DiameterCommon.getKeyManagerFactory(requireKeyStoreConfig, secureClientCommunicationConfig);
                
                    builder.trustManager(trustManagerFactory);
                
                    builder.keyManager(keyManagerFactory);
                }else{
                    // Trusts any server certificate without checking it, and sets no key manager,
                    // so no client certificate is offered in this mode.
                    builder = builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                }
                
                SslContext ctx = builder.build();
                // Added at the current end of the pipeline, which at this point is the front,
                // ahead of the handlers setupHandler adds afterwards.
                ch.pipeline().addLast(ctx.newHandler(ch.alloc()));
        
            } catch (IOException | CertificateException | SecurityRuntimeException | KeyStoreException | UnrecoverableKeyException
                    | NoSuchAlgorithmException e){
               // Every listed checked or security exception becomes a StreamBaseException, which
               // initChannel reports and rethrows.
               throw new StreamBaseException("SSLException: " + e.getLocalizedMessage(),e);
            }
                
        }
    }
    
    /**
     * Each call creates a new event loop group and bootstrap. Each option below is applied only
     * when its configured value is above 0, so 0 or a negative value keeps the Netty or OS
     * default.
     */
    public void start(){
        eventLoopGroup = new NioEventLoopGroup();
        this.bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup);
        setupBoostrap(bootstrap);
        bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
        if (diameterConfiguration.getReadBufferSize() > 0) {
            // Each read gets a buffer of exactly this size instead of Netty's adaptive sizing.
            bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(diameterConfiguration.getReadBufferSize()));  
        }
        if (diameterConfiguration.getSocketReceiveBufferSize() > 0){
            bootstrap.option(ChannelOption.SO_RCVBUF,diameterConfiguration.getSocketReceiveBufferSize());
            if (diameterSharedInstance.getStatusPort(this.configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(this.configElement)
                    .getLogger()
                    .debug("Client Receive Buffer Size Set: " + diameterConfiguration.getSocketReceiveBufferSize());
            }
        }
        if (diameterConfiguration.getSocketSendBufferSize() > 0){
            bootstrap.option(ChannelOption.SO_SNDBUF,diameterConfiguration.getSocketSendBufferSize());
            if (diameterSharedInstance.getStatusPort(this.configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(this.configElement)
                    .getLogger()
                    .debug("Client Send Buffer Size Set: " + diameterConfiguration.getSocketSendBufferSize());
            }
        }
        if (diameterConfiguration.getConnectTimeoutMS() > 0){
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, diameterConfiguration.getConnectTimeoutMS());
            if (diameterSharedInstance.getStatusPort(this.configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(this.configElement)
                    .getLogger()
                    .debug("Client Connect Timeout Set: " + diameterConfiguration.getConnectTimeoutMS());
            }
        }
        if (diameterConfiguration.getWriteSpinCount() > 0){
            bootstrap.option(ChannelOption.WRITE_SPIN_COUNT, diameterConfiguration.getWriteSpinCount());
            if (diameterSharedInstance.getStatusPort(this.configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(this.configElement)
                    .getLogger()
                    .debug("Client Write Spin Count Set: " + diameterConfiguration.getWriteSpinCount());
            }    
        }
        // Set only when both marks are positive. The constructor takes low first, and
        // WriteBufferWaterMark rejects a high mark below the low one with
        // IllegalArgumentException.
        if (diameterConfiguration.getWriteBufferWaterMarkHigh() > 0 && diameterConfiguration.getWriteBufferWaterMarkLow() > 0){
            bootstrap.option(ChannelOption.WRITE_BUFFER_WATER_MARK, 
                    new WriteBufferWaterMark(diameterConfiguration.getWriteBufferWaterMarkLow(), diameterConfiguration.getWriteBufferWaterMarkHigh()));
            if (diameterSharedInstance.getStatusPort(this.configElement).getLogger().isDebugEnabled()) {
                diameterSharedInstance.getStatusPort(this.configElement)
                    .getLogger()
                    .debug("Client Write Water Mark High: " + diameterConfiguration.getWriteBufferWaterMarkHigh() + " Low: " + diameterConfiguration.getWriteBufferWaterMarkLow());
            }       
        }
      
    
        // Set once here, so every later connect() and reconnect uses this same address.
        bootstrap.remoteAddress(new InetSocketAddress(diameterConfiguration.getHost(), diameterConfiguration.getPort()));
        
        addBootstrapChildhandler(bootstrap);
        
        // Throws IllegalStateException if the group, channel type or handler is missing, so the
        // two subclass hooks must have set the channel type and handler.
        bootstrap.validate();
        
        // Must exist before connectAsync, which calls requestReconnect on it right away.
        reconnectOnCloseListener = 
                new DiameterClientReconnectOnCloseListener(this, 
                        diameterConfiguration.getReconnectTimeoutMS(), 
                        eventLoopGroup);
        connectAsync();
       
        
    }
    
    /**
     * Worked example: with a maximum of 10, tries 0 through 9 go ahead. On the next call
     * connectTries is 10, so only the failure status is sent and nothing more is scheduled. A
     * maximum of 0 skips the check entirely.
     */
    public void connectAsync(){
        // a max of 0 means unlimited reconnect attempts
        if (diameterConfiguration.getMaxReconnectAttempts() > 0 && connectTries >= diameterConfiguration.getMaxReconnectAttempts()){
            diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, 
                    true, 
                    null, 
                    "Reconnect Failed", 
                    "Error", 
                    "The maximum number of reconnect attempts has been reached", 
                    "Host",
                    diameterConfiguration.getHost(),
                    "Port",
                    "" + diameterConfiguration.getPort(),
                    "RetryMax",
                    ""+ diameterConfiguration.getMaxReconnectAttempts(),
                    "RetryCount",
                    ""+ connectTries
                    );
            
        }else{
            
            // The post-increment reports the count before this attempt, so the first attempt shows
            // RetryCount 0.
            diameterSharedInstance.getStatusPort(configElement).onStatus("Connecting",
                    "Host",
                    diameterConfiguration.getHost(),
                    "Port",
                    "" + diameterConfiguration.getPort(),
                    "RetryMax",
                    ""+ diameterConfiguration.getMaxReconnectAttempts(),
                    "RetryCount",
                    ""+ connectTries++
                    );
            // Puts the listener into its reconnect-requested state before connecting;
            // requestDisconnect is its counterpart.
            reconnectOnCloseListener.requestReconnect();
            bootstrap.connect().addListener(new ChannelFutureListener() {
            
                @Override
                public void operationComplete(ChannelFuture future) {
                    // Runs when the connect attempt completes, carrying either the cause of the
                    // failure or a connected channel.
                    if(!future.isSuccess()){
                        diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, 
                                true, 
                                new Exception(future.cause()), 
                                "Connect Error", 
                                "Error", 
                                "Failed to connect: " + future.cause().getLocalizedMessage(),
                                "Host",
                                diameterConfiguration.getHost(),
                                "Port",
                                ""+diameterConfiguration.getPort(),
                                "SocketIdentifier",
                                "" 
                                );
                        // With automatic reconnect off, one failed attempt ends the connection
                        // effort and the error status is the only outcome.
                        if (diameterConfiguration.isEnableAutomaticReconnect()){
                            reconnectOnCloseListener.scheduleReconnect();
                        }
                    }else{
                        // Resetting on success gives a later dropped connection the full retry
                        // budget again.
                        connectTries = 0;
                    }
                }
            });
    
        }
    }
    
    /**
     * Requires start to have run first, since both the group and the listener are created there.
     * The group is shut down first, and then the listener is told that a disconnect was requested.
     */
    public void requestDisconnect(){
        eventLoopGroup.shutdownGracefully();
        reconnectOnCloseListener.requestDisconnect();
    }

}
