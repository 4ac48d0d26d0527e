/*
 * Runs one Diameter connection as a Netty duplex handler: inbound bytes collect in a growable read
 * buffer, get split into messages by the header length, are parsed through the configured
 * dictionary and are then dispatched. Base-protocol commands (capabilities exchange, device
 * watchdog, disconnect peer) are answered here. Other requests and answers go to the shared
 * instance's output for this configuration, subject to an optional rate controller. Outbound
 * tuples are composed into a fixed write buffer, reported through sendWriteComplete and written to
 * the channel. Per-connection state includes the session id, the hop-by-hop counter, the watchdog
 * counter, the exchange-complete flag and latency start times keyed by end-to-end id. When a
 * connector is supplied the handler initiates: on activation it registers itself and sends a CER,
 * and idle events then drive watchdog requests.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.com.jayway.jsonpath.internal.Utils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.adapter.diameter.avp.MsgHeader;
import com.melnodor.sb.adapter.diameter.avp.ParseException;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.ComposeException;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves one channel; its mutable fields are touched from Netty callbacks and from
 * callers of the public send methods.
 */
public class DiameterClientHandler extends ChannelDuplexHandler {

    /**
     * Key for storing a handler as a channel attribute; nothing in this class reads or sets it.
     */
    public final static AttributeKey<DiameterClientHandler> DIAMETER_CLIENT_HANDLER_CHANNEL_ATTRIBUTE_KEY = AttributeKey.newInstance( "DiameterClientHandler" );

    /**
     * Holds bytes not yet parsed and sits in write mode between reads. It is not final because
     * channelRead swaps in a larger buffer when an incoming chunk does not fit.
     */
    protected ByteBuffer readBuffer;
    /**
     * Reused for every outbound message at the size set in the configuration; a message larger
     * than the buffer surfaces as a BufferOverflowException that the send paths catch.
     */
    protected final ByteBuffer writeBuffer;
    protected final Channel channel;
    protected final DiameterSharedInstance diameterSharedInstance;
    protected final String configElement;
    protected final DiameterConfiguration diameterConfiguration;
    protected final String socketId;
    protected String sessionId;
    /**
     * Counts watchdog requests sent since the last complete inbound message; channelRead resets it
     * for every message, and sendDWR gives up once it passes the configured maximum.
     */
    protected int numberOfDWRRequestsSent = 0;
    protected boolean cerRequestSent = false;
    protected final Random endToEnd = new Random();
    /**
     * The starting point is random and each call takes the next value; after Integer.MAX_VALUE it
     * wraps to negative numbers.
     */
    protected final AtomicInteger hopByHop = new AtomicInteger(new Random().nextInt());
    protected java.util.List<String> hostIpAddresses;
    protected long watchdogTime = 0;
    /**
     * Set after a successful CEA or after answering a valid CER; until then idle events send no
     * watchdog requests.
     */
    protected boolean capabilitiesExchangeComplete = false;
    /**
     * Marks that this side sent the DPR, so that the matching DP answer in channelRead closes the
     * channel instead of being forwarded.
     */
    protected boolean startDisconnect = false;
    /**
     * Maps end-to-end id to send time in nanoseconds; an entry is removed when an answer with that
     * id arrives, so entries for answers that never arrive remain.
     */
    protected final Map<Integer, Long> startNanoSeconds = new ConcurrentHashMap< Integer, Long >();
    protected final org.slf4j.Logger logger;
    protected final StatusPort statusPort;
    /**
     * Both counters are written on the read path and exposed through the getters; volatile makes
     * the latest value visible to other threads.
     */
    private volatile int readBytes = 0;
    private volatile int readMessages = 0;
    /**
     * Empty until the first message that carries both Origin-Host and Origin-Realm, after which
     * setOriginHostAndRealm never changes them.
     */
    private String originHost = "", originRealm = "";
    private final DiameterClientRateController diameterClientRateController;
    private final DiameterClientConnector diameterClientConnector;
    
    /**
     * Both ids start as random UUIDs; channelActive later replaces sessionId with the host-based
     * form. The configuration, status port and logger are resolved once from configElement.
     */
    public DiameterClientHandler(DiameterSharedInstance diameterSharedInstance, String configElement, Channel channel, DiameterClientRateController diameterClientRateController, DiameterClientConnector diameterClientConnector ) {
        socketId = java.util.UUID.randomUUID().toString();
        this.diameterClientRateController = diameterClientRateController;
        sessionId = java.util.UUID.randomUUID().toString();
        this.channel = channel;
        this.diameterSharedInstance = diameterSharedInstance;
        this.configElement = configElement;
        diameterConfiguration = this.diameterSharedInstance.getConfiguration(configElement);
        // Setting position 0 and limit to capacity on the write buffer below has the same effect
        // as clear(): both buffers start empty and in write mode.
        this.readBuffer = ByteBuffer.allocate(diameterConfiguration.getReadBufferSize());
        readBuffer.clear();
        writeBuffer = ByteBuffer.allocate(diameterConfiguration.getWriteBufferSize());
        writeBuffer.position(0);
        writeBuffer.limit(writeBuffer.capacity());
        statusPort = diameterSharedInstance.getStatusPort(configElement);
        logger = statusPort.getLogger();
        this.diameterClientConnector = diameterClientConnector;
    }

    public String getOriginHost() {
        return originHost;
    }
    
    public String getOriginRealm() {
        return originRealm;
    }

    public ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    /**
     * Builds "host;high;low" from the canonical local host name and the current nanoTime split
     * into two unsigned 32-bit halves, falling back to a UUID when the host cannot be resolved.
     */
    public void setSessionId() {
        try {
            sessionId = java.net.InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            // won't likely happen
            sessionId = java.util.UUID.randomUUID().toString();
        }
        final long nanoTime = System.nanoTime();
        // Example: nanoTime 0x0000000500000007 gives highBits 5 and lowBits 7, so the id ends with
        // ";5;7".
        final long highBits = (nanoTime >>> 32) & 0xffffffffL;
        final long lowBits = nanoTime & 0xffffffffL;
        sessionId = sessionId + ';' + highBits + ';' + lowBits;
    }

    /**
     * A caller stores the send time of a request under its end-to-end id, and channelRead
     * subtracts it from nanoTime when the answer with that id arrives, then passes the result to
     * the parser as latency.
     */
    public void startLatency(final int endToEnd){
        startNanoSeconds.put(endToEnd, System.nanoTime());
    }

    public boolean isApplicationCommandExposed(long applicationId, int commandCode){
        return diameterSharedInstance.isApplicationCommandExposed(configElement, applicationId, commandCode);
    }

    public String getSocketId() {
        return socketId;
    }

    /**
     * End-to-end ids are random rather than sequential, so two outstanding requests can share an
     * id and the later startLatency overwrites the earlier time.
     */
    public int getNextEndToEnd() {
        return endToEnd.nextInt();
    }

    public int getNextHopByHop() {
        return hopByHop.getAndIncrement();
    }
    
    /**
     * The first value wins. Without a connector this is also the point where the handler registers
     * by configuration; with a connector, channelActive has already registered it.
     */
    private void setOriginHostAndRealm(String originHost, String originRealm) {
        if (Util.isEmpty(this.originHost)) {
            this.originHost = originHost;
            this.originRealm = originRealm;
            if (diameterClientConnector == null) {
                diameterSharedInstance.addClientHandlerByConfig(configElement, this);
            }
        }
    }

    /**
     * Sets the flag before sending so that the DP answer is recognised in channelRead. The DPR
     * uses the base application id and the next hop-by-hop and end-to-end values.
     */
    public void startDisconnect() throws Exception {
        startDisconnect = true;
        final Tuple tuple = diameterConfiguration.getDictionary().getMessageComposer().createRequestMessage(
                socketId,
                sessionId,
                DiameterCommon.APPLICATION_ID_BASE, // applicationId
                DiameterCommon.COMMAND_CODE_DP, // commandCode
                getLocalHostAddresses(),
                diameterConfiguration.getOriginHost(),
                diameterConfiguration.getOriginRealm(),
                diameterConfiguration.getFirmwareVersion(),
                diameterConfiguration.getVendorId(),
                diameterConfiguration.getProductName(),
                getNextHopByHop(),
                getNextEndToEnd(),
                false, // error
                // errorMessage can be an empty string - will not be used with
                // error is
                // false
                ""
                );
        // When the application exposes DPR the tuple goes to the shared output instead of being
        // written here; sendOutput returns a boolean that is ignored in this branch.
        if( isApplicationCommandExposed(DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP) ) {
            sendOutput(tuple, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP);
        } else {
            write(tuple);
        }
    }
    
    /**
     * Fills the caller's tuple with this connection's session id, local addresses, configured
     * identity values and fresh hop-by-hop and end-to-end ids, consuming one of each.
     */
    public void fillOutputMessage(Tuple tuple) throws Exception {
        diameterConfiguration.getDictionary().getMessageComposer().fillOutputMessage(tuple, sessionId, getLocalHostAddresses(), diameterConfiguration.getOriginHost(), diameterConfiguration.getOriginRealm(), diameterConfiguration.getFirmwareVersion(), diameterConfiguration.getVendorId(), diameterConfiguration.getProductName(), getNextHopByHop(),getNextEndToEnd() );
    }
    
    /**
     * Appends the chunk to readBuffer, then parses every complete message in it. Each message is
     * validated, dispatched and the position moved to the next header. A trailing partial message
     * stays compacted at the front for the next read.
     */
    @Override
    public void channelRead( final ChannelHandlerContext ctx, final Object msg ) throws Exception {
        final ByteBuf inBuffer = (ByteBuf) msg;
        // nioBuffer() is requested twice more below; each call yields a view of the same readable
        // bytes without moving the ByteBuf's reader index.
        readBytes += inBuffer.nioBuffer().remaining();
        // Growth example: capacity 1000 with 950 unread bytes leaves 50 free; a chunk of 200
        // readable bytes in a ByteBuf of capacity 256 yields a new buffer of (int)(256*1.1)+950 =
        // 1231 holding the 950 old bytes.
        if( readBuffer.remaining() < inBuffer.nioBuffer().remaining() ) {
            final int prevSize = readBuffer.capacity();
            // The buffer is in write mode here, so flip() first makes the unread bytes readable
            // for the copy.
            readBuffer.flip();
            final byte[] tmp = new byte[ readBuffer.remaining() ];
            readBuffer.get( tmp, 0, readBuffer.remaining() );
            readBuffer = ByteBuffer.allocate( (int)( inBuffer.capacity() * 1.1 ) + tmp.length ); // Adding 10% of the really inBuffer size to the remaining amount in the readBuffer.
            readBuffer.put(tmp);
            if( logger.isInfoEnabled() ) {
                logger.info("Growing client socketId '{}' sessionId '{}' read buffer from '{}' to '{}'", new Object[]{socketId, sessionId, prevSize, readBuffer.capacity()} );
            }
        }
        readBuffer.put( inBuffer.nioBuffer() );
        // The chunk is not passed further down the pipeline, so this handler releases it once its
        // bytes are copied.
        inBuffer.release();
        // Switches to read mode so that the header and message parsers read from the oldest
        // unparsed byte.
        readBuffer.flip();

        // This loop is broken when not enough bytes have been read for the next expected message.
        int recordsRead = 0;
        // A null length ends the loop, as the comment above says; the remaining bytes are kept for
        // the next read.
        Integer length = MsgHeader.getLength(readBuffer);
        boolean shouldDisconnect = false;
        while (length != null) {
            final long receivedTimeMillis = System.currentTimeMillis();
            final long receivedTimeNano = System.nanoTime();
            // These start values are captured before parsing moves the position; they feed error
            // reports and the final repositioning.
            final int remaining = readBuffer.remaining();
            final int startPos = readBuffer.position();
            // Incomplete message: compact() moves the unread bytes to the front and returns the
            // buffer to write mode so the next read can append.
            if (readBuffer.remaining() < length) {
                readBuffer.compact();
                return;
            }

            ++recordsRead;
            ++readMessages;
            // Any complete inbound message counts as proof of life, so pending watchdog requests
            // no longer count toward the limit.
            numberOfDWRRequestsSent = 0; // Reset watchdog counter
            boolean request = false;
            boolean error = false;
            try {
                // Messages shorter than a header are invalid and close the connection
                if (length < MsgHeader.MSG_HEADER_SIZE) {
                    // shouldDisconnect is acted on only after the outer catch has reported the
                    // error and, for a request, sent a failure answer.
                    shouldDisconnect = true;
                    throw new StreamBaseException("Invalid length: " + length);
                }

                final Tuple headerTuple;
                final int startReadPos = readBuffer.position();
                // Copies the whole message for the trace log and restores the position, so parsing
                // still starts at the header.
                if( logger.isTraceEnabled() && diameterConfiguration.isOutputRawBinaryInTraceLog() ) {
                    final int curPos = readBuffer.position();
                    readBuffer.position( startReadPos );
                    final byte[] rawData = new byte[ length ];
                    readBuffer.get( rawData, 0, length );
                    logger.trace("Session '{}' SocketId '{}' Read Raw Message: {}", new Object[]{sessionId, socketId, rawData} );
                    readBuffer.position( curPos );
                }
                // The header tuple supplies the command code, application id, request and error
                // flags, end-to-end id and version used below.
                headerTuple = diameterConfiguration.getDictionary().getMessageParser().parseHeader( readBuffer, logger );
                int commandCode = MsgHeader.getCommandCode(headerTuple);
                long applicationId = MsgHeader.getApplicationId(headerTuple);
                request = MsgHeader.isRequest(headerTuple);
                error = MsgHeader.isError(headerTuple);
                int endToEnd = MsgHeader.getEndToEnd(headerTuple);
                int version = MsgHeader.getVersion(headerTuple);
                // Only version 1 is accepted; any other version closes the connection after it is
                // reported.
                if (version != 1) {
                    shouldDisconnect = true;
                    throw new StreamBaseException("Invalid version: " + version);
                }

                // Retrieve any stored request start time
                Long latency = null;
                // Only answers take part in latency. Removing the entry means a second answer with
                // the same end-to-end id gets no latency.
                if (!request) {
                    Long requestStartNanoSeconds = startNanoSeconds.remove(endToEnd);
                    if (requestStartNanoSeconds != null) {
                        latency = System.nanoTime() - requestStartNanoSeconds;
                    }
                }

                try {

                    final Tuple message;
                    // An error answer for a command that the dictionary does not define is parsed
                    // with the generic error layout, and the ids become -1/-1, the same pair
                    // sendFailureMessage uses for its error schema.
                    if (error && (diameterConfiguration.getDictionary().getCommand(applicationId, commandCode) == null)) {
                        // Error answer for a command that is not defined in the dictionary
                        message = diameterConfiguration.getDictionary().getMessageParser().parseError(receivedTimeMillis, receivedTimeNano, latency, socketId, headerTuple, readBuffer, logger, applicationId, commandCode);
                        applicationId = -1L;
                        commandCode = -1;
                    } else {
                        message = diameterConfiguration.getDictionary().getMessageParser().parse(receivedTimeMillis, receivedTimeNano, latency, socketId, headerTuple, readBuffer, logger);
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("Session '{}' SocketId '{}' [{}] Message Received: {}", new Object[]{sessionId, socketId, commandCode, message.toString(true)});
                    }
                    // Both Origin-Host and Origin-Realm must be non-empty. A missing one raises a
                    // ParseException with the missing-AVP result code, which the inner catch
                    // reports and, for a request, answers with a failure message.
                    final String checkOriginHost = diameterConfiguration.getDictionary().getMessageParser().getOriginHost(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(message));
                    if( Util.isEmpty(checkOriginHost) ) {
                        throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, "Missing originHost", diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_ORIGIN_HOST), headerTuple, message);
                    }
                    final String checkOriginRealm = diameterConfiguration.getDictionary().getMessageParser().getOriginRealm(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(message));
                    if( Util.isEmpty(checkOriginRealm) ) {
                        throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, "Missing originRealm", diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_ORIGIN_REALM), headerTuple, message);
                    }
                    // Stored only after both checks pass, so a message lacking either value never
                    // sets the peer identity.
                    setOriginHostAndRealm(checkOriginHost, checkOriginRealm);
                    // Base-protocol dispatch: CER, CEA, DWR, DPR and a DP answer to our own DPR
                    // are handled here. Everything else is routed by request or answer below.
                    if (commandCode == DiameterCommon.COMMAND_CODE_CE && request) {
                        if( !handleCER(message, startReadPos, commandCode, applicationId) ) {
                            // Returning right after close skips compaction; the handler stops
                            // processing the rest of this chunk.
                            channel.close();
                            return;
                        }
                    } else if (commandCode == DiameterCommon.COMMAND_CODE_CE && !request) {
                        if( !handleCEA(message, commandCode, applicationId) ) {
                            channel.close();
                            return;
                        } // else the capabilitiesExchangeComplete association has been set.
                    } else if (commandCode == DiameterCommon.COMMAND_CODE_DW && request) {
                        if( !handleDWR(message) ) {
                            channel.close();
                            return;
                        }
                    } else if( startDisconnect && commandCode == DiameterCommon.COMMAND_CODE_DP && !request ) {
                        if( isApplicationCommandExposed(DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP) ) {
                            sendOutput(message, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP);
                        }
                        channel.close();
                        return;
                    } else if (commandCode == DiameterCommon.COMMAND_CODE_DP && request ) {
                        if( !handleDPR(message) ) {
                            channel.close();
                            return;
                        }
                    } else { // all other messages
                        if( request ) {
                            // Builds a success (2001) answer template carrying the request, and
                            // hands it to the output so the application can complete it. Under
                            // shedding it goes back instead as an error answer.
                            final Tuple answerTuple = diameterConfiguration.getDictionary().getMessageComposer().createAnswerMessage(
                                    message,
                                    socketId,
                                    applicationId,
                                    commandCode,
                                    getLocalHostAddresses(),
                                    diameterConfiguration.getOriginHost(),
                                    diameterConfiguration.getOriginRealm(),
                                    diameterConfiguration.getFirmwareVersion(),
                                    diameterConfiguration.getVendorId(),
                                    diameterConfiguration.getProductName(),
                                    2001L, // Success result code.
                                    null,
                                    null,
                                    "request" );

                            // The rate controller is asked once per request with the receive time;
                            // SHED answers immediately with the configured rate-control result
                            // instead of forwarding.
                            if (diameterClientRateController != null
                                    && diameterClientRateController.rateControl(this, receivedTimeNano) == DiameterConfiguration.RateControlType.SHED) {
                                sendShedMessage(answerTuple);
                            } else if (!sendOutput(answerTuple, applicationId, commandCode)) {
                                logger.info("Message Request for Application: [" + applicationId + "] Code[" + commandCode + "] was not handled");
                            }

                        } else { // This is an answer
                            // Answers that the rate controller sheds are dropped without any
                            // status report.
                            if (diameterClientRateController == null
                                    || (diameterClientRateController != null && diameterClientRateController.rateControl(this, receivedTimeNano) != DiameterConfiguration.RateControlType.SHED)) {

                                if (!sendOutput(message, applicationId, commandCode) && commandCode != DiameterCommon.COMMAND_CODE_DW) { // 280 are inbound DWR responses for watchdog,
                                                                                                               // we should not complain
                                    logger.info("Message Answer for Application: [" + applicationId + "] Code[" + commandCode + "] was not handled");
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Errors after the header parsed successfully are reported with the message's
                    // ids. Only requests get a failure answer, and the loop then moves on to the
                    // next message.
                    readErrorStatus(statusPort, e, "Error parsing message: ", socketId, applicationId, commandCode, request, recordsRead, length, readBuffer.position(), readBuffer.remaining(), startPos, remaining);
                    if( request ) {
                        sendFailureMessage(e);
                    }
                }
            } catch (final StreamBaseException | ParseException e) {
                // report the exception an continue
                readErrorStatus(statusPort, e, "Error parsing message header: ", socketId, null, null, request, recordsRead, length, readBuffer == null ? null : readBuffer.position(), readBuffer == null ? null : readBuffer.remaining(), startPos, remaining);
                if( request ) {
                    sendFailureMessage(e);
                }
            }
            // Disconnects before touching the position or compacting; any later messages in the
            // buffer are abandoned.
            if (shouldDisconnect) {
                disconnect();
                return;
            }

            // Reset the buffer to the start location of the next message header
            readBuffer.position(startPos + length);
            length = MsgHeader.getLength(readBuffer);
        }
        // Reached when no further length can be read; compact keeps any leftover header bytes and
        // returns the buffer to write mode.
        readBuffer.compact();
    }

    /**
     * Publishes one ERROR status with a fixed set of name/value pairs; null arguments become empty
     * strings, and header and message text appear only when the exception is a ParseException that
     * carries them.
     */
    public static void readErrorStatus(final StatusPort statusPort, final Exception e, final String errorMessage, final String socketId, final Long applicationId, final Integer commandCode, final Boolean request, final Integer recordsRead, final Integer length, final Integer position, final Integer remaining, final Integer startPos, final Integer startRemaining) {
        statusPort.onStatus(LogLevel.ERROR, true, e, "Read Error", new String[] {
                "Error", (errorMessage + e.getMessage()),
                "SocketIdentifier", socketId,
                "ApplicationId", "" + (applicationId == null ? "" : applicationId),
                "CommandCode", "" + (commandCode == null ? "" : commandCode),
                "RecordIndex", "" + (recordsRead == null ? "" : recordsRead),
                "MessageLength", "" +(length == null ? "" : length),
                "BufferPosition", "" + (position == null ? "" : position),
                "BufferRemaining", "" + (remaining == null ? "" : remaining),
                "StartBufferPosition", "" + (startPos == null ? "" : startPos),
                "StartBufferRemaining", "" + (startRemaining == null ? "" : startRemaining),
                "isRequest", request ==  null ? "" : (request + ""),
                "MessageHeader", e instanceof ParseException && (((ParseException)e).getHeaderTuple() != null) ? ((ParseException)e).getHeaderTuple().toString(true) : "",
                "Message", e instanceof ParseException && (((ParseException)e).getMessageTuple() != null) ? ((ParseException)e).getMessageTuple().toString(true) : "" });
    }

    /**
     * Turns a processing error into an answer to the peer. A ParseException supplies its result
     * code, session id, failed AVPs and header ids so the answer matches the request; any other
     * exception yields result code 5012 with an empty session id and no ids.
     */
    public void sendFailureMessage(final Exception error) {
        try {
            if (error instanceof ParseException) {
                java.util.List<AVP> failedAVPs = ((ParseException) error).getFailedAVP() != null ? Arrays.asList(((ParseException) error).getFailedAVP()) : null;
                Long applicationId = null;
                Integer commandCode = null;
                Boolean proxiable = null;
                String sessionId = ((ParseException) error).getSessionId();
                Integer hopByHope = null;
                Integer endToEnd = null;
                // Without a header tuple the ids stay null and the overload below substitutes -1
                // for hop-by-hop and end-to-end.
                if (((ParseException) error).getHeaderTuple() != null) {
                    applicationId = MsgHeader.getApplicationId(((ParseException) error).getHeaderTuple());
                    commandCode = MsgHeader.getCommandCode(((ParseException) error).getHeaderTuple());
                    endToEnd = MsgHeader.getEndToEnd(((ParseException) error).getHeaderTuple());
                    hopByHope = MsgHeader.getHopByHop(((ParseException) error).getHeaderTuple());
                    proxiable = MsgHeader.getProxiable(((ParseException) error).getHeaderTuple());
                }
                sendFailureMessage(sessionId, ((ParseException) error).getResultCode(), error == null ? "Unknown" : error.getMessage(), applicationId, commandCode, proxiable, hopByHope, endToEnd, failedAVPs);
            } else {
                sendFailureMessage("", 5012L, error == null ? "Unknown" : error.getMessage(), null, null, null, null, null, null);
            }
        } catch (BufferOverflowException | StreamBaseException e2) {
            readErrorStatus(statusPort, e2, "Error sending failure message: " + e2.getMessage(), socketId, null, null, false, null, null, readBuffer == null ? null : readBuffer.position(), readBuffer == null ? null : readBuffer.remaining(), null, null);
        }
    }

    /**
     * Builds a tuple of the generic error schema (application and command -1), fills the answer
     * header and message through fillMessageDefaults, then routes it like any other outbound
     * message.
     */
    public void sendFailureMessage(String failureSessionId, final long errorCode, final String errorMessage, final Long applicationId, final Integer commandCode, final Boolean proxiable, final Integer hopByHope, final Integer endToEnd, final java.util.List<AVP> failedAVPs) {
        try {
            final Tuple errorTuple = diameterConfiguration.getDictionary().getSchema( -1L, -1).createTuple();
            final Tuple answerTuple = errorTuple.getAllocatedTuple("answerMessage");
            final Tuple answerMessageTuple = answerTuple.getAllocatedTuple("message");
            final Tuple answerHeaderTuple = answerTuple.getAllocatedTuple("header");
            // The proxiable flag is copied only when the failing request's header was known.
            if (proxiable != null) {
                MsgHeader.setProxiable(answerHeaderTuple, proxiable);
            }
            errorTuple.setString("socketIdentifier", socketId);
            // Marked as received-request / sent-answer so that write treats the tuple as an
            // answer.
            errorTuple.setString("receiveType", "request");
            errorTuple.setString("sendType", "answer");
            final long receivedTimeMillis = System.currentTimeMillis();
            // No message was actually received for this tuple, so both received-time fields hold
            // the time the answer is built.
            errorTuple.setTimestamp("receivedTime", Timestamp.msecs( 0L, receivedTimeMillis));
            errorTuple.setLong("receivedTimeNanoSeconds", System.nanoTime());
            // The error flag is set only when failed AVPs are given; otherwise only the result
            // code marks the failure.
            if (failedAVPs != null) {
                MsgHeader.setError(answerHeaderTuple, true);
            }

            diameterConfiguration.getDictionary().getMessageComposer().fillMessageDefaults( null, failureSessionId, applicationId, commandCode, false, getLocalHostAddresses(), diameterConfiguration.getOriginHost(), diameterConfiguration.getOriginRealm(), diameterConfiguration.getFirmwareVersion(), diameterConfiguration.getVendorId(), diameterConfiguration.getProductName(), (hopByHope == null ? -1 : hopByHope), (endToEnd == null ? -1 : endToEnd), errorCode, errorMessage, failedAVPs, false, diameterConfiguration.getDictionary().getCommand( -1L, -1), answerHeaderTuple, answerMessageTuple);

            // When the generic error command is exposed the application receives the tuple instead
            // of it being written directly.
            if( isApplicationCommandExposed(-1L, -1) ) {
                sendOutput(errorTuple, -1, -1);
            } else {
                write(errorTuple);
            }
        } catch (BufferOverflowException | StreamBaseException | ComposeException e2) {
            readErrorStatus(statusPort, e2, "Error sending failure message: " + e2.getMessage(), socketId, null, null, false, null, null, readBuffer == null ? null : readBuffer.position(), readBuffer == null ? null : readBuffer.remaining(), null, null);
        }
    }

    /**
     * Rewrites a prepared answer in place as a rate-control rejection. It sets the error flag,
     * then the configured result code and Failed-AVP list when the message schema has those
     * fields, and always writes it directly.
     */
    private void sendShedMessage(final Tuple tuple) {
        // Stay 0 in the status report if reading the header fails before they are set.
        long applicationId = 0;
        int commandCode = 0;
        try {
            final Tuple answerTuple = tuple.getTuple("answerMessage");
            final Tuple answerMessageTuple = answerTuple.getTuple("message");
            final Tuple answerHeaderTuple = answerTuple.getTuple("header");
            applicationId = MsgHeader.getApplicationId(answerHeaderTuple);
            commandCode = MsgHeader.getCommandCode(answerHeaderTuple);
            answerHeaderTuple.setBoolean("error", true);
            if (answerMessageTuple.getSchema().hasField("Result_Code")) {
                answerMessageTuple.setLong("Result_Code", diameterConfiguration.getRateControlResultCode());
            }
            if (answerMessageTuple.getSchema().hasField("Failed_AVP")) {
                final java.util.List<AVP> failedAVPs = new java.util.ArrayList<AVP>();
                // Configured AVPs that the dictionary does not know are skipped, so the list can
                // end up empty.
                for (final DiameterConfiguration.DiameterConfigurationRateControlAVP rateControlAVP : diameterConfiguration.getRateControlAVP()) {
                    final AVP avp = diameterConfiguration.getDictionary().getAvp(rateControlAVP.getVendor(), rateControlAVP.getCode());
                    if (avp != null) {
                        failedAVPs.add(avp);
                    }
                }
                answerMessageTuple.setList("Failed_AVP", diameterConfiguration.getDictionary().getMessageComposer().createFailedAVP(failedAVPs));
            }
            write(tuple);
        } catch (BufferOverflowException | StreamBaseException e) {
            readErrorStatus(statusPort, e, "Error sending shed message: " + e.getMessage(), socketId, applicationId, commandCode, false, null, null, readBuffer == null ? null : readBuffer.position(), readBuffer == null ? null : readBuffer.remaining(), null, null);
        }
    }

    /**
     * Builds the CER from this connection's identity and a fresh pair of ids, and sends it
     * directly unless CER is exposed to the application. Composition failures are rethrown for
     * channelActive to handle.
     */
    public void sendCER() throws Exception {
        try {
            final Tuple tuple = diameterConfiguration.getDictionary().getMessageComposer().createCER(
                    socketId,
                    sessionId,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    getNextHopByHop(),
                    getNextEndToEnd(),
                    false,
                    // errorMessage can be an empty string - will not be used with
                    // error is
                    // false
                    ""
                    );
            if( isApplicationCommandExposed(DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_CE) ){
                sendOutput(tuple, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_CE);
            } else {
                write(tuple);
            }
        } catch (TupleException | BufferOverflowException | ComposeException e) {
            throw new Exception("Error sending CER: " + e.getMessage(), e);
        }
    }

    /**
     * Validates an incoming CER, then answers with an error CEA, a no-common-application CEA or a
     * success CEA. It returns false only when building or sending that answer throws, which makes
     * channelRead close the channel.
     */
    private boolean handleCER(final Tuple tuple, final int startReadPos, final int commandCode, final long applicationId) {
        boolean failValidation = false;
        boolean tooManyOccurrences = false;
        String errorMessage = "";
        long resultCode = 0;
        java.util.List<AVP> failedAVP = new java.util.ArrayList<AVP>();
        boolean authenticated = true;
        try {
            // If the CER message received is invalid, a CEA is sent with the corresponding error code
            // and the Failed-AVP containing the missing or wrong AVP.
            hostIpAddresses = diameterConfiguration.getDictionary().getMessageParser().getHostIpAddress(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            // A null and an empty list are both treated as a missing Host-IP-Address.
            if (hostIpAddresses == null || hostIpAddresses.size() == 0) {
                failValidation = true;
                errorMessage += "Missing hostIPAddress ";
                failedAVP.add(diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_HOST_IP_ADDRESS));
            }
            final Long vendorId = diameterConfiguration.getDictionary().getMessageParser().getVendorId(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            if (vendorId == null) {
                failValidation = true;
                errorMessage += "Missing vendorId ";
                failedAVP.add(diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_VENDOR_ID));
            }
            final String productName = diameterConfiguration.getDictionary().getMessageParser().getProductName(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            if (Util.isEmpty(productName)) {
                failValidation = true;
                errorMessage += "Missing productName ";
                failedAVP.add(diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_PRODUCT_NAME));
            }
            final java.util.List<Tuple> vendorSpecificApplicationId = diameterConfiguration.getDictionary().getMessageParser().getVendorSpecificApplicationId(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            if (vendorSpecificApplicationId != null) {
                // The scan stops at the first bad Vendor-Specific-Application-Id group, so only
                // one such AVP is ever listed in Failed-AVP.
                for (final Tuple vspTuple : vendorSpecificApplicationId) {
                    final Long vspAuthApplicationId = diameterConfiguration.getDictionary().getMessageParser().getAuthApplicaitonId(vspTuple);
                    final Long vspAcctApplicationId = diameterConfiguration.getDictionary().getMessageParser().getAcctApplicaitonId(vspTuple);
                    if ((vspAuthApplicationId == null) && (vspAcctApplicationId == null)) {
                        failValidation = true;
                        errorMessage += "Missing both acctApplicationId and authApplicationId on vendorSpecificApplicationId AVP ";
                        failedAVP.add(diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_VENDOR_SPECIFIC_APPLICATION_ID));
                        break;
                    } else if (vspAuthApplicationId != null && vspAcctApplicationId != null) {
                        tooManyOccurrences = true;
                        errorMessage += "Both acctApplicationId and authApplicationId present in the same vendorSpecificApplicationId AVP ";
                        // Rewinds the read buffer to the message start. channelRead later sets the
                        // position to startPos + length, so the loop still advances past this
                        // message.
                        readBuffer.position(startReadPos);
                        failedAVP.add(diameterConfiguration.getDictionary().getAvp(DiameterCommon.CODE_VENDOR_SPECIFIC_APPLICATION_ID));
                        break;
                    }
                }
            }

            // When both flags are set, 5009 wins because it is assigned last. Example: a missing
            // Product-Name plus a group with both ids gives 5009 and lists two failed AVPs.
            if (failValidation) {
                resultCode = 5005L;
            }
            if (tooManyOccurrences) {
                resultCode = 5009L;
            }

            // Authentication is valid if the server value is in the message value.
            final java.util.List<Long> authApplicationId = diameterConfiguration.getDictionary().getMessageParser().getAuthApplicationId(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            if (authApplicationId != null) {
                final java.util.Set<Long> applicationIds = diameterConfiguration.getDictionary().getApplicationIds();
                
                // Authenticated as soon as any listed id is non-null, non-zero and known to the
                // dictionary. Ids before it that fail do not matter, but an empty list leaves
                // authenticated true.
                for (final Long authId : authApplicationId) {
                    if ((authId == null) || (authId == 0) || (!applicationIds.contains(authId))) {
                        authenticated = false;
                    } else {
                        authenticated = true;
                        break;
                    }
                }
            } else {
                authenticated = false;
            }
            // Validation errors take precedence, so an invalid CER is never checked for a common
            // application.
            if (failValidation || tooManyOccurrences) {
                handleInvalidCER(tuple, commandCode, applicationId, resultCode, errorMessage, failedAVP);
            } else {
                if (!authenticated) {
                    handleNonAuthenticatedCER(tuple, commandCode, applicationId);
                } else {
                    handleValidCER(tuple, commandCode, applicationId);
                }
            }
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "CER Error", new String[] { "Error", "Error handling CER message: " + e.getMessage(), "ErrorCode", "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
    }

    /**
     * Reports the validation failure on the status port, then answers with a CEA carrying the
     * chosen result code, the accumulated message and the failed AVPs.
     */
    private void handleInvalidCER(final Tuple tuple, final int commandCode, final long applicationId, final long resultCode, final String errorMessage, final java.util.List<AVP> failedAVP) throws Exception {
        statusPort.onStatus(LogLevel.ERROR, true, null, "CER Error", new String[] { "Error", "CER Message Validation Failed: " + errorMessage, "ErrorCode", resultCode + "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
        try {
            final Tuple ceaTuple = diameterConfiguration.getDictionary().getMessageComposer().createCEA(
                    tuple,
                    socketId,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    resultCode,
                    errorMessage,
                    failedAVP,
                    "request"
                    );
            if( isApplicationCommandExposed(applicationId, commandCode) ){
                sendOutput(ceaTuple, applicationId, commandCode);
            } else {
                write(ceaTuple);
            }
        } catch (TupleException | BufferOverflowException | ComposeException e) {
            throw new Exception("Error sending CEA: " + e.getMessage(), e);
        }
    }

    /**
     * Answers with the no-common-application result and no failed AVPs. The reported id is the CER
     * header's application id, not the Auth-Application-Id values that were checked.
     */
    private void handleNonAuthenticatedCER(final Tuple tuple, final int commandCode, final long applicationId) throws Exception {
        final String errorMessage = String.format("authentication error: applicationId [%s] not recognized", applicationId);
        final int errorCode = DiameterCommon.DIAMETER_NO_COMMON_APPLICATION;
        statusPort.onStatus(LogLevel.ERROR, true, null, "CER Error", new String[] { "Error", "CER Message Validation Failed: " + errorMessage, "ErrorCode", errorCode + "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
        try {
            final Tuple ceaTuple = diameterConfiguration.getDictionary().getMessageComposer().createCEA(
                    tuple,
                    socketId,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    errorCode,
                    errorMessage,
                    null,
                    "request"
                    );
            if( isApplicationCommandExposed(applicationId, commandCode) ){
                sendOutput(ceaTuple, applicationId, commandCode);
            } else {
                write(ceaTuple);
            }
        } catch (TupleException | BufferOverflowException | ComposeException e) {
            throw new Exception("Error sending CEA: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a success CEA and only then marks the exchange complete, so a composition failure
     * leaves watchdog requests disabled.
     */
    private void handleValidCER(final Tuple tuple, final int commandCode, final long applicationId) throws Exception {
        if( logger.isTraceEnabled() ) {
            logger.trace("Session '{}' SocketId '{}' Diameter Client Handlers: Host IP Addresses: {}", new Object[]{sessionId, socketId, Utils.join(",", hostIpAddresses)} );
        }
        try {
            final Tuple ceaTuple = diameterConfiguration.getDictionary().getMessageComposer().createCEA(
                    tuple,
                    socketId,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    2001L, // Success result code.
                    null,
                    null,
                    "request"
                    );
            if( isApplicationCommandExposed(applicationId, commandCode)) {
                sendOutput(ceaTuple, applicationId, commandCode);
            } else {
                write(ceaTuple);
            }
            capabilitiesExchangeComplete = true;
        } catch (TupleException | BufferOverflowException | ComposeException e) {
            throw new Exception("Error sending CER: " + e.getMessage(), e);
        }
    }

    /**
     * With CEA exposed, the answer is forwarded whatever its result code and the exchange is
     * marked complete. Otherwise any result other than 2001 is reported and returns false, closing
     * the channel.
     */
    private boolean handleCEA(final Tuple tuple, final int commandCode, final long applicationId) {
        try {
            // Check the resultCode and see if we are ok.
            final Long resultCode = diameterConfiguration.getDictionary().getMessageParser().getResultCode(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
            if( isApplicationCommandExposed( applicationId, commandCode) ) {
                sendOutput(tuple, applicationId, commandCode);
            } else if (resultCode != 2001L) {
                final String errorMessage = diameterConfiguration.getDictionary().getMessageParser().getErrorMessage(diameterConfiguration.getDictionary().getMessageParser().getMessageTuple(tuple));
                statusPort.onStatus(LogLevel.ERROR, true, null, "CEA Error", new String[] { "Error", "CEA Message failed: " + errorMessage, "ResultCode", resultCode + "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
                return false;
            }
            if( resultCode == 2001L ) { // Status information
                statusPort.onStatus(LogLevel.INFO, true, null, "Capabilities-Exchange Complete", new String[] { "ResultCode", resultCode + "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            }
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "CEA Error", new String[] { "Error", "Error handling CEA message: " + e.getMessage(), "ResultCode", "", "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
        capabilitiesExchangeComplete = true;
        return true;
    }

    /**
     * Answers a peer's watchdog request with a DWA; false closes the channel in channelRead.
     */
    private boolean handleDWR(final Tuple tuple) {
        try {
            sendDWA(tuple);
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "DWR Error", new String[] { "Error", "Error handling DWR message: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
    }

    /**
     * Answers a peer's DPR with a DPA. The channel stays open here; closing is left to the peer or
     * to later events.
     */
    private boolean handleDPR(final Tuple tuple) {
        try {
            sendDPA(tuple);
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "DPR Error", new String[] { "Error", "Error handling DPR message: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
    }

    /**
     * Builds a success DPA from the received request; errors are reported and turned into false
     * instead of being thrown.
     */
    private boolean sendDPA(final Tuple tuple) {
        try {
            final Tuple dpaTuple = diameterConfiguration.getDictionary().getMessageComposer().createAnswerMessage(
                    tuple,
                    socketId,
                    DiameterCommon.APPLICATION_ID_BASE,
                    DiameterCommon.COMMAND_CODE_DP,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    2001L, // Success result code.
                    "",
                    null,
                    "request"
                    );
            if( isApplicationCommandExposed( DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP) ) {
                sendOutput(dpaTuple, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DP);
            } else {
                write(dpaTuple);
            }
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "DPA Send Error", new String[] { "Error", "Error sending DPA message: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
    }

    /**
     * Pre-increments before comparing. With a maximum of 3, the first three idle events send DWRs
     * and the fourth returns false so userEventTriggered closes the context, unless an inbound
     * message resets the count first.
     */
    private boolean sendDWR() {
        if( ++numberOfDWRRequestsSent > diameterConfiguration.getMaxDeviceWatchDogRequests() ) {
            // This status call uses the plain (non-error) overload, so an expired watchdog is
            // reported as an ordinary status.
            statusPort.onStatus("Watchdog Timer expired", new String[]{ "NumberOfDWRRequestsSent", "" + numberOfDWRRequestsSent, "SocketIdentifier", socketId });
            return false;
        }
        try {
            final Tuple dwrTuple = diameterConfiguration.getDictionary().getMessageComposer().createRequestMessage(
                    socketId,
                    sessionId,
                    DiameterCommon.APPLICATION_ID_BASE,
                    DiameterCommon.COMMAND_CODE_DW,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    getNextHopByHop(),
                    getNextEndToEnd(),
                    false, // error
                    // errorMessage can be an empty string - will not be used with
                    // error is
                    // false
                    ""
                    );
            if( isApplicationCommandExposed( DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DW) ) {
                sendOutput( dwrTuple, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DW );
            } else {
                write( dwrTuple );
            }
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "DWR Send Error", new String[] { "Error", "Error handling DRW message: " + e.getMessage(), "SocketIdentifier", socketId });
            return false;
        }
    }

    /**
     * Builds a success DWA from the received request and routes it the same way as the other base
     * answers.
     */
    private boolean sendDWA(final Tuple tuple) {
        try {
            final Tuple dwaTuple = diameterConfiguration.getDictionary().getMessageComposer().createAnswerMessage(
                    tuple,
                    socketId,
                    DiameterCommon.APPLICATION_ID_BASE,
                    DiameterCommon.COMMAND_CODE_DW,
                    getLocalHostAddresses(),
                    diameterConfiguration.getOriginHost(),
                    diameterConfiguration.getOriginRealm(),
                    diameterConfiguration.getFirmwareVersion(),
                    diameterConfiguration.getVendorId(),
                    diameterConfiguration.getProductName(),
                    2001L, // Success result code.
                    "",
                    null,
                    "request"
                    );
            if( isApplicationCommandExposed( DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DW) ) {
                sendOutput( dwaTuple, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_DW);
            } else {
                write(dwaTuple);
            }
            return true;
        } catch (final Exception e) {
            statusPort.onStatus(LogLevel.ERROR, true, e, "DWA Send Error", new String[] { "Error", "Error send DWA message: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
            return false;
        }
    }

    /**
     * Delegates to the shared instance with this connection's dictionary and configuration
     * element; the result tells whether an output handled this application and command.
     */
    public boolean sendOutput(final Tuple tuple, long applicationId, final int commandCode) throws StreamBaseException {
        return diameterSharedInstance.sendDiameterOutput(diameterConfiguration.getDictionary(), configElement, tuple, applicationId, commandCode);
    }

    /**
     * Passes a just-written tuple to the shared instance so it can be reported as sent.
     */
    public boolean sendWriteComplete(final Tuple tuple, long applicationId, final int commandCode) throws StreamBaseException {
        return diameterSharedInstance.sendWriteComplete(diameterConfiguration.getDictionary(), configElement, tuple, applicationId, commandCode);
    }

    /**
     * Composes the tuple into writeBuffer and stores the composed size in its header. It then
     * reports write completion and copies the bytes into a new ByteBuf for an asynchronous write
     * whose failure closes the channel.
     */
    public void write(final Tuple tuple) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Session '{}' SocketId '{}' Sending Message: {}", new Object[]{sessionId, socketId, tuple.toString(true)});
            }
            writeBuffer.clear();
            // A tuple without a requestMessage field is the generic error schema; it is treated as
            // an answer with ids -1/-1.
            final boolean errorTuple = !tuple.getSchema().hasField("requestMessage");
            long applicationId = Long.MAX_VALUE;
            int commandCode = Integer.MAX_VALUE;
            try {
                diameterConfiguration.getDictionary().getMessageComposer().compose(writeBuffer, tuple);
                // After composition the position equals the number of bytes written, which becomes
                // the header's length field.
                final int size = writeBuffer.position();
                final boolean request = !errorTuple && tuple.getString("sendType").equals("request");
                final Tuple commandAVPTuple = tuple.getTuple(request ? "requestMessage" : "answerMessage");
                final Tuple headerTuple = commandAVPTuple.getTuple("header");
                headerTuple.setInt("length", size);
            } catch (ComposeException | TupleException | BufferOverflowException | IOException e) {
                statusPort.onStatus(LogLevel.ERROR, true, e, "Write Error", new String[] { "Error", "Error composing message to client: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString()), "ApplicationId", "", "CommandCode", "" });
                // Returning here still runs the finally block, but no bytes are sent and no
                // completion is reported.
                return;
            }

            try {
                final boolean request = !errorTuple && tuple.getString("sendType").equals("request");
                final Tuple commandAVPTuple = tuple.getTuple(request ? "requestMessage" : "answerMessage");
                final Tuple headerTuple = commandAVPTuple.getTuple("header");
                applicationId = errorTuple ? -1 : MsgHeader.getApplicationId(headerTuple);
                commandCode = errorTuple ? -1 : MsgHeader.getCommandCode(headerTuple);
                tuple.setString("socketIdentifier", socketId);
                // Completion is reported once composition succeeds, before the bytes are handed to
                // the channel, so a later socket failure is reported separately by the listener.
                sendWriteComplete(tuple, applicationId, commandCode);
            } catch (final Exception e) {
                statusPort.onStatus(LogLevel.ERROR, true, e, "Write Error", new String[] { "Error", "Error outputting written message: " + e.getMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString()), "ApplicationId", "" + applicationId, "CommandCode", "" + commandCode });
            }
        } finally {
            // Flips to read mode: position 0 and limit at the composed size.
            writeBuffer.flip();
        }
        if( logger.isTraceEnabled() && diameterConfiguration.isOutputRawBinaryInTraceLog() ) {
            final int curPos = writeBuffer.position();
            final byte[] rawData = new byte[ writeBuffer.remaining() ];
            writeBuffer.get( rawData, 0, writeBuffer.remaining() - 1 );
            logger.trace("Session '{}' SocketId '{}' Send Raw Message: {}", new Object[]{sessionId, socketId, rawData} );
            writeBuffer.position( curPos );
        }
        // Position is 0 after the flip, so passing the limit as the length copies exactly the
        // composed message.
        final ByteBuf message = Unpooled.buffer(writeBuffer.remaining());
        message.writeBytes( writeBuffer.array(), writeBuffer.position(), writeBuffer.limit() );
        // A failed write is reported on the status port and the channel is closed
        channel.writeAndFlush(message).addListener((ChannelFutureListener) channelFuture -> {
                if( !channelFuture.isSuccess() ) {
                    statusPort.onStatus(LogLevel.ERROR, true, new Exception(channelFuture.cause()), "Write Error", new String[] { "Error", "Error writing data to client: " + channelFuture.cause().getLocalizedMessage(), "SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString()), "ApplicationId", "", "CommandCode", "" });
                    channelFuture.channel().close();
                }
        });
        // Nothing was consumed from writeBuffer, so compact keeps all bytes; the next write calls
        // clear() before composing anyway.
        writeBuffer.compact(); // The writeBuffer has been flipped, then written. The left over bytes need to be moved to the front just in case there is a partial transfer. 
    }

    /**
     * Formats the remote address as host:port; getHostName may perform a reverse DNS lookup.
     */
    public String humanReadableConnectionString() {
        return String.format("%s:%s", ((InetSocketAddress) channel.remoteAddress()).getHostName(), ((InetSocketAddress) channel.remoteAddress()).getPort());
    }

    /**
     * Returns a one-element set holding the remote peer's IP address in text form.
     */
    public Set<String> getRemoteHostAddresses() {
        final java.util.Set<String> addrs = new java.util.HashSet<String>();
        addrs.add(((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress());
        return addrs;
    }

    /**
     * Returns an empty set when the channel has no local address yet, otherwise the single bound
     * IP address.
     */
    public Set<String> getLocalHostAddresses() {
        final java.util.Set<String> addrs = new java.util.HashSet<String>();
        final InetSocketAddress inetSocketAddress = (InetSocketAddress) channel.localAddress();
        if (inetSocketAddress != null) {
            addrs.add(inetSocketAddress.getAddress().getHostAddress());
        }
        return addrs;
    }

    /**
     * Collects the text form of every address on every network interface, skipping duplicates,
     * loopback addresses unless inclLoopback is set, and non-IPv4 addresses when ipv4Only is set.
     */
    public static Set<String> getAllLocalAddresses(final boolean inclLoopback, final boolean ipv4Only) throws SocketException {
        final java.util.Set<String> saddrs = new java.util.HashSet<String>();
        final Enumeration<java.net.NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (final java.net.NetworkInterface netInf : java.util.Collections.list(nets)) {
            final Enumeration<java.net.InetAddress> addrs = netInf.getInetAddresses();
            for (final java.net.InetAddress addr : java.util.Collections.list(addrs)) {
                if (saddrs.contains(addr.getHostAddress())) {
                    continue;
                }
                if (!inclLoopback && addr.isLoopbackAddress()) {
                    continue;
                }
                if (ipv4Only && addr instanceof Inet4Address == false) {
                    continue;
                }
                saddrs.add(addr.getHostAddress());
            }
        }
        return saddrs;
    }

    public int getReadBytes() {
        return readBytes;
    }

    public int getReadMessages() {
        return readMessages;
    }

    /**
     * The connector, when present, is told first, and then the channel is closed; channelInactive
     * does the unregistering.
     */
    public void disconnect() {
        if (diameterClientConnector != null) {
            diameterClientConnector.requestDisconnect();
        }
        channel.close();
    }
    
    /**
     * Idle events count only after the capabilities exchange. Each one sends a DWR, and the
     * context closes once sendDWR reports that the limit was passed or the send failed.
     */
    @Override
    public void userEventTriggered( final ChannelHandlerContext ctx, final Object evt ) throws Exception {
      if (evt instanceof IdleStateEvent && capabilitiesExchangeComplete) {
          if( logger.isTraceEnabled() ) {
              logger.trace("Session '{}' SocketId '{}' Diameter Client Handlers: WatchDog Timeout with Interval: {}", new Object[]{sessionId, socketId, diameterConfiguration.getWatchDogTimeoutMS()} );
          }
          if( !sendDWR() ) {
              ctx.close();
              return;
          } 
      }
    }
    
    /**
     * Replaces the session id, registers the handler with the shared instance, and with a
     * connector also registers by configuration, reports the connection and sends a CER. A CER
     * failure is reported and disconnects.
     */
    @Override
    public void channelActive( final ChannelHandlerContext ctx ) throws Exception {
        super.channelActive(ctx);
        setSessionId();
        diameterSharedInstance.putClientHandler(this);
        if (diameterClientConnector != null) {
            // diameterClientConnector has to handle how to make this socket connection.
            diameterSharedInstance.addClientHandlerByConfig(configElement, this);
            statusPort.onStatus("Connected", new String[]{ "Host", diameterSharedInstance.getConfiguration(configElement).getHost(), "Port", "" + diameterSharedInstance.getConfiguration(configElement).getPort(), "SocketIdentifier", getSocketId() });
            try {
                sendCER();
            } catch (final Exception e) {
                statusPort.onStatus(LogLevel.ERROR, true, e, "CER Send Error", new String[] { "Error", "Failed to send CER: " + e.getMessage(), "SocketIdentifier", getSocketId() });
                disconnect();
            }
        } else {
            // nothing else to do.
            statusPort.onStatus("Client Connected", new String[] { "Connection", humanReadableConnectionString(), "Host", diameterSharedInstance.getConfiguration(configElement).getHost(), "Port", "" + diameterSharedInstance.getConfiguration(configElement).getPort(), "SocketIdentifier", getSocketId() });
        }
    }
    
    /**
     * Reports the disconnect and removes this handler from the shared instance's registry for its
     * configuration element.
     */
    @Override
    public void channelInactive( final ChannelHandlerContext ctx ) throws Exception {
        super.channelInactive(ctx);
        diameterSharedInstance.getStatusPort(configElement).onStatus("Disconnected", new String[]{ "SocketIdentifier", getSocketId()});
        diameterSharedInstance.removeClientHandler(configElement, this);
    }
}
