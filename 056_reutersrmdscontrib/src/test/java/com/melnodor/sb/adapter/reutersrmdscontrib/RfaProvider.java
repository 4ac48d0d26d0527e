/*
 * An RFA interactive provider run inside the test's process. The constructor loads the
 * dictionaries, acquires the named session, registers as a listener on a provider event source,
 * and starts a thread that dispatches the event queue; processEvent runs on that thread. New
 * client sessions are accepted by registering for them. Posts are stored in posts and answered
 * with an acknowledgement, and streaming or non-streaming requests are answered by refresh. nack
 * is written by test threads and read on the dispatcher, hence volatile.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.DispatchException;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.session.Session;
import com.reuters.rfa.session.omm.OMMActiveClientSessionEvent;
import com.reuters.rfa.session.omm.OMMClientSessionIntSpec;
import com.reuters.rfa.session.omm.OMMItemCmd;
import com.reuters.rfa.session.omm.OMMListenerIntSpec;
import com.reuters.rfa.session.omm.OMMProvider;
import com.reuters.rfa.session.omm.OMMSolicitedItemEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The test as an RFA interactive provider of the service DIRECT_FEED: accepts logins, answers directory and dictionary
 * requests, keeps the posts it receives and acknowledges them (or, while nack is set, refuses them).
 */
final class RfaProvider implements Client {
    private final Session session;
    /**
     * The listener and every client session share this one queue, so all events are handled in
     * order on the single dispatcher thread.
     */
    private final EventQueue queue = EventQueue.create("test provider");
    private final OMMProvider provider;
    private final OMMPool pool = OMMPool.create();
    /**
     * Filled in the constructor from the given resources folder and encoded whole whenever a
     * client asks for a dictionary.
     */
    private final FieldDictionary dictionary = FieldDictionary.create();
    private final Thread dispatcher;
    /**
     * Filled on the dispatcher thread and drained by tests with poll, so a test can wait for a
     * post that is still on its way.
     */
    final BlockingQueue<OMMMsg> posts = new LinkedBlockingQueue<>();
    volatile boolean nack;

    RfaProvider(String sessionName, String resources) {
        FieldDictionary.readRDMFieldDictionary(dictionary, resources + "/RDMFieldDictionary");
        FieldDictionary.readEnumTypeDef(dictionary, resources + "/enumtype.def");
        session = Session.acquire(sessionName);
        provider = (OMMProvider) session.createEventSource(107, "test provider");
        provider.registerClient(queue, new OMMListenerIntSpec(), this, null);
        // Dispatches with a 100 ms timeout in an endless loop. The DispatchException catch is the
        // only way out of the loop, and shutdown depends on reaching it.
        dispatcher = new Thread(() -> {
            try {
                while (true) {
                    queue.dispatch(100);
                }
            } catch (DispatchException e) {
                // closed
            }
        });
        dispatcher.start();
    }

    @Override
    public void processEvent(Event event) {
        // Events of type 125 are handled as OMMActiveClientSessionEvent. Registering a
        // client-session spec with their handle accepts the session and routes its requests to
        // this same queue and handler.
        if (event.getType() == 125) {
            OMMClientSessionIntSpec spec = new OMMClientSessionIntSpec();
            spec.setClientSessionHandle(((OMMActiveClientSessionEvent) event).getClientSessionHandle());
            provider.registerClient(queue, spec, this, null);
        } else if (event.getType() == 123) {
            // Events of type 123 carry a client's request message; events of any other type are
            // ignored.
            OMMSolicitedItemEvent e = (OMMSolicitedItemEvent) event;
            OMMMsg request = e.getMsg();
            OMMMsg answer = null;
            // A post is kept as received and answered with an acknowledgement of the same model
            // type and id. The post's sequence number is copied only when it has one, so the
            // contributor can match the acknowledgement to its post.
            if (request.getMsgType() == OMMMsg.MsgType.POST) {
                posts.add(request);
                answer = pool.acquireMsg();
                answer.setMsgType(OMMMsg.MsgType.ACK_RESP);
                answer.setMsgModelType(request.getMsgModelType());
                answer.setId(request.getId());
                if (request.has(OMMMsg.HAS_SEQ_NUM)) {
                    answer.setSeqNum(request.getSeqNum());
                }
                // Only while nack is set does the acknowledgement carry a state, with the text
                // "not entitled to post".
                if (nack) {
                    answer.setState((byte) 1, (byte) 2, (short) 1, "not entitled to post");
                }
            } else if (request.getMsgType() == OMMMsg.MsgType.STREAMING_REQ
                || request.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ) {
                answer = refresh(request);
            }
            // A request that refresh does not handle, like any message that is neither a post nor
            // a request, gets no response.
            if (answer != null) {
                OMMItemCmd cmd = new OMMItemCmd();
                cmd.setMsg(answer);
                cmd.setToken(e.getRequestToken());
                provider.submit(cmd, null);
            }
        }
    }

    /**
     * Every answer starts as a refresh with a state and response type 0. For model type 1 that
     * bare refresh is returned. For 4 it encodes a map with one DIRECT_FEED entry whose filter
     * entries list the RWFFld and RWFEnum dictionaries and set ServiceState and AcceptingRequests
     * to 1. For 5 it encodes the dictionary named in the request; any other model type gets null.
     */
    private OMMMsg refresh(OMMMsg request) {
        OMMMsg m = pool.acquireMsg();
        m.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
        m.setMsgModelType(request.getMsgModelType());
        m.setIndicationFlags(4);
        m.setRespTypeNum((short) 0);
        m.setState((byte) 1, (byte) 1, (short) 0, "");
        OMMEncoder enc = pool.acquireEncoder();
        enc.initialize((short) 270, 0);
        switch (request.getMsgModelType()) {
            case 1:
                return m;
            case 4:
                enc.encodeMsgInit(m, OMMTypes.NO_DATA, OMMTypes.MAP);
                enc.encodeMapInit(0, OMMTypes.ASCII_STRING, OMMTypes.FILTER_LIST, 1, (short) 0);
                enc.encodeMapEntryInit(0, (byte) 2, null);
                enc.encodeString("DIRECT_FEED", OMMTypes.ASCII_STRING);
                enc.encodeFilterListInit(0, OMMTypes.ELEMENT_LIST, 2);
                enc.encodeFilterEntryInit(0, (byte) 2, 1, OMMTypes.ELEMENT_LIST, null);
                enc.encodeElementListInit(0, (short) 0, (short) 0);
                enc.encodeElementEntryInit("DictionariesProvided", OMMTypes.ARRAY);
                enc.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
                // These two names are the dictionary names clients are told about. The model type
                // 5 branch checks for RWFFld among them.
                for (String name : new String[] { "RWFFld", "RWFEnum" }) {
                    enc.encodeArrayEntryInit();
                    enc.encodeString(name, OMMTypes.ASCII_STRING);
                }
                // Each encodeAggregateComplete closes the innermost open container: here the
                // array, then the first filter entry's element list.
                enc.encodeAggregateComplete();
                enc.encodeAggregateComplete();
                enc.encodeFilterEntryInit(0, (byte) 2, 2, OMMTypes.ELEMENT_LIST, null);
                enc.encodeElementListInit(0, (short) 0, (short) 0);
                enc.encodeElementEntryInit("ServiceState", OMMTypes.UINT);
                enc.encodeUInt(1);
                enc.encodeElementEntryInit("AcceptingRequests", OMMTypes.UINT);
                enc.encodeUInt(1);
                // These three close the second element list, the filter list and the map, in that
                // order, before the finished message is taken.
                enc.encodeAggregateComplete();
                enc.encodeAggregateComplete();
                enc.encodeAggregateComplete();
                return (OMMMsg) enc.getEncodedObject();
            case 5:
                OMMAttribInfo a = pool.acquireAttribInfo();
                a.setServiceName("DIRECT_FEED");
                a.setName(request.getAttribInfo().getName());
                a.setFilter(7);
                m.setAttribInfo(a);
                enc.encodeMsgInit(m, OMMTypes.NO_DATA, OMMTypes.SERIES);
                // Any requested name other than RWFFld gets the enum dictionary.
                if (a.getName().equals("RWFFld")) {
                    FieldDictionary.encodeRDMFieldDictionary(dictionary, enc);
                } else {
                    FieldDictionary.encodeRDMEnumDictionary(dictionary, enc);
                }
                return (OMMMsg) enc.getEncodedObject();
            default:
                return null;
        }
    }

    /**
     * Deactivating the queue makes the dispatcher leave its loop through DispatchException, and
     * join waits for that thread to end.
     */
    void shutdown() throws InterruptedException {
        session.release();
        queue.deactivate();
        dispatcher.join();
    }
}
