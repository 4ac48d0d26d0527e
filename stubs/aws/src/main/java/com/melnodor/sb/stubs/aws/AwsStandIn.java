/*
 * Stand-in for the Amazon Web Services endpoints the Kinesis adapters call: Kinesis (streams, shards, records,
 * enhanced fan-out subscriptions), DynamoDB (the Kinesis Client Library's lease table), CloudWatch (metrics) and STS
 * (the caller identity the Kinesis Producer Library asks for). One loopback port answers HTTP/1.1, HTTP/2 without TLS
 * (the AWS SDK's Kinesis client) and HTTPS with a self-signed certificate (the producer library's native process),
 * in the JSON, CBOR and query protocols the clients speak. Request signatures are not checked; state is in memory.
 * Clients reach it through the SDK's endpoint setting: -Daws.endpointUrl=http://127.0.0.1:PORT or AWS_ENDPOINT_URL.
 */
package com.melnodor.sb.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class AwsStandIn implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    public final Kinesis kinesis = new Kinesis();
    public final DynamoDb dynamoDb = new DynamoDb();
    public final Metrics metrics = new Metrics();

    private final EventLoopGroup group = new NioEventLoopGroup(4);
    private final SslContext ssl;
    private final Channel server;

    /** Starts on the port of the loopback interface (0: a free one). */
    public AwsStandIn(int port) throws Exception {
        // The certificate is self-signed for localhost and made anew at each start, so an HTTPS
        // client has to be set to accept it, unlike the service's endpoints, whose certificates
        // chain to public authorities.
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        ssl = SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build();
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new Detector());
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync().channel();
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** The value for -Daws.endpointUrl / AWS_ENDPOINT_URL. */
    public String endpoint() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    @Override
    public void close() {
        kinesis.close();
        server.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Runs until killed: java ... AwsStandIn PORT [STREAM:SHARDS ...] */
    public static void main(String[] args) throws Exception {
        AwsStandIn standIn = new AwsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; ++i) {
            String[] stream = args[i].split(":");
            standIn.kinesis.createStream(stream[0], stream.length > 1 ? Integer.parseInt(stream[1]) : 1);
        }
        System.out.println("AWS stand-in at " + standIn.endpoint());
    }

    /** An error answer: the AWS error type (e.g. ResourceNotFoundException) and HTTP status. */
    static final class AwsError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String type;
        final int status;

        AwsError(String type, String message) {
            this(type, message, 400);
        }

        AwsError(String type, String message, int status) {
            super(message);
            this.type = type;
            this.status = status;
        }
    }

    /** Picks the protocol from a connection's first bytes: a TLS record, the HTTP/2 preface or HTTP/1.1. */
    private final class Detector extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (in.readableBytes() < 3) {
                return;
            }
            ChannelPipeline p = ctx.pipeline();
            String start = in.toString(in.readerIndex(), 3, StandardCharsets.ISO_8859_1);
            if (in.getByte(in.readerIndex()) == 0x16) {
                p.addLast(ssl.newHandler(ctx.alloc()));
                http1(p);
            } else if (start.equals("PRI")) {
                p.addLast(Http2FrameCodecBuilder.forServer().build(), new Http2MultiplexHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel stream) {
                        stream.pipeline().addLast(new Http2StreamFrameToHttpObjectCodec(true),
                                new HttpObjectAggregator(16 << 20), new Handler());
                    }
                }));
            } else {
                http1(p);
            }
            p.remove(this);
        }

        private void http1(ChannelPipeline p) {
            p.addLast(new HttpServerCodec(), new HttpObjectAggregator(16 << 20), new Handler());
        }
    }

    /** Answers one request, routed by service: X-Amz-Target, the RPC v2 path, or the query Action. */
    private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String target = request.headers().get("X-Amz-Target", "");
            String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            byte[] body = ByteBufUtil.getBytes(request.content());
            ObjectMapper mapper = contentType.contains("cbor") ? CBOR : JSON;
            try {
                if (target.startsWith("Kinesis_20131202.")) {
                    String operation = target.substring(target.indexOf('.') + 1);
                    JsonNode input = mapper.readTree(body);
                    if (operation.equals("SubscribeToShard")) {
                        kinesis.subscribe(input, mapper, ctx);
                        return;
                    }
                    respond(ctx, 200, contentType, mapper.writeValueAsBytes(kinesis.handle(operation, input, mapper)), null);
                } else if (target.startsWith("DynamoDB_20120810.")) {
                    JsonNode input = JSON.readTree(body);
                    respond(ctx, 200, contentType, JSON.writeValueAsBytes(
                            dynamoDb.handle(target.substring(target.indexOf('.') + 1), input)), null);
                } else if (request.uri().contains("/operation/")) {
                    // CloudWatch over the Smithy RPC v2 CBOR protocol: /service/<service>/operation/<operation>
                    String operation = request.uri().substring(request.uri().lastIndexOf('/') + 1);
                    metrics.putMetricData(operation, CBOR.readTree(body));
                    respond(ctx, 200, "application/cbor", CBOR.writeValueAsBytes(CBOR.createObjectNode()),
                            "rpc-v2-cbor");
                } else {
                    Map<String, List<String>> form = new QueryStringDecoder(new String(body, StandardCharsets.UTF_8),
                            false).parameters();
                    respond(ctx, 200, "text/xml", metrics.query(form).getBytes(StandardCharsets.UTF_8), null);
                }
            } catch (AwsError e) {
                error(ctx, mapper, contentType, e);
            } catch (Exception e) {
                error(ctx, mapper, contentType, new AwsError("InternalFailure", String.valueOf(e), 500));
            }
        }

        private void error(ChannelHandlerContext ctx, ObjectMapper mapper, String contentType, AwsError e)
                throws Exception {
            if (!e.type.equals("ResourceNotFoundException") && !e.type.equals("ConditionalCheckFailedException")
                    && !e.type.equals("ResourceInUseException")) {
                System.err.println("AWS stand-in: " + e.type + ": " + e.getMessage());
            }
            ObjectNode body = mapper.createObjectNode().put("__type", e.type).put("message", e.getMessage());
            FullHttpResponse response = response(e.status, contentType.isEmpty() ? "application/json" : contentType,
                    mapper.writeValueAsBytes(body));
            response.headers().set("x-amzn-ErrorType", e.type);
            ctx.writeAndFlush(response);
        }
    }

    static FullHttpResponse response(int status, String contentType, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType)
                .set(HttpHeaderNames.CONTENT_LENGTH, body.length)
                .set("x-amzn-RequestId", UUID.randomUUID().toString());
        return response;
    }

    private static void respond(ChannelHandlerContext ctx, int status, String contentType, byte[] body,
            String smithyProtocol) {
        FullHttpResponse response = response(status, contentType, body);
        if (smithyProtocol != null) {
            response.headers().set("smithy-protocol", smithyProtocol);
        }
        ctx.writeAndFlush(response);
    }
}
