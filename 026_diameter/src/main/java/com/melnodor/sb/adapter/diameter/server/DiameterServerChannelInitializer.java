/*
 * Prepares each new server channel by handing pipeline setup to the server listener. Setup
 * failures and exceptions caught on the channel are reported to the status port of the named
 * configuration element, together with the configured host and port. The configuration object is
 * fetched from the shared instance once, in the constructor, and both error paths read from it.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.operator.Operator;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

/**
 * An implementation of {@link ChannelInitializer} to be used in setting up 
 * Server Channels
 * 一个被用来建立服务端管道的{@link ChannelInitializer}的实现
 */
public class DiameterServerChannelInitializer<C extends Channel> extends ChannelInitializer<C> {
	final protected DiameterServerListener diameterServerListener;
	protected DiameterConfiguration diameterConfiguration;
	final protected DiameterServerSharedInstance diameterSharedInstance;
	final protected String configElement;

	/**
	 * Constructor
	 * 构造器
	 * @param diameterServerListener Server listener to call setupHandler 要调用setupHandler()的服务监听器
	 * @param diameterSharedInstance Diameter shared instance 
	 * @param configElement 配置要素的名字
	 */
	public DiameterServerChannelInitializer(final DiameterServerListener diameterServerListener,
			final DiameterServerSharedInstance diameterSharedInstance, String configElement) {
		this.diameterServerListener = diameterServerListener;
		this.diameterSharedInstance = diameterSharedInstance;
		this.configElement = configElement;
		// Both error paths call getHost and getPort on this object, so a null result for the
		// element would turn an error report into a NullPointerException.
		diameterConfiguration = diameterSharedInstance.getConfiguration(configElement);
	}

	@Override
	protected void initChannel(C ch) throws Exception {
		try {
			diameterServerListener.setupHandler(ch);
		} catch (StreamBaseException e) {
			// The failure is reported first and then rethrown, so Netty's own initializer failure
			// handling still runs for this channel.
			diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, true, e,
					"Client Connect Error", new String[] { "Client Connect Error", "Error",
							"Error during socket connection: " + (e == null ? "" : e.getLocalizedMessage()), "Host",
							diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
			throw e;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The superclass handling runs before the report. The Throwable is wrapped in a new
		// Exception, and a null cause is passed on as null.
		super.exceptionCaught(ctx, cause);
		diameterSharedInstance.getStatusPort(configElement).onStatus(Operator.LogLevel.ERROR, true,
				cause == null ? null : new Exception(cause), "Client Connect Error",
				new String[] { "Error",
						"Error during socket connection: " + (cause == null ? "" : cause.getLocalizedMessage()), "Host",
						diameterConfiguration.getHost(), "Port", "" + diameterConfiguration.getPort() });
	}
}
