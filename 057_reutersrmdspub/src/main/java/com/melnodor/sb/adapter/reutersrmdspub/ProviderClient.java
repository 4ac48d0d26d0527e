/*
 * Runs a provider client on the RFA library: it answers consumer login, directory and dictionary
 * requests, records item requests, and publishes tuples to the consumers that asked for each item.
 * The constructor loads the field and enum dictionaries, acquires the session, creates the
 * provider event source and event queue, and registers this client for listener and error events
 * on that queue. Events from the queue reach processEvent, which dispatches by event type and
 * message model; client sessions and item requests are recorded in the shared ProviderState.
 * publishTuple is the outbound path: it reads the item's tokens from ProviderState, encodes either
 * a flat field list or a map of keyed entries with optional summary data, and submits the result
 * to each matching token. shutdown undoes the constructor's registrations.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Context;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMElementList;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMQos;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.Session;
import com.reuters.rfa.session.omm.OMMActiveClientSessionEvent;
import com.reuters.rfa.session.omm.OMMClientSessionIntSpec;
import com.reuters.rfa.session.omm.OMMCmdErrorEvent;
import com.reuters.rfa.session.omm.OMMErrorIntSpec;
import com.reuters.rfa.session.omm.OMMInactiveClientSessionEvent;
import com.reuters.rfa.session.omm.OMMItemCmd;
import com.reuters.rfa.session.omm.OMMListenerEvent;
import com.reuters.rfa.session.omm.OMMListenerIntSpec;
import com.reuters.rfa.session.omm.OMMProvider;
import com.reuters.rfa.session.omm.OMMSolicitedItemEvent;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.reuterscommon.GenericOMMParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProviderClient implements Client {
    /**
     * Buffer size for login and directory responses and for the separate summary field-list
     * encoder in populateHeirarchicalPayload.
     */
    private static final int DEFAULT_ENCODER_SIZE = 2000;
    /**
     * Size of the single shared publish encoder, which is re-initialized at this size before every
     * message publishTuple builds.
     */
    private static final int PUBLISH_ENCODER_SIZE = 10000;
    /**
     * Dictionary responses carry the whole loaded dictionary in one encoded message, so this size
     * is far larger than the others.
     */
    private static final int DICTIONARY_ENCODER_SIZE = 2000000;
    /**
     * These two names are listed in the directory response as dictionaries provided and used, and
     * a dictionary request's name is matched against the field name to choose which one to encode.
     */
    private static final String FIELD_DICTIONARY_NAME = "RWFFld";
    private static final String ENUM_DICTIONARY_NAME = "RWFEnum";

    /**
     * Item group placed on directory and dictionary responses.
     */
    static private final int DEFAULT_ITEM_GROUP = 1;
    
    // The host name of the local machine, used in the login and logout status text.
    static private String hostname = "localhost";

    /**
     * Both texts are built in the static block after the host lookup, so they name the resolved
     * host or the default.
     */
    static private final String LOGIN_ACCEPTED;
    static private final String LOGOUT_ACCEPTED;
    static {
        // A failed lookup leaves hostname at its default, so class loading never fails here.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Keep the default host name.
        }
        LOGIN_ACCEPTED = "Login accepted by host " + hostname + ".";
        LOGOUT_ACCEPTED = "Logout accepted by host " + hostname + ".";
    }

    private Session session;
    private ReutersRMDSPublish adapter;
    /**
     * Shared by all publishTuple calls; publishTuple also synchronizes on it, so only one publish
     * at a time builds and submits messages.
     */
    private OMMEncoder ommPublishEncoder;
    /**
     * Source of encoders, messages and attribute records; the response paths hand them back with
     * releaseEncoder, releaseMsg and releaseAttribInfo after submitting.
     */
    private OMMPool ommPool;
    /**
     * The listener and error registration handles are kept so shutdown can unregister them.
     */
    private Handle listenerIntSpecHandle;
    private Handle errorIntSpecHandle;
    
    /**
     * Filled from the configured field and enum files in the constructor; it resolves field short
     * names to FidDefs when publishing and is the source encoded for dictionary requests.
     */
    private FieldDictionary dictionary;
    
    // The name of the service from the adapter configuration.
    private String serviceName;
    
    /**
     * Created first in the constructor; holds connected clients, item requests and their tokens,
     * and is read by publishTuple to find where to send.
     */
    private ProviderState providerState = null;
    private OMMProvider ommProvider;
    /**
     * Every registration in this class names this queue and this client, so all events come back
     * through processEvent.
     */
    private EventQueue eventQueue;
    
    /**
     * Does nothing when providerState is null; otherwise it passes the description and true to
     * ProviderState.dump.
     */
    public void dumpState(String desc) {
        if (providerState != null) {
            providerState.dump(desc, true);
        }
    }
    
    /**
     * These three accessors delegate to providerState, which the constructor sets before anything
     * else.
     */
    public String[] getPendingSnapshots() {
        return providerState.getPendingSnapshots();
    }

    public String[] getPendingSubscriptions() {
        return providerState.getPendingSubscriptions();
    }

    public String[] getActiveSubscriptions() {
        return providerState.getActiveSubscriptions();
    }
    
    public FieldDictionary getDictionary() {
        return dictionary;
    }
    
    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Used only by dumpMsg to turn messages into readable text; the constructor gives it the
     * loaded dictionary.
     */
    private GenericOMMParser ommParser = null;

    /**
     * Setup order matters: ProviderState first, then Context.initialize before any pool,
     * dictionary or session call, then dictionaries, session, event source, queue and the two
     * registrations. A dictionary load failure or an unavailable session throws
     * StreamBaseException before any registration is made.
     */
    public ProviderClient(ReutersRMDSPublish adapter, String serviceName) throws StreamBaseException {
        this.adapter = adapter;
        this.serviceName = serviceName;

        providerState = new ProviderState(adapter); 
        Context.initialize();
        ommPool = OMMPool.create();
        ommPublishEncoder = ommPool.acquireEncoder();
        // Initialized here and again before each published message, so its contents never carry
        // over between messages.
        ommPublishEncoder.initialize((short) 270, ProviderClient.PUBLISH_ENCODER_SIZE);
        
        // Read in the data dictionaries.
        dictionary = FieldDictionary.create();

        String fieldDictionaryName = adapter.getFieldDictionaryFilename();
        String enumDictionaryName = adapter.getEnumDictionaryFilename();

        try {
            // ResourceOrFile.open resolves the configured name through the adapter, and the
            // absolute path goes to the loader; the enum definitions below are then read into this
            // same dictionary object.
            FieldDictionary.readRDMFieldDictionary(dictionary, ResourceOrFile.open(fieldDictionaryName, adapter).getAbsolutePath());
        } catch (Exception e) {
            throw new StreamBaseException("Error loading field dictionary '" + fieldDictionaryName + "': " + e.getMessage());
        }
        
        try {
            FieldDictionary.readEnumTypeDef(dictionary, ResourceOrFile.open(enumDictionaryName, adapter).getAbsolutePath());
        } catch (Exception e) {
            throw new StreamBaseException("Error loading enumeration dictionary '" + enumDictionaryName + "': " + e.getMessage());
        }

        ommParser = new GenericOMMParser();
        ommParser.setDictionary(dictionary);
        
        // The session name comes from the adapter configuration; a null result means it could not
        // be acquired.
        session = Session.acquire(adapter.getRFASessionName());
        if (session == null)
            throw new StreamBaseException("Could not acquire RFA session '" + adapter.getRFASessionName() + "'");

        // The returned event source is cast to OMMProvider and used for every registerClient and
        // submit call in this class.
        ommProvider = (OMMProvider) session.createEventSource(107, "OMMManagedProvider");

        // Create the event queue.
        eventQueue = EventQueue.create("OMMManagedProvider EventQueue");

        // Register to be notified of listener and error events.
        OMMListenerIntSpec listenerIntSpec = new OMMListenerIntSpec();
        listenerIntSpec.setListenerName("");
        // The returned handle is stored so shutdown can unregister this listener registration.
        listenerIntSpecHandle = ommProvider.registerClient(eventQueue, listenerIntSpec, this, null);

        OMMErrorIntSpec errIntSpec = new OMMErrorIntSpec();
        errorIntSpecHandle = ommProvider.registerClient(eventQueue, errIntSpec, this, null);
    }

    /**
     * The listener and error registrations made in the constructor are undone, the provider
     * event source is destroyed and the event queue deactivated.
     */
    public void shutdown() {
        // Each handle is unregistered only if its registration was made, and the event source is
        // destroyed only if it was created.
        if (ommProvider != null) {
            if (listenerIntSpecHandle != null) {
                ommProvider.unregisterClient(listenerIntSpecHandle);
            }
            if (errorIntSpecHandle != null) {
                ommProvider.unregisterClient(errorIntSpecHandle);
            }
            ommProvider.destroy();
        }
        eventQueue.deactivate();
    }

    /**
     * Every handler runs inside one try block: any Throwable is reported through adapter.error
     * with a description of the event, so a failing event does not escape the dispatch.
     */
    public void processEvent(Event event) {
        try {
            // The debug text is built only when debugging is on; solicited item events get the
            // shorter summary from getSolocitateItemEventString instead of toString.
            if (this.debug()) { this.debug(String.format("Processing event: '%s'", 
                    //print out something meaningful for solicited item events
                    event.getType() == 123 ?
                            getSolocitateItemEventString((OMMSolicitedItemEvent) event) : event.toString())); }
    
            // Each type code routes to the handler whose event class it is cast to; any other type
            // is only logged at info level.
            switch (event.getType()) {
        	    case 123:
        	        processOMMSolicitedItemEvent((OMMSolicitedItemEvent) event);
        	        break;
        	    case 124:
        	        processListenerEvent((OMMListenerEvent) event);
        	        break;
        	    case 122:
        	        processOMMCmdErrorEvent((OMMCmdErrorEvent) event);
        	        break;
        	    case 125:
        	        processActiveClientSessionEvent((OMMActiveClientSessionEvent) event);
        	        break;
        	    case 126:
        	        processInactiveClientSessionEvent((OMMInactiveClientSessionEvent) event);
        	        break;
        	    default:
        	        info("ReutersRMDSPublish.MyClient: unhandled event type: " + event.getType());
        	        break;
    	    }
        }
        catch (Throwable t) {
            this.adapter.error(String.format("Error processing event '%s': %s", 
                    //print out something meaningful for solicited item events
                    event.getType() == 123 ?
                            getSolocitateItemEventString((OMMSolicitedItemEvent) event) : event.toString(),
                    t.getMessage()), t);
        }
    }
    
    /**
     * Builds a one-line summary of message type, model, item name and request token. The item name
     * is read only when msg.has(4) holds, the same check that guards attribute access elsewhere in
     * this class, and is otherwise "None".
     */
    private String getSolocitateItemEventString(OMMSolicitedItemEvent event) {
        OMMMsg msg = event.getMsg();
        String msgType = OMMMsg.MsgType.toString(msg.getMsgType());
        String msgModelType = RDMMsgTypes.toString(msg.getMsgModelType());
        String item = msg.has(4) ? msg.getAttribInfo().getName() : "None";
        String token = event.getRequestToken().toString();
                
        // The regex removes everything up to and including the last '@' of the token text, so
        // "Token@1f2e" is shown as "1f2e".
        return String.format("OMM_SOLICITED_ITEM_EVENT{Message type: '%s', Message model type: '%s', Item: '%s', Token: '%s'}",
                msgType, msgModelType, item, token == null ? "" : token.replaceAll(".*@", ""));
    }
    
    /**
     * A successful listen is logged only at debug level and a failed one as a warning, but both
     * outcomes are sent to the adapter as a listen event tuple.
     */
    protected void processListenerEvent(OMMListenerEvent event) {
        boolean success = event.getStatus().getState() == OMMListenerEvent.SUCCESS;
        String msg = "Listen " + (success ? "succeeded" : "failed") + " for connection '" + event.getListenerName() + "'";
        if (success) {
            if (adapter.debug()) { debug(msg); }
        } else {
            warn(msg);
        }
        adapter.sendListenEventTuple(success, event.getListenerName(), msg);
    }

    /**
     * Each active client session gets its own registration on the shared queue with this client,
     * so that client's requests arrive as solicited item events.
     */
    protected void processActiveClientSessionEvent(OMMActiveClientSessionEvent event) {
        Handle clientSessionHandle = event.getClientSessionHandle();
        OMMClientSessionIntSpec intSpec = new OMMClientSessionIntSpec();
        intSpec.setClientSessionHandle(clientSessionHandle);
        
        Handle registeredClientHandle = ommProvider.registerClient(eventQueue, intSpec, this, null);
        // ProviderState stores the handle returned by registerClient, not the session handle from
        // the event, together with the client's host name.
        providerState.addClient(registeredClientHandle, event.getClientHostName());
        info(String.format("Active client session from host %s", event.getClientHostName()));
    }

    protected void processInactiveClientSessionEvent(OMMInactiveClientSessionEvent event) {
        if (adapter.debug()) { debug("Received OMM INACTIVE CLIENT SESSION PUB EVENT MSG with handle: " + event.getHandle()); }
        // The client is removed using the handle this event arrived on, plus the client's host
        // name.
        providerState.removeClient(event.getHandle(), event.getClientHostName());
        info(String.format("Inactive client session from host %s", event.getClientHostName()));
    }

    /**
     * Every incoming request is passed to dumpMsg first, then routed by message model; the four
     * market data models share processItemRequest and any other model only produces a warning.
     */
    protected void processOMMSolicitedItemEvent(OMMSolicitedItemEvent event) {
        OMMMsg msg = event.getMsg();
        dumpMsg(msg);
        
        short msgType = msg.getMsgModelType();
        switch (msgType) {
	        case RDMMsgTypes.LOGIN: processLoginRequest(event); break;
	        case RDMMsgTypes.DIRECTORY: processDirectoryRequest(event); break;
	        case RDMMsgTypes.DICTIONARY: processDictionaryRequest(event); break;
	        case RDMMsgTypes.MARKET_PRICE:
	        case RDMMsgTypes.MARKET_BY_ORDER:
	        case RDMMsgTypes.MARKET_BY_PRICE:
	        case RDMMsgTypes.MARKET_MAKER: processItemRequest(event); break;
	        default: warn("Unsupported message type: " + RDMMsgTypes.toString(msgType)); break;
        }
    }

    /**
     * Message type 1 is a login request and is accepted without any check of its contents; type 3
     * is ignored; type 5 sends a logout tuple and is logged. Other types do nothing.
     */
    private void processLoginRequest(OMMSolicitedItemEvent event) {
        StringBuilder sb = new StringBuilder();

        OMMMsg msg = event.getMsg();
        if (msg.getMsgType() == 1) {
            OMMAttribInfo attribInfo = msg.getAttribInfo();
            // The user name is read only when attribInfo.has(2); otherwise the logged name is
            // empty.
            String username = attribInfo.has(2) ? attribInfo.getName() : "";
            sb.append("Login request received");
            sb.append(", Username: '" + username + "'");
            
            // When the attribute type is not 128, the attribute payload is treated as an element
            // list and each entry's name and value are appended to the log text, e.g. ",
            // ApplicationId: '256'".
            if (attribInfo.getAttribType() != 128) {
                OMMElementList elementList = (OMMElementList)attribInfo.getAttrib();
                Iterator<?> iter = elementList.iterator();
                while (iter.hasNext()) {
                    OMMElementEntry element = (OMMElementEntry)iter.next();
                    OMMData data = element.getData();
                    sb.append(", " + element.getName() + ": '" + data.toString() + "'");
                }
            }
            
            // The same text goes to the adapter's login tuple and to the info log, with the fixed
            // acceptance status.
            adapter.sendLoginEventTuple(sb.toString(), true, LOGIN_ACCEPTED);
            info(sb.toString());

            // Respond to successful login request.
            OMMItemCmd cmd = new OMMItemCmd();
            OMMEncoder ommEncoder = ommPool.acquireEncoder();
            ommEncoder.initialize((short) 270, DEFAULT_ENCODER_SIZE);
            OMMMsg outmsg = ommPool.acquireMsg();
            outmsg.setMsgType((byte) 6);
            outmsg.setMsgModelType(RDMMsgTypes.LOGIN);
            outmsg.setIndicationFlags(4);
            outmsg.setState((byte) 1, (byte) 1, (short) 0, LOGIN_ACCEPTED);
            // The response echoes the request's attribute info, and encodeMsgInit is given the
            // request's attribute type to encode it with.
            outmsg.setAttribInfo(attribInfo);
            ommEncoder.encodeMsgInit(outmsg, attribInfo.getAttribType(), (short) 128);
            cmd.setMsg((OMMMsg) ommEncoder.getEncodedObject());
            cmd.setToken(event.getRequestToken());

            dumpMsg(outmsg);
            
            // submit receives the encoded copy held in cmd; outmsg served only as the template, so
            // it and the encoder go back to the pool afterwards.
            ommProvider.submit(cmd, null);
            ommPool.releaseMsg(outmsg);
            ommPool.releaseEncoder(ommEncoder);
        } else if (msg.getMsgType() == 3) {
            // Nothing to do.
        } else if (msg.getMsgType() == 5) {
            adapter.sendLogoutEventTuple(true, LOGOUT_ACCEPTED);
            info("Logout request received");
        }
    }

    /**
     * Answers message types 1 and 2 with one directory response that describes the single
     * configured service; other types get no reply.
     */
    private void processDirectoryRequest(OMMSolicitedItemEvent event) {
        OMMMsg msg = event.getMsg();
        
        OMMAttribInfo attributeInfo = null;
        if (msg.getMsgType() == 1 || msg.getMsgType() == 2) {

            // The message is written at info level but only when debugging is enabled.
            if (adapter.debug()) { info("Directory request received"); }
            OMMItemCmd cmd = new OMMItemCmd();
            OMMEncoder ommEncoder = ommPool.acquireEncoder();
            ommEncoder.initialize((short) 270, DEFAULT_ENCODER_SIZE);

            OMMMsg respmsg = ommPool.acquireMsg();
            respmsg.setMsgType((byte) 6);
            respmsg.setMsgModelType(RDMMsgTypes.DIRECTORY);
            respmsg.setState((byte) 1, (byte) 1,
                    (short) 0, "");
            respmsg.setIndicationFlags(4);
            respmsg.setRespTypeNum((short) 0);
            respmsg.setItemGroup(DEFAULT_ITEM_GROUP);
            
            // If passed in attributes includes a filter, include it
            // in attributes of the response message.
            OMMAttribInfo outAttribInfo = ommPool.acquireAttribInfo();
            if (msg.has(4)) {
                attributeInfo = msg.getAttribInfo();                
                if (attributeInfo.has(8)) {
                    outAttribInfo.setFilter(attributeInfo.getFilter());
                }
            }
            
            respmsg.setAttribInfo(outAttribInfo);        

            // Encode and send the directory information.
            ommEncoder.encodeMsgInit(respmsg, (short) 128, (short) 137);
            // The map holds one entry whose key is serviceName, and that entry's value is a filter
            // list whose entries are chosen by the filter bits.
            ommEncoder.encodeMapInit(8, (short) 17, (short) 135, 1, (short)0);
            ommEncoder.encodeMapEntryInit(0, (byte) 2, null);
            ommEncoder.encodeString(serviceName, (short) 17);
            ommEncoder.encodeFilterListInit(0, (short) 133, 2);
            
            // Bit 1 adds the entry with the service name, a fixed vendor string, IsSource 0, a
            // capability list holding 5 and the adapter's configured message model, both
            // dictionary names as provided and used, and one QoS value.
            if ((outAttribInfo.getFilter() & 1) != 0) {
                ommEncoder.encodeFilterEntryInit(2, (byte) 2, 1, (short) 133, null);
                ommEncoder.encodeElementListInit(8, (short)1, (short)0);
                ommEncoder.encodeElementEntryInit("Name", (short) 17);
                ommEncoder.encodeString(serviceName, (short) 17);
                ommEncoder.encodeElementEntryInit("Vendor", (short) 17);
                ommEncoder.encodeString("Reuters", (short) 17);
                ommEncoder.encodeElementEntryInit("IsSource", ReutersRMDSPublish.getOMMUInt32());
                ReutersRMDSPublish.encodeUInt32(ommEncoder, 0);
                ommEncoder.encodeElementEntryInit("Capabilities", (short) 15);
                ommEncoder.encodeArrayInit(ReutersRMDSPublish.getOMMUInt32(), 0);
                ommEncoder.encodeArrayEntryInit();
                ReutersRMDSPublish.encodeUInt32(ommEncoder, 5);
                ommEncoder.encodeArrayEntryInit();
                ReutersRMDSPublish.encodeUInt32(ommEncoder, adapter.getReutersMessageModelValue());
                ommEncoder.encodeAggregateComplete();
                ommEncoder.encodeElementEntryInit("DictionariesProvided", (short) 15);
                ommEncoder.encodeArrayInit((short) 17, 0);
                ommEncoder.encodeArrayEntryInit();
                ommEncoder.encodeString(FIELD_DICTIONARY_NAME, (short) 17);
                ommEncoder.encodeArrayEntryInit();
                ommEncoder.encodeString(ENUM_DICTIONARY_NAME, (short) 17);
                ommEncoder.encodeAggregateComplete();
                ommEncoder.encodeElementEntryInit("DictionariesUsed", (short) 15);
                ommEncoder.encodeArrayInit((short) 17, 0);
                ommEncoder.encodeArrayEntryInit();
                ommEncoder.encodeString(FIELD_DICTIONARY_NAME, (short) 17);
                ommEncoder.encodeArrayEntryInit();
                ommEncoder.encodeString(ENUM_DICTIONARY_NAME, (short) 17);
                ommEncoder.encodeAggregateComplete();
                ommEncoder.encodeElementEntryInit("QoS", (short) 15);
                ommEncoder.encodeArrayInit((short) 12, 0);
                ommEncoder.encodeArrayEntryInit();
                ommEncoder.encodeQos(OMMQos.QOS_REALTIME_TICK_BY_TICK);
                // The first complete closes the QoS array and the second closes this filter
                // entry's element list.
                ommEncoder.encodeAggregateComplete();
                ommEncoder.encodeAggregateComplete();
            }

            // Bit 2 adds the entry with ServiceState 1, AcceptingRequests 1 and a status; a
            // request with filter 3 gets both entries, with 0 the filter list stays empty.
            if ((outAttribInfo.getFilter() & 2) != 0) {
                ommEncoder.encodeFilterEntryInit(2, (byte) 1, 2, (short) 133, null);
                ommEncoder.encodeElementListInit(8, (short)1, (short)0);
                ommEncoder.encodeElementEntryInit("ServiceState", ReutersRMDSPublish.getOMMUInt32());
                ReutersRMDSPublish.encodeUInt32(ommEncoder, 1);
                ommEncoder.encodeElementEntryInit("AcceptingRequests", ReutersRMDSPublish.getOMMUInt32());
                ReutersRMDSPublish.encodeUInt32(ommEncoder, 1);
                ommEncoder.encodeElementEntryInit("Status", (short) 13);
                ommEncoder.encodeState((byte) 1, (byte) 1, (short) 0, "");
                ommEncoder.encodeAggregateComplete();
            }

            ommEncoder.encodeAggregateComplete();   // Complete the filter list
            ommEncoder.encodeAggregateComplete();   // Complete the map
            
            OMMMsg outmsg = (OMMMsg) ommEncoder.getEncodedObject();
            cmd.setMsg(outmsg);
            cmd.setToken(event.getRequestToken());
            dumpMsg(outmsg);
            ommProvider.submit(cmd, null);
            // Only the encoded object was submitted, so the template, attribute record and encoder
            // are released afterwards.
            ommPool.releaseMsg(respmsg);
            ommPool.releaseAttribInfo(outAttribInfo);
            ommPool.releaseEncoder(ommEncoder);
        }
    }

    /**
     * Only message types 1 and 2 get a dictionary; any other type returns before an encoder is
     * acquired.
     */
    private void processDictionaryRequest(OMMSolicitedItemEvent event) {
        OMMMsg msg = event.getMsg();
        if (msg.getMsgType() != 1 && msg.getMsgType() != 2) return;

        String name = "";
        
        OMMItemCmd cmd = new OMMItemCmd();
        OMMEncoder ommEncoder = ommPool.acquireEncoder();
        
        ommEncoder.initialize((short) 270, DICTIONARY_ENCODER_SIZE);

        if (msg.getMsgType() == 1 || msg.getMsgType() == 2) {
            OMMAttribInfo attribInfo = msg.getAttribInfo();

            // The attribute name of the request message indicates the name of the dictionary requested.
            name = attribInfo.getName();
            if (adapter.debug()) { debug("Dictionary request received for dictionary '" + name + "'"); }
        }

        // Any name other than the field dictionary name, compared without case, gets the enum
        // dictionary. Other message types get no response.
        OMMMsg outmsg = name.equalsIgnoreCase(FIELD_DICTIONARY_NAME) ? encodeFldDictionary(ommEncoder, dictionary) : encodeEnumDictionary(ommEncoder, dictionary);

        cmd.setMsg(outmsg);
        cmd.setToken(event.getRequestToken());

        // The dictionary tuple carries the name as the consumer sent it, not the name of the
        // dictionary actually encoded.
        adapter.sendDictionaryEventTuple(name, "responded to download for dictionary '" + name + "'");

        dumpMsg(outmsg, false); // False because of all the bytes in dictionary messages
        ommProvider.submit(cmd, null);
        ommPool.releaseEncoder(ommEncoder);
    }

    /**
     * Fills a refresh template naming the service, the field dictionary and filter 7, encodes its
     * header and then the whole dictionary. The template and attribute record are released before
     * returning; the returned message stays in the encoder, so the caller releases the encoder
     * only after submitting.
     */
    private OMMMsg encodeFldDictionary(OMMEncoder ommEncoder, FieldDictionary dictionary) {
        ommEncoder.initialize((short) 270, DICTIONARY_ENCODER_SIZE);
        
        OMMMsg msg = ommPool.acquireMsg();
        msg.setMsgType((byte) 6);
        msg.setMsgModelType(RDMMsgTypes.DICTIONARY);
        msg.setIndicationFlags(4);
        msg.setRespTypeNum((short) 0);
        msg.setState((byte) 1, (byte) 1, (short) 0, "");
        msg.setItemGroup(DEFAULT_ITEM_GROUP);
        OMMAttribInfo attribInfo = ommPool.acquireAttribInfo();
        attribInfo.setServiceName(serviceName);
        attribInfo.setName(FIELD_DICTIONARY_NAME);
        attribInfo.setFilter(7);        
        msg.setAttribInfo(attribInfo);
        
        ommEncoder.encodeMsgInit(msg, (short) 128, (short) 138);

        FieldDictionary.encodeRDMFieldDictionary(dictionary, ommEncoder);
        ommPool.releaseMsg(msg);
        ommPool.releaseAttribInfo(attribInfo);
        return (OMMMsg) ommEncoder.getEncodedObject();
    }
    
    /**
     * Same steps as encodeFldDictionary, except the attribute name is the enum dictionary name and
     * the enum definitions are encoded.
     */
    private OMMMsg encodeEnumDictionary(OMMEncoder ommEncoder, FieldDictionary dictionary) {
        ommEncoder.initialize((short) 270, DICTIONARY_ENCODER_SIZE);

        OMMMsg msg = ommPool.acquireMsg();
        msg.setMsgType((byte) 6);
        msg.setMsgModelType(RDMMsgTypes.DICTIONARY);
        msg.setIndicationFlags(4);
        msg.setRespTypeNum((short) 0);
        msg.setState((byte) 1, (byte) 1, (short) 0, "");
        msg.setItemGroup(DEFAULT_ITEM_GROUP);
        OMMAttribInfo attribInfo = ommPool.acquireAttribInfo();
        attribInfo.setServiceName(serviceName);
        attribInfo.setName(ENUM_DICTIONARY_NAME);
        attribInfo.setFilter(7);        
        msg.setAttribInfo(attribInfo);
        
        ommEncoder.encodeMsgInit(msg, (short) 128, (short) 138);

        FieldDictionary.encodeRDMEnumDictionary(dictionary, ommEncoder);
        ommPool.releaseMsg(msg);
        ommPool.releaseAttribInfo(attribInfo);
        return (OMMMsg) ommEncoder.getEncodedObject();
    }

    // This item request is processed by putting a pending snapshot
    // or subscription into the provider state manager, or by removing
    // the request when it is closed.
    private synchronized void processItemRequest(OMMSolicitedItemEvent event) {
        // itemName stays null when the request has no attribute info, and open requests without a
        // name are dropped with a warning.
        String itemName = null;
        OMMMsg msg = event.getMsg();
        Token requestToken = event.getRequestToken();
        
        if (msg.has(4)) {
            OMMAttribInfo attribInfo = msg.getAttribInfo();
            itemName = attribInfo.getName();
            if (debug()) { debug("Received item request for " + attribInfo.getServiceName() + ":" + itemName); }
        }

        if (msg.getMsgType() == 1) {
            if (itemName == null) {
                warn("Subscription request received with no item name");
                return;
            }
            // Type 1 is recorded as a subscription (false) and type 2 below as a snapshot (true);
            // msg.isSet(1) is passed to ProviderState as the last argument.
            providerState.addItemRequest(event.getHandle(), requestToken, itemName, false, msg.isSet(1));
        }
        
        else if (msg.getMsgType() == 2) {
            if (itemName == null) {
                warn("Snapshot request received with no item name");
                return;
            }
            providerState.addItemRequest(event.getHandle(), requestToken, itemName, true, msg.isSet(1));
        }
        
        else if (msg.getMsgType() == 5) {
            providerState.removeItemRequest(requestToken);
        }
    }

    /**
     * Holds one map entry of a hierarchical payload: the tuple with its fields, the entry action
     * and the entry key.
     */
    private static class PublishTupleInfo {
        private Tuple tuple;
        private byte action;
        private String key;
        
        public PublishTupleInfo(Tuple tuple, byte action, String key) {
            this.tuple = tuple;
            this.action = action;
            this.key = key;
        }
        
        public Tuple getTuple() {
            return tuple;
        }
        
        public byte getAction() {
            return action;
        }
        
        public String getKey() {
            return key;
        }
    }
    /**
     * Per item, the map entries collected over successive refresh calls in a hierarchical model,
     * waiting to be sent.
     */
    Map<String, List<PublishTupleInfo>> pendingRefreshTuples = new HashMap<String, List<PublishTupleInfo>>();
    /**
     * Per item, the tuple passed on the first refresh call of a sequence; it is the source of
     * summary data and stays until the refresh completes.
     */
    Map<String, Tuple> summaryTuples = new HashMap<String, Tuple>();

    /**
     * Message type 6 is a refresh, 8 an update and 7 a status. In a hierarchical model a refresh
     * may be split over several calls, each adding at most one map entry, and is sent when
     * refreshComplete is set or when the collected entries reach the adapter's per-message
     * maximum.
     */
    public void publishTuple(
            byte messageType,
            String item, 
            Tuple tuple,
            boolean refreshComplete,
            byte action,
            String key,
            byte streamState,
            byte dataState,
            byte statusCode,
            String statusText) throws Exception {
        
        boolean isRefresh = messageType == 6;
        boolean isUpdate = messageType == 8;
        boolean isStatus = messageType == 7;
        
        if (isRefresh && this.adapter.isHierarchicalMessageModel()) {
            // The first refresh call for an item opens the entry list and fixes the summary tuple;
            // later calls keep that summary.
            if (!this.pendingRefreshTuples.containsKey(item)) {
                this.pendingRefreshTuples.put(item, new ArrayList<PublishTupleInfo>());
                this.summaryTuples.put(item, tuple);
            }
            
            // An entry is collected only with a valid action, a non-null key and a non-null market
            // data field, so a tuple carrying only summary data adds no entry.
            if (action!= ReutersRMDSPublish.INVALID_OMM_MAP_ENTRY_ACTION && 
                    key != null && 
                    !tuple.isNull(this.adapter.getMarketDataFieldName())) {
                this.pendingRefreshTuples.get(item).add(new PublishTupleInfo(tuple, action, key));
            }
            
            // Example with a maximum of 3: calls one and two return here; call three sends a
            // partial refresh with 3 entries and clears the list; a later call with
            // refreshComplete sends the rest and drops both maps.
            if (!refreshComplete && 
                    this.pendingRefreshTuples.get(item).size() < this.adapter.getMaxOrdersPerOMMMessage())
            {
                return; // Accumulate tuples until the refresh is complete or the message is full.
            }
        }

        // Holding the publish encoder's lock keeps token lookup, encoding and submission of one
        // publish from interleaving with another.
        synchronized (this.ommPublishEncoder) {
            Token[] pendingSnapshots = providerState.getPendingSnapshotTokens(item);
            Token[] pendingSubscriptions = providerState.getPendingSubscriptionTokens(item);
            Token[] activeSubscriptions = providerState.getActiveSubscriptionTokens(item);
            // Updates go only to active subscriptions; refresh and status messages also go to
            // pending snapshots and pending subscriptions.
            Token[][] allTokens = isUpdate ? new Token[][] { activeSubscriptions} : 
                new Token[][] { pendingSnapshots, pendingSubscriptions, activeSubscriptions };
            
            // sendMsgWithAttribInfo and sendMsgWithNoAttribInfo indicate whether any tokens for this item
            // require the message with or without attribute information. If both are needed, two messages
            // are sent and each token receives the one matching its IncludeAttribInfoInUpdates setting.
            Boolean[] msgWithAttrib = { new Boolean(false), new Boolean(false) };
            // ProviderState fills index 0 when some token wants attribute info and index 1 when
            // some token does not.
            providerState.sendMsgWithAttribInfo(item, isUpdate, msgWithAttrib);
            Boolean sendMsgWithAttribInfo = msgWithAttrib[0];
            Boolean sendMsgWithNoAttribInfo = msgWithAttrib[1];
            // Two messages are built only when both kinds of token exist; otherwise one is built,
            // even when neither flag is set.
            int sendCount = ((sendMsgWithAttribInfo == true) && (sendMsgWithNoAttribInfo == true)) ? 2 : 1;
            int pubCount = 0;
            int currentMsg;
            for (currentMsg = 0; currentMsg < sendCount; currentMsg++) {
                OMMAttribInfo attribInfo = null;
                OMMItemCmd cmd =  new OMMItemCmd();
                OMMEncoder ommEncoder = this.ommPublishEncoder;
                ommEncoder.initialize((short) 270, PUBLISH_ENCODER_SIZE);
                OMMMsg outmsg = ommPool.acquireMsg();        
                outmsg.setMsgType(messageType);
                outmsg.setMsgModelType(this.adapter.getReutersMessageModelValue());
                // Flag 4 is set whenever the caller passes refreshComplete, and for any refresh in
                // a flat model, where every refresh is a single call.
                if (refreshComplete || (isRefresh && !this.adapter.isHierarchicalMessageModel()))
                    outmsg.setIndicationFlags(4);
                
                outmsg.setState(streamState, dataState, (short)statusCode, statusText);
                outmsg.setRespTypeNum((short) 0);
                // attribInfo is still null here; the message gets real attribute info only on the
                // pass meant for tokens that include it.
                outmsg.setAttribInfo(attribInfo);
                
                if (isRefresh || isUpdate) {
                    // With both kinds of token, pass 0 has no attribute info and pass 1 has it;
                    // with only the attribute kind, pass 0 has it.
                    if (((sendMsgWithAttribInfo == true) && (sendMsgWithNoAttribInfo == true) && (currentMsg == 1)) ||
                        ((sendMsgWithAttribInfo == true) && (sendMsgWithNoAttribInfo == false) && (currentMsg == 0)))
                    {
                        // Use the item name as the attribute information name.
                        attribInfo = ommPool.acquireAttribInfo();
                        attribInfo.setName(item);
                        attribInfo.setNameType((short) 1);
                        attribInfo.setServiceName(serviceName);
                        outmsg.setAttribInfo(attribInfo);
                    }
                    
                    // A status message gets no payload; refresh and update payloads follow the
                    // adapter's configured message model, and a model outside these four leaves
                    // the message unencoded.
                    switch (this.adapter.getReutersMessageModelValue()) {
                    case RDMMsgTypes.MARKET_PRICE: 
                        populateMarketPricePayload(tuple, outmsg, ommEncoder);
                        break;                    
                    case RDMMsgTypes.MARKET_BY_ORDER:
                    case RDMMsgTypes.MARKET_BY_PRICE:
                    case RDMMsgTypes.MARKET_MAKER:
                        if (isRefresh) {
                            // The entries collected so far and the item's summary tuple go into
                            // one map message.
                            this.populateHeirarchicalPayload(summaryTuples.get(item), 
                                    this.pendingRefreshTuples.get(item).toArray(new PublishTupleInfo[0]), 
                                    refreshComplete,
                                    outmsg,
                                    ommEncoder);
                            // After the last message built for this call, once the refresh is
                            // complete, both per-item maps are cleared so that the next refresh for
                            // this item starts a new summary. After a partial message, only the sent
                            // entries are dropped.
                            if (refreshComplete && currentMsg == sendCount - 1) {
                                this.summaryTuples.remove(item);
                                this.pendingRefreshTuples.remove(item);
                            } else if (!refreshComplete && currentMsg == sendCount - 1) {
                                this.pendingRefreshTuples.get(item).clear();
                            }
                        } else {
                            // A hierarchical update carries exactly one map entry built from this
                            // call's tuple and no summary.
                            PublishTupleInfo[] tuples = { new PublishTupleInfo(tuple, action, key) };
                            populateHeirarchicalPayload(null, tuples, refreshComplete, outmsg, ommEncoder);
                        }
    
                        break;
                    }
                }            
                // Status messages submit the template itself, because nothing was encoded for
                // them.
                cmd.setMsg(isStatus ? outmsg : (OMMMsg)ommEncoder.getEncodedObject());
                dumpMsg(cmd.getMsg());
    
                for (Token[] tokens : allTokens) {
                    for (Token token : tokens) {
                        // Each token receives only the pass whose attribute setting equals its own
                        // IncludeAttribInfoInUpdates, so no token gets both versions.
                        boolean includeAttrib = (((sendMsgWithAttribInfo == true) && (sendMsgWithNoAttribInfo == true) && (currentMsg == 1)) ||
                                ((sendMsgWithAttribInfo == true) && (sendMsgWithNoAttribInfo == false) && (currentMsg == 0)));
                        
                        if (this.providerState.getTokenInfo(token).isIncludeAttribInfoInUpdates() ==  includeAttrib) {
                            cmd.setToken(token);
                            pubCount++;
                            ommProvider.submit(cmd, null);
                        }
                    }
                }
    
                ommPool.releaseMsg(outmsg);
            }

            // When no token received the message, the warning tells apart items that only have
            // pending requests from items with no requests at all; in debug mode a stack trace
            // shows the caller.
            if (pubCount == 0) {
                if (pendingSnapshots.length > 0 || pendingSubscriptions.length > 0)
                    warn(String.format("There are %d pending snapshots and %d pending subscriptions but no active subscriptions for item '%s'. Consider publishing a REFRESH instead.", pendingSnapshots.length, pendingSubscriptions.length, item));
                else
                    warn("No subscribers exist for item '" + item + "'");

                if (this.adapter.isDebugging())
                    new Throwable().printStackTrace();
            }
            
            // The item's image is marked as published after a flat-model refresh or the final part
            // of a hierarchical one, not after a partial refresh.
            if (isRefresh && (!this.adapter.isHierarchicalMessageModel() || refreshComplete))
                providerState.imagePublished(item);
            
            // Publishing with stream state 4 also removes the item from ProviderState after the
            // message is sent.
            if (streamState == 4)
                providerState.removeItem(item);
        }
    }

    /**
     * Encodes the message header and one field list of every non-null market data field that has a
     * dictionary definition; a field missing from the dictionary is skipped with a warning on each
     * publish.
     */
    private void populateMarketPricePayload(Tuple tuple,
            OMMMsg outmsg,
            OMMEncoder ommEncoder) throws Exception {
        ommEncoder.encodeMsgInit(outmsg, (short) 128, (short) 132);
        ommEncoder.encodeFieldListInit(9, (short)0, (short)1, (short)0);
        
        for (Schema.Field sbField : this.adapter.getMarketDataFields()) {                            
            // Nested tuples may be non-null themselves, but contain only null fields.  Check for some non-null
            // field inside the nested tuple before encoding one.
            if (!tuple.isNull(sbField)) {
                // A nested tuple is encoded only if at least one of its own fields is non-null;
                // for example a nested tuple whose fields are all null is skipped entirely.
                if (sbField.getDataType() == DataType.TUPLE) {
                    boolean hasNonNullFields = false;
                    Tuple nestedTuple = tuple.getTuple(sbField);
                    for (Schema.Field nestedField : nestedTuple.getSchema().getFields()) {
                        if (nestedTuple.isNull(nestedField) == false)
                        {
                            hasNonNullFields = true;
                            break;
                        }
                    }
                    if (hasNonNullFields == false)
                        continue;
                }
                
                String fieldName = sbField.getShortName();
                
                FidDef fiddef = this.dictionary.getFidDef(fieldName);
                
                if (fiddef == null)
                    warn("Publish input schema field '" + fieldName + "' is not present in the data dictionary");
                else
                    this.adapter.encodeOMMField(tuple, sbField, fiddef, ommEncoder);
            }
        }
        ommEncoder.encodeAggregateComplete();
    }
    
    /**
     * Encodes the message header and a map; map flag 2 is set only when a summary tuple is given
     * and its summary field is non-null, and then the summary field list precedes the entries.
     */
    private void populateHeirarchicalPayload(Tuple summaryTuple,
            PublishTupleInfo[] tuples,
            boolean refreshComplete,
            OMMMsg outmsg,
            OMMEncoder ommEncoder) throws Exception {
        ommEncoder.encodeMsgInit(outmsg, (short) 128, (short) 137);
        
        boolean hasSummaryData = summaryTuple != null && !summaryTuple.isNull(this.adapter.getSummaryFieldName());

        int mapFlags = hasSummaryData ? 2 : 0;
        ommEncoder.encodeMapInit(
                mapFlags,
                (short) 16,
                (short) 132, 
                0,
                (short) 0);
        
        if (hasSummaryData) {
            // The summary field list is built in its own pooled encoder, inserted as raw bytes
            // after encodeSummaryDataInit, and the encoder is released at once.
            OMMEncoder summaryEncoder = this.ommPool.acquireEncoder();
            summaryEncoder.initialize((short) 132, DEFAULT_ENCODER_SIZE);
            
            summaryEncoder.encodeFieldListInit(
                    8, 
                    (short)0, 
                    (short)1, 
                    (short)0);
            
            for (Schema.Field sbField : this.adapter.getSummaryFields()) {
                if (!summaryTuple.isNull(sbField)) {
                    String fieldName = sbField.getShortName();
                    
                    FidDef fiddef = this.dictionary.getFidDef(fieldName);
                    
                    if (fiddef == null)
                        warn("Publish input schema field '" + fieldName + "' is not present in the data dictionary");
                    else
                        this.adapter.encodeOMMField(summaryTuple, sbField, fiddef, summaryEncoder);
                }
            }

            summaryEncoder.encodeAggregateComplete();
            ommEncoder.encodeSummaryDataInit();
            ommEncoder.encodeBytes(summaryEncoder.getBytes());
            this.ommPool.releaseEncoder(summaryEncoder);
        }
        
        for (PublishTupleInfo tupleInfo : tuples) {
            Tuple tuple = tupleInfo.getTuple();
            byte action = tupleInfo.getAction();
            String key = tupleInfo.getKey();

            // Each entry uses the tuple's own action, so deletes and adds can mix in one message.
            ommEncoder.encodeMapEntryInit(
                    0,
                    action,
                    null);
            
            // The key is written as bytes from String.getBytes, which uses the platform default
            // character set.
            ommEncoder.encodeBytes(key.getBytes());
            
            //only include field data if adding or updating
            if (action == 2 ||
                    action == 1) {
                ommEncoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);

                for (Schema.Field sbField : this.adapter.getMarketDataFields()) {
                    if (!tuple.isNull(sbField)) {
                        String fieldName = sbField.getShortName();

                        FidDef fiddef = this.dictionary.getFidDef(fieldName);

                        if (fiddef == null)
                            warn("Publish input schema field '" + fieldName + "' is not present in the data dictionary");
                        else
                            this.adapter.encodeOMMField(tuple, sbField, fiddef, ommEncoder);
                    }
                }

                ommEncoder.encodeAggregateComplete();
            }
        }
        
        ommEncoder.encodeAggregateComplete();
    }

    /**
     * Publish errors are logged and sent to the adapter as an error tuple, except the one exact
     * status text below.
     */
    protected void processOMMCmdErrorEvent(OMMCmdErrorEvent errorEvent) {
        String statusText = errorEvent.getStatus().getStatusText();
        // Errors about publishing with an inactive token are ignored.
        if (!statusText.equals("Trying to publish item with in-active token.")) {
            String info = "Publication error, ID: '" + errorEvent.getCmdID() + ", " + statusText;
            warn(info);
            adapter.sendPublishErrorEventTuple(info);
        }
    }
    
    /**
     * Shows the payload and applies the display filter.
     */
    public void dumpMsg(OMMMsg msg) {
        dumpMsg(msg, true, false);        
    }
    
    /**
     * Applies the display filter with the given payload setting; the dictionary path passes false
     * to avoid printing its large payload.
     */
    public void dumpMsg(OMMMsg msg, boolean displayPayload) {
        dumpMsg(msg, displayPayload, false);
    }

    /**
     * A message counts as received when its type name ends in "_REQ" and as sent otherwise. It is
     * shown when ignoreFilter is set, or when display for that direction is enabled and the filter
     * is empty or matches the model name as a regex; after validateFilter a filter of
     * "LOGIN|DIRECTORY" shows only those two models.
     */
    public void dumpMsg(OMMMsg msg, boolean displayPayload, boolean ignoreFilter) {
        validateFilter();
        
        String messageModel = RDMMsgTypes.toString(msg.getMsgModelType());
        String messageType = OMMMsg.MsgType.toString(msg.getMsgType());
        boolean sending = messageType.endsWith("_REQ") == false;
        String messageDisplayFilter = adapter.getMessageDisplayFilter();

        if (ignoreFilter ||
            ((sending && adapter.isDisplayMessagesSent()) ||
             (!sending && adapter.isDisplayMessagesReceived())) &&
            (messageDisplayFilter == null || 
             messageDisplayFilter.trim().length() == 0 ||
             messageModel.matches(messageDisplayFilter)))
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            // The parser writes into an in-memory stream so the whole message is logged as one
            // info entry, with CRLF line ends turned into LF.
            ommParser.parseMsg(msg, ps, displayPayload);
            info( 
                (sending ? "Sending message" : "Message received:") + 
                "\n-----------------------------------------------------------\n" + 
                baos.toString().replaceAll("\r\n", "\n") + 
                "-----------------------------------------------------------");
        }
    }
    
    /**
     * Set on the first dumpMsg call so validation and the adapter filter rewrite happen only once
     * per instance.
     */
    private boolean filterChecked = false;
    
    /**
     * Splits the configured filter on '|', keeps recognized names and writes them back to the
     * adapter. For " login |foo|Market_Price" the filter becomes "LOGIN|MARKET_PRICE" and 'foo' is
     * reported. When no name is recognized the stored filter is empty, which dumpMsg treats as
     * showing every model.
     */
    private void validateFilter() {
        if (filterChecked)
            return;
            
        filterChecked = true;
        
        // "UNKNOWN.*" is kept only when written exactly, and then acts as a regex when matched
        // against model names.
        String validDisplayFiltersArray[] = { "ADAPTER_STATE", "LOGIN", "DIRECTORY", "DICTIONARY", 
            "MARKET_PRICE", "MARKET_BY_ORDER", "MARKET_BY_PRICE", "MARKET_MAKER", "UNKNOWN.*" };
        Set<String> validDisplayFilters = new HashSet<String>();
        for (String validDisplayFilter : validDisplayFiltersArray)
            validDisplayFilters.add(validDisplayFilter);
        
        StringBuilder validFilters = new StringBuilder();
        StringBuilder invalidFilters = new StringBuilder();
        String validDelim = "";
        String invalidDelim = "";
        
        for (String filter : this.adapter.getMessageDisplayFilter().split("\\|")) {
            if (filter.trim().length() == 0)
                continue;
            
            // Recognition ignores case and surrounding blanks, and each name is kept in upper case.
            if (validDisplayFilters.contains(filter.trim().toUpperCase())) {
                validFilters.append(validDelim + filter.trim().toUpperCase());
                validDelim = "|";
            } else {
                // Rejected names are quoted as written, blanks included, so the warning shows the
                // configured text.
                invalidFilters.append(invalidDelim + "'" + filter + "'");
                invalidDelim = ", ";
            }
        }
        
        this.adapter.setMessageDisplayFilter(validFilters.toString());
        
        if (invalidFilters.length() > 0)
            warn("The following invalid value(s) in the OMM Message Display Filter are being ignored: " + invalidFilters.toString());                    
    }

    /**
     * Logging and the debug check are delegated to the adapter.
     */
    boolean debug() { return adapter.debug(); }
    void debug(String s) { adapter.debug(s); }
    void info(String s) { adapter.info(s); }
    void warn(String s) { adapter.warn(s); }
}
