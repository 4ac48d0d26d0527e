/*
 * Builds Diameter command tuples from the dictionary's schemas and serialises them to big-endian
 * wire bytes. The CE creators and the generic request and answer creators all funnel into
 * createMessage, which allocates the header and message sub-tuples and hands them to
 * fillMessageDefaults. fillOutputMessage runs the same defaults over a tuple the caller already
 * populated. fillMessageDefaults sets header flags through the dictionary's MsgHeader, then walks
 * the command's AVP list filling Session-Id, origin, result and, for base-application commands,
 * peer-description AVPs. compose checks a finished tuple, writes the header, hands the AVP body to
 * AVPComposer and finally patches the 24-bit message length, with padding measured from a
 * caller-given start position.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.adapter.diameter.dictionary.CommandAVP;
import com.melnodor.sb.adapter.diameter.dictionary.ComposeException;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.adapter.diameter.dictionary.Vendor;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one dictionary and one AVPComposer, both assigned only in the constructor, so a composer
 * stays bound to a single dictionary for its lifetime.
 */
public class MessageComposer {
    /**
     * Source of command layouts, vendor and application lists, and the MsgHeader used to set and
     * write header fields.
     */
    private IDictionary dictionary;
    /**
     * Writes the AVP part of a message in compose; it is constructed with a reference back to this
     * composer.
     */
    private AVPComposer avpComposer;

    public MessageComposer(IDictionary dictionary) {
        this.dictionary = dictionary;
        this.avpComposer = new AVPComposer(this);
    }

    /**
     * Request for the base application's CE command; every other value passes straight through to
     * createRequestMessage.
     */
    public Tuple createCER(String socketId, String sessionId, Set<String> localHostAddresses, String originHost,
            String originRealm, long firmwareVersion, int vendorId, String productName, int hopByHop, int endToEnd,
            boolean reTransmitted, String receiveType) throws TupleException, ComposeException {
        return createRequestMessage(socketId, sessionId, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_CE, localHostAddresses, originHost, originRealm,
                firmwareVersion, vendorId, productName, hopByHop, endToEnd, reTransmitted, receiveType);
    }

    /**
     * Answer to a CE request; hop-by-hop and end-to-end identifiers are taken from requestTuple
     * rather than supplied.
     */
    public Tuple createCEA(Tuple requestTuple, String socketId, Set<String> localHostAddresses, String originHost,
            String originRealm, long firmwareVersion, int vendorId, String productName, long resultCode,
            String errorMessage, List<AVP> failedAVPs, String receiveType) throws TupleException, ComposeException {
        return createAnswerMessage(requestTuple, socketId, DiameterCommon.APPLICATION_ID_BASE, DiameterCommon.COMMAND_CODE_CE, localHostAddresses, originHost, originRealm,
                firmwareVersion, vendorId, productName, resultCode, errorMessage, failedAVPs, receiveType);
    }

    /**
     * Answer-only inputs are passed as neutral values: result code 0, an empty error message and
     * no failed AVPs. Result code 0 lies outside 3000–3999, so it never raises the error flag by
     * itself.
     */
    public Tuple createRequestMessage(String socketId, String sessionId, long applicationId, int commandCode,
            Set<String> localHostAddresses, String originHost, String originRealm, long firmwareVersion, int vendorId,
            String productName, int hopByHop, int endToEnd, boolean reTransmitted, String receiveType)
            throws TupleException, ComposeException {
        return createMessage(null, socketId, sessionId, applicationId, commandCode, true, receiveType,
                localHostAddresses, originHost, originRealm, firmwareVersion, vendorId, productName, hopByHop, endToEnd,
                0L, "", null, reTransmitted);
    }

    /**
     * Requires requestTuple to carry requestMessage.header, because the answer must echo that
     * request's hop-by-hop and end-to-end identifiers.
     */
    public Tuple createAnswerMessage(Tuple requestTuple, String socketId, long applicationId, int commandCode,
            Set<String> localHostAddresses, String originHost, String originRealm, long firmwareVersion, int vendorId,
            String productName, long resultCode, String errorMessage, List<AVP> failedAVPs, String receiveType)
            throws TupleException, ComposeException {
        Tuple requestHeaderTuple = requestTuple.getTuple("requestMessage").getTuple("header");
        int hopByHop = MsgHeader.getHopByHop(requestHeaderTuple);
        int endToEnd = MsgHeader.getEndToEnd(requestHeaderTuple);
        // Session id is passed empty; fillMessageDefaults replaces it with the request's
        // Session-Id when the request carries one. Retransmission is always false for answers.
        return createMessage(requestTuple, socketId, "", applicationId, commandCode, false, receiveType,
                localHostAddresses, originHost, originRealm, firmwareVersion, vendorId, productName, hopByHop, endToEnd,
                resultCode, errorMessage, failedAVPs, false);
    }

    /**
     * Throws before allocating anything when the dictionary has no command for the pair, so
     * callers never receive a half-built tuple for an unknown command.
     */
    private Tuple createMessage(Tuple requestTuple, String socketId, String sessionId, long applicationId,
            int commandCode, boolean request, String receiveType, Set<String> localHostAddresses, String originHost,
            String originRealm, long firmwareVersion, int vendorId, String productName, int hopByHop, int endToEnd,
            long resultCode, String errorMessage, List<AVP> failedAVPs, boolean reTransmitted) throws ComposeException,
            TupleException {
        Command command = this.dictionary.getCommand(applicationId, commandCode);
        if (command == null) {
            throw new ComposeException("Command Code [" + commandCode + "] with Application Id [" + applicationId
                    + "] could not be located in the dictionary");
        }
        // The tuple's shape comes entirely from the command's schema; requestMessage or
        // answerMessage, with its header and message, is allocated here so fillMessageDefaults can
        // write into it.
        Tuple commandTuple = command.getSchema().createTuple();
        commandTuple.setString("socketIdentifier", socketId);
        Tuple raTuple = commandTuple.getAllocatedTuple(request ? "requestMessage" : "answerMessage");
        Tuple messageHeaderTuple = raTuple.getAllocatedTuple("header");
        Tuple messageTuple = raTuple.getAllocatedTuple("message");
        commandTuple.setString("sendType", request ? "request" : "answer");
        commandTuple.setString("receiveType", receiveType);
        // An answer keeps the request's structure and receive timestamps, so the request's session
        // id, proxiable bit and timing stay reachable from the answer. Null fields are skipped
        // rather than copied.
        if ((requestTuple != null) && (!request)) {
            if (!requestTuple.isNull("requestMessage")) {
                commandTuple.setTuple("requestMessage", requestTuple.getTuple("requestMessage"));
            }
            if (!requestTuple.isNull("receivedTime")) {
                commandTuple.setTimestamp("receivedTime", requestTuple.getTimestamp("receivedTime"));
            }
            if (!requestTuple.isNull("receivedTimeNanoSeconds")) {
                commandTuple.setLong("receivedTimeNanoSeconds", requestTuple.getLong("receivedTimeNanoSeconds"));
            }
        }
        // requestTuple is passed through so that defaults can be taken from the original request.
        fillMessageDefaults(requestTuple, sessionId, applicationId, commandCode, request, localHostAddresses,
                originHost, originRealm, firmwareVersion, vendorId, productName, hopByHop, endToEnd, resultCode,
                errorMessage, failedAVPs, reTransmitted, command, messageHeaderTuple, messageTuple);
        return commandTuple;
    }

    /**
     * Applies the same defaults to a tuple the caller already built, reading application id,
     * command code, Result_Code and the retransmission flag back out of it. Error message and
     * failed AVPs stay null, so those AVPs are never written here.
     */
    public void fillOutputMessage(Tuple tuple, String sessionId, Set<String> localHostAddresses, String originHost,
            String originRealm, long firmwareVersion, int vendorId, String productName, int hopByHop, int endToEnd)
            throws ComposeException, NullValueException, TupleException {
        String sendType = tuple.getString("sendType");
        // Any sendType other than request, with case ignored, selects the answer structure.
        boolean request = sendType.equalsIgnoreCase("request");

        Tuple messageStructureTuple = request ? tuple.getTuple("requestMessage") : tuple.getTuple("answerMessage");
        // A missing header is reported as a ComposeException below rather than reaching MsgHeader.
        Tuple messageHeaderTuple = messageStructureTuple.isNull("header") ? null : messageStructureTuple
                .getTuple("header");
        Tuple messageTuple = messageStructureTuple.getTuple("message");
        if (messageHeaderTuple == null) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " header");
        }

        long applicationId = MsgHeader.getApplicationId(messageHeaderTuple);
        int commandCode = MsgHeader.getCommandCode(messageHeaderTuple);
        Long resultCode = null;
        String errorMessage = null;
        List<AVP> failedAVPs = null;
        boolean reTransmitted = false;

        // Result_Code is read only when the message schema defines it; a null value stays null, so
        // the field is left as it is and the error flag is not forced.
        if (messageTuple.getSchema().hasField("Result_Code")) {
            resultCode = messageTuple.isNull("Result_Code") ? null : Long.valueOf(messageTuple.getLong("Result_Code"));
        }

        reTransmitted = messageHeaderTuple.isNull("reTransmitted") ? false : messageHeaderTuple
                .getBoolean("reTransmitted");

        Command command = this.dictionary.getCommand(applicationId, commandCode);
        if (command == null) {
            throw new ComposeException("Command Code [" + commandCode + "] with Application Id [" + applicationId
                    + "] could not be located in the dictionary");
        }

        // The tuple itself is passed as requestTuple, so a Session-Id or proxiable bit already in
        // its requestMessage takes precedence over the given values.
        fillMessageDefaults(tuple, sessionId, applicationId, commandCode, request, localHostAddresses, originHost,
                originRealm, firmwareVersion, vendorId, productName, hopByHop, endToEnd, resultCode, errorMessage,
                failedAVPs, reTransmitted, command, messageHeaderTuple, messageTuple);
    }

    /**
     * Sets the header first, then fills known AVPs in the command's order. Each AVP is written
     * only when its field exists in the message schema, so a layout without that AVP is left
     * unchanged.
     */
    public void fillMessageDefaults(Tuple requestTuple, String sessionId, Long applicationId, Integer commandCode,
            boolean request, Set<String> localHostAddresses, String originHost, String originRealm,
            long firmwareVersion, int vendorId, String productName, int hopByHop, int endToEnd, Long resultCode,
            String errorMessage, List<AVP> failedAVPs, boolean reTransmitted, Command command, Tuple messageHeaderTuple,
            Tuple messageTuple) throws TupleException, NullValueException, ComposeException {
        Schema messageSchema = messageTuple.getSchema();

        // Error flag starts from the header's current value, or false with no header, and is
        // forced on for any result code from 3000 to 3999: 3002 sets it, while 2001 or 5012 keep
        // the header's value.
        boolean errorFlag = messageHeaderTuple == null ? false : MsgHeader.getError(messageHeaderTuple);
        if ((resultCode != null) && (resultCode.longValue() >= 3000L) && (resultCode.longValue() < 4000L)) {
            errorFlag = true;
        }
        Boolean proxiable = null;
        // With no request message, the header's own proxiable value wins, else the command's
        // default. When a request message is present, the branch below replaces this with the
        // request header's value or, if that is null, the command's default.
        proxiable = messageHeaderTuple == null ? Boolean.valueOf(command.isProxiable()) : messageHeaderTuple
                .isNull("proxiable") ? Boolean.valueOf(command.isProxiable()) : Boolean.valueOf(messageHeaderTuple
                .getBoolean("proxiable"));
        if ((requestTuple != null) && (requestTuple.getSchema().hasField("requestMessage"))
                && (!requestTuple.isNull("requestMessage"))) {
            Tuple requestMessage = requestTuple.getTuple("requestMessage");
            proxiable = requestMessage.getTuple("header").isNull("proxiable") ? Boolean.valueOf(command.isProxiable())
                    : Boolean.valueOf(requestMessage.getTuple("header").getBoolean("proxiable"));
        }
        // Retransmission is marked only on requests without the error flag; a retransmitted
        // request carrying result code 3004 goes out unmarked.
        this.dictionary.getMsgHeader().setMsgHeaderTuple(messageHeaderTuple, request, proxiable, errorFlag,
                (reTransmitted) && (request) && (!errorFlag), commandCode, applicationId, hopByHop, endToEnd);

        // Null ids become -1; the -1/-1 pair is treated below like a base-application command, so
        // the base defaults are filled for it too.
        applicationId = applicationId == null ? -1L : applicationId.longValue();
        commandCode = commandCode == null ? -1 : commandCode.intValue();
        // AVPs whose maximum repetition is 0 are not allowed in this message and are skipped.
        for (AVP avp : request ? command.getRequest().getAVPs() : command.getAnswer().getAVPs()) {
            if (avp.getRepetition().getMax() == 0) {
                continue;
            }
            // A supplied value replaces whatever the tuple already held for that field; a null
            // resultCode leaves Result_Code untouched.
            if ((avp.getCode() == DiameterCommon.CODE_RESULT_CODE) && (resultCode != null) && (messageSchema.hasField(avp.getName()))) {
                messageTuple.setLong(avp.getName(), resultCode.longValue());
            }
            // Session-Id is written whenever the schema has it: the request's value when
            // available, otherwise sessionId, which may be empty.
            if ((avp.getCode() == DiameterCommon.CODE_SESSION_ID) && (messageSchema.hasField(avp.getName()))) {
                messageTuple.setString(avp.getName(),
                        getSessionIdFromRequestOrUseGivenSessionId(requestTuple, sessionId, avp));
            }
            if ((avp.getCode() == DiameterCommon.CODE_ERROR_MESSAGE) && (!Util.isEmpty(errorMessage)) && (messageSchema.hasField(avp.getName()))) {
                messageTuple.setString(avp.getName(), errorMessage);
            }
            // Failed AVPs are written only for a non-empty list; null or empty leaves the field
            // alone.
            if ((avp.getCode() == DiameterCommon.CODE_FAILED_AVP) && (failedAVPs != null) && (failedAVPs.size() > 0)
                    && messageSchema.hasField(avp.getName())) {
                messageTuple.setList(avp.getName(), createFailedAVP(failedAVPs));
            }
            if ((avp.getCode() == DiameterCommon.CODE_ORIGIN_HOST) && (!Util.isEmpty(originHost)) && (messageSchema.hasField(avp.getName()))) {
                messageTuple.setString(avp.getName(), originHost);
            }
            if ((avp.getCode() == DiameterCommon.CODE_ORIGIN_REALM) && (!Util.isEmpty(originRealm)) && (messageSchema.hasField(avp.getName()))) {
                messageTuple.setString(avp.getName(), originRealm);
            }

            // Peer-description AVPs are filled only for base-application commands listed in
            // BaseMsgCodes, or for the -1/-1 pair produced from null ids.
            if ((((applicationId.longValue() == DiameterCommon.APPLICATION_ID_BASE) && (DiameterCommon.BaseMsgCodes.contains(commandCode))) || ((applicationId
                    .longValue() == -1L) && (commandCode == -1)))) {
                if ((avp.getCode() == DiameterCommon.CODE_HOST_IP_ADDRESS) && (messageSchema.hasField(avp.getName()))) {
                    // Addresses are copied into a new list in the set's iteration order; a null
                    // set makes the ArrayList constructor throw NullPointerException.
                    messageTuple.setList(avp.getName(), new ArrayList<String>(localHostAddresses));
                }
                if ((avp.getCode() == DiameterCommon.CODE_VENDOR_ID) && (messageSchema.hasField(avp.getName()))) {
                    messageTuple.setLong(avp.getName(), vendorId);
                }
                if ((avp.getCode() == DiameterCommon.CODE_FIRMWARE_REVISION) && (messageSchema.hasField(avp.getName()))) {
                    messageTuple.setLong(avp.getName(), firmwareVersion);
                }
                if ((avp.getCode() == DiameterCommon.CODE_PRODUCT_NAME) && (!Util.isEmpty(productName)) && (messageSchema.hasField(avp.getName()))) {
                    messageTuple.setString(avp.getName(), productName);
                }
                if ((avp.getCode() == DiameterCommon.CODE_SUPPORTED_VENDOR_ID) && (messageSchema.hasField(avp.getName()))) {
                    messageTuple.setList(avp.getName(), this.dictionary.getVendorIds());
                }
                if ((avp.getCode() == DiameterCommon.CODE_INBAND_SECURITY_ID) && (messageSchema.hasField(avp.getName()))) {
                    // Inband security is always a single-element list holding NO_INBAND_SECURITY.
                    messageTuple.setList(avp.getName(), Arrays.asList(new Integer[] { Integer.valueOf(DiameterCommon.NO_INBAND_SECURITY) }));
                }
                if ((avp.getCode() == DiameterCommon.CODE_AUTH_APPLICATION_ID) && (messageSchema.hasField(avp.getName()))) {
                    messageTuple.setList(avp.getName(), getApplicationIdsFromDictionary(this.dictionary));
                }
                if ((avp.getCode() == DiameterCommon.CODE_VENDOR_SPECIFIC_APPLICATION_ID) && (messageSchema.hasField(avp.getName()))) {
                    // One grouped tuple per application that the dictionary maps to a vendor.
                    messageTuple.setList(avp.getName(), createVendorSpecificTupleList(messageSchema, avp));
                }
                if ((avp.getCode() == DiameterCommon.CODE_DISCONNECT_CAUSE) && (messageSchema.hasField(avp.getName()))) {
                    // A fixed cause string is written whenever the schema has this AVP.
                    messageTuple.setString(avp.getName(), "DO_NOT_WANT_TO_TALK_TO_YOU");
                }
            }
        }
    }

    /**
     * The element schema comes from the list field's element type, so each new tuple matches the
     * grouped AVP layout. Only the Vendor-Id and Auth-Application-Id children are set, from the
     * vendor's code and the map key; other children stay unset. An empty map gives an empty list.
     */
    private ArrayList<Tuple> createVendorSpecificTupleList(Schema messageSchema, AVP avp) throws TupleException,
            NullValueException {
        ArrayList<Tuple> vendorSpecificTuples = new ArrayList<Tuple>();
        for (Map.Entry<Long, Vendor> entry : this.dictionary.getVendorForApplication().entrySet()) {
            Tuple vendorSpecificTuple = messageSchema.getField(avp.getName()).getCompleteDataType().getElementType()
                    .getSchema().createTuple();
            for (AVP vendorSpecificavp : avp.getAVPs()) {
                if (vendorSpecificavp.getCode() == DiameterCommon.CODE_VENDOR_ID) {
                    vendorSpecificTuple.setLong(vendorSpecificavp.getName(), entry.getValue().getCode());
                }
                if (vendorSpecificavp.getCode() == DiameterCommon.CODE_AUTH_APPLICATION_ID) {
                    vendorSpecificTuple.setLong(vendorSpecificavp.getName(), entry.getKey().longValue());
                }
            }
            vendorSpecificTuples.add(vendorSpecificTuple);
        }

        return vendorSpecificTuples;
    }

    /**
     * Copies the ids into a fresh list, so the list handed to the tuple is separate from whatever
     * getApplicationIds returns.
     */
    private ArrayList<Long> getApplicationIdsFromDictionary(IDictionary dictionary) {
        ArrayList<Long> applicationIds = new ArrayList<Long>();
        for (Long entry : dictionary.getApplicationIds()) {
            applicationIds.add(entry);
        }
        return applicationIds;
    }

    /**
     * Builds one tuple per failed AVP with the shared failed-AVP schema, keeping input order.
     * vendorId and data are set only when present, so an AVP with no vendor and no data yields
     * only code, length and mandatory bit.
     */
    public List<Tuple> createFailedAVP(List<AVP> failedAVPs) throws TupleException, NullValueException {
        List<Tuple> failedAVPCodes = new ArrayList<Tuple>();
        for (AVP failedAVP : failedAVPs) {
            Tuple failedAVPTuple = AVP.getFailedAVPSchema().createTuple();
            failedAVPTuple.setInt("code", failedAVP.getCode());
            if (failedAVP.getVendor() != null) {
                failedAVPTuple.setInt("vendorId", failedAVP.getVendor().getCode());
            }
            failedAVPTuple.setInt("length", failedAVP.getLength());
            failedAVPTuple.setBoolean("mandatory", failedAVP.getMandatoryBit());
            if (failedAVP.getData() != null) {
                failedAVPTuple.setBlobBuffer("data", ByteArrayView.makeCopiedView(failedAVP.getData()));
            }
            failedAVPCodes.add(failedAVPTuple);
        }
        return failedAVPCodes;
    }

    /**
     * Prefers a Session-Id already inside the request's message, matched by the AVP's field name;
     * any missing or null level falls back to the given sessionId.
     */
    private String getSessionIdFromRequestOrUseGivenSessionId(Tuple requestTuple, String sessionId, AVP avp)
            throws TupleException, NullValueException {
        if ((requestTuple != null) && (requestTuple.getSchema().hasField("requestMessage"))
                && (!requestTuple.isNull("requestMessage"))) {
            Tuple requestMessageTuple = requestTuple.getTuple("requestMessage");
            if (!requestMessageTuple.isNull("message")) {
                Tuple reqeustMessageMessageTuple = requestMessageTuple.getTuple("message");
                if ((reqeustMessageMessageTuple.getSchema().hasField(avp.getName()))
                        && (!reqeustMessageMessageTuple.isNull(avp.getName()))) {
                    sessionId = reqeustMessageMessageTuple.getString(avp.getName());
                }
            }
        }
        return sessionId;
    }

    /**
     * Serialises a complete command tuple at the buffer's current position. Checks run in order:
     * sendType, message structure, message, header, command code, application id, so the first
     * missing piece is the one named in the error.
     */
    public void compose(ByteBuffer bytes, Tuple commandTuple) throws TupleException, IOException,
            BufferOverflowException, ComposeException {
        if (commandTuple.isNull("sendType")) {
            throw new ComposeException("Missing sendType flag");
        }
        // Exact match only: any other sendType, including a different letter case, composes an
        // answer.
        boolean request = commandTuple.getString("sendType").equals("request");
        if (commandTuple.isNull(request ? "requestMessage" : "answerMessage")) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " field");
        }
        Tuple commandAVPTuple = commandTuple.getTuple(request ? "requestMessage" : "answerMessage");
        if (commandAVPTuple.isNull("message")) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " message field");
        }
        Tuple commandAVPMessageTuple = commandAVPTuple.getTuple("message");
        if (commandAVPTuple.isNull("header")) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " header");
        }
        Tuple headerTuple = commandAVPTuple.getTuple("header");
        if (headerTuple.isNull("commandCode")) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " command code");
        }
        int commandCode = MsgHeader.getCommandCode(headerTuple);
        if (headerTuple.isNull("applicationId")) {
            throw new ComposeException("Missing " + (request ? "requestMessage" : "answerMessage") + " application Id");
        }
        long applicationId = MsgHeader.getApplicationId(headerTuple);

        // The start position is taken before the header, so fixLength covers header plus AVPs and
        // padding aligns to the message start.
        int messageStartPos = bytes.position();
        // A tuple whose schema has no requestMessage field is looked up under -1/-1 instead of its
        // header ids.
        boolean errorTuple = !commandTuple.getSchema().hasField("requestMessage");
        Command command = this.dictionary.getCommand(errorTuple ? -1L : MsgHeader.getApplicationId(headerTuple),
                errorTuple ? -1 : MsgHeader.getCommandCode(headerTuple));
        if (command == null) {
            throw new ComposeException("Unable to find " + (request ? "requestMessage" : "answerMessage")
                    + " command for applicationId[" + applicationId + "] and command code[" + commandCode + "]");
        }
        CommandAVP commandAVP = request ? command.getRequest() : command.getAnswer();

        // The header is written before the AVPs; fixLength later overwrites its length bytes, so
        // the header must reserve them.
        this.dictionary.getMsgHeader().composeHeader(bytes, headerTuple);
        // Inner failures are rewrapped with the application id and command code, keeping the cause
        // and the failing AVP.
        try {
            this.avpComposer.compose(commandAVP, commandAVPMessageTuple, bytes, messageStartPos, this.dictionary);
        } catch (ComposeException e) {
            throw new ComposeException(String.format("Error composing message for applicationId [%s] and command [%s]: %s",
                    new Object[] { Long.valueOf(applicationId), Integer.valueOf(commandCode), e.getMessage() }), e,
                    e.getAVP());
        }
        // Runs last, once the final position and so the full length is known.
        fixLength(bytes, messageStartPos);
    }

    /**
     * Writes the total length as 24 bits at startPos+1, after the first header byte, then restores
     * the position. A 92-byte message gives 00 00 5C; lengths above 16777215 lose their top bits.
     */
    private void fixLength(ByteBuffer bytes, int startPos) {
        int curPos = bytes.position();
        int length = curPos - startPos;
        bytes.position(startPos + 1);
        bytes.put((byte) (length >> 16 & 0xFF));
        bytes.put((byte) (length >> 8 & 0xFF));
        bytes.put((byte) (length & 0xFF));

        bytes.position(curPos);
    }

    /**
     * Big-endian 32-bit write, most significant byte first: 258 becomes 00 00 01 02.
     */
    public void composeInt(ByteBuffer bytes, int value) throws BufferOverflowException {
        bytes.put((byte) (value >> 24 & 0xFF));
        bytes.put((byte) (value >> 16 & 0xFF));
        bytes.put((byte) (value >> 8 & 0xFF));
        bytes.put((byte) (value & 0xFF));
    }

    /**
     * Keeps only the low 32 bits of value, so 4294967295 writes FF FF FF FF and any higher bits
     * are dropped.
     */
    public void composeUnsignedInt32(ByteBuffer bytes, long value) throws BufferOverflowException {
        bytes.put((byte) ((int) (value >> 24 & 0xFF)));
        bytes.put((byte) ((int) (value >> 16 & 0xFF)));
        bytes.put((byte) ((int) (value >> 8 & 0xFF)));
        bytes.put((byte) ((int) (value & 0xFF)));
    }

    /**
     * Low 24 bits only, big-endian: 70000 becomes 01 11 70.
     */
    public void composeInt24(ByteBuffer bytes, int value) throws BufferOverflowException {
        bytes.put((byte) (value >> 16 & 0xFF));
        bytes.put((byte) (value >> 8 & 0xFF));
        bytes.put((byte) (value & 0xFF));
    }

    public void composeByte(ByteBuffer bytes, byte value) throws BufferOverflowException {
        bytes.put((byte) (value & 0xFF));
    }

    /**
     * Big-endian 64-bit write, eight bytes starting from the top byte.
     */
    public void composeLong(ByteBuffer bytes, long value) throws BufferOverflowException {
        bytes.put((byte) ((int) (value >> 56 & 0xFF)));
        bytes.put((byte) ((int) (value >> 48 & 0xFF)));
        bytes.put((byte) ((int) (value >> 40 & 0xFF)));
        bytes.put((byte) ((int) (value >> 32 & 0xFF)));
        bytes.put((byte) ((int) (value >> 24 & 0xFF)));
        bytes.put((byte) ((int) (value >> 16 & 0xFF)));
        bytes.put((byte) ((int) (value >> 8 & 0xFF)));
        bytes.put((byte) ((int) (value & 0xFF)));
    }

    /**
     * Sends the IEEE 754 bit pattern as a 32-bit integer: 1.0f becomes 3F 80 00 00.
     */
    public void composeFloat(ByteBuffer bytes, float value) throws BufferOverflowException {
        composeInt(bytes, Float.floatToIntBits(value));
    }

    /**
     * Same approach for double, through its 64-bit bit pattern.
     */
    public void composeDouble(ByteBuffer bytes, double value) throws BufferOverflowException {
        composeLong(bytes, Double.doubleToLongBits(value));
    }

    /**
     * Writes the raw bytes and zero-pads; the caller supplies the encoding.
     */
    public void composeOctetString(ByteBuffer bytes, int messageStartPos, byte[] value) throws IOException,
            BufferOverflowException {
        bytes.put(value);
        pad(bytes, messageStartPos);
    }

    public void composeUTF8String(ByteBuffer bytes, int messageStartPos, byte[] value) throws IOException,
            BufferOverflowException {
        bytes.put(value);
        pad(bytes, messageStartPos);
    }

    public void composeAddress(ByteBuffer bytes, String value, int messageStartPos) throws IOException,
            BufferOverflowException {
        InetAddress address = InetAddress.getByName(value);
        int type = (address instanceof Inet4Address) ? 1 : 2;
        bytes.put((byte) (type >> 8 & 0xFF));
        bytes.put((byte) (type >> 0 & 0xFF));
        bytes.put(address.getAddress());
        pad(bytes, messageStartPos);
    }

    /**
     * Writes DiameterTimeStamp's seconds value as four bytes; the int cast keeps only its low 32
     * bits.
     */
    public void composeTime(ByteBuffer bytes, Timestamp value) throws BufferOverflowException {
        DiameterTimeStamp diameterTimeStamp = new DiameterTimeStamp(value.toMsecs());
        composeInt(bytes, (int) diameterTimeStamp.getSeconds());
    }

    /**
     * Adds zero bytes until the distance from messageStartPos is a multiple of 4: at distance 13
     * three bytes are added, at 16 none.
     */
    public void pad(ByteBuffer bytes, int messageStartPos) throws BufferOverflowException {
        while ((bytes.position() - messageStartPos) % 4 != 0)
            bytes.put((byte) 0);
    }
}
