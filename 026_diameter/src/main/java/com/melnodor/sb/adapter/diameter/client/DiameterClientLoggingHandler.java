package com.melnodor.sb.adapter.diameter.client;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;

import org.slf4j.Logger;

/**
 * Logs the transport events of a Diameter connection (connect, active, inactive, disconnect,
 * close and errors) to the adapter's logger. It is put in a channel's pipeline when the
 * configuration sets enableConnectionEventLogging, and passes every event on unchanged.
 */
public class DiameterClientLoggingHandler extends ChannelDuplexHandler {

	private final Logger logger;

	public DiameterClientLoggingHandler(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
			ChannelPromise promise) throws Exception {
		logger.info("{} CONNECT: {}", ctx.channel(), remoteAddress);
		ctx.connect(remoteAddress, localAddress, promise);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("{} ACTIVE", ctx.channel());
		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("{} INACTIVE", ctx.channel());
		ctx.fireChannelInactive();
	}

	@Override
	public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		logger.info("{} DISCONNECT", ctx.channel());
		ctx.disconnect(promise);
	}

	@Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		logger.info("{} CLOSE", ctx.channel());
		ctx.close(promise);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.warn("{} EXCEPTION: {}", ctx.channel(), cause.toString());
		ctx.fireExceptionCaught(cause);
	}
}
