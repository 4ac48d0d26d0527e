/*
 * Provides an RMDS provider that the subscriber's main() can log in to. The constructor creates a
 * provider event source on SBSubscribeNamespace::SBProviderSession and listens for client
 * sessions. processEvent, run on a daemon dispatcher thread, registers each new client session and
 * answers each streaming item request with one refresh. main imports config/rfa-config.xml into
 * preferences before any session is acquired, then runs ReutersRMDSSubscribe.main on the main
 * thread.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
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

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * Runs the subscriber's main() harness in this process (from a folder holding config/) beside a provider of its
 * RFA configuration that accepts the login and answers each item request with one status refresh.
 */
public final class SubMainRun implements Client {
    private final OMMProvider provider;
    private final OMMPool pool = OMMPool.create();

    private SubMainRun(EventQueue queue) {
        // Events for the listener, and later for each client session, are dispatched on the queue
        // given here.
        provider = (OMMProvider) Session.acquire("SBSubscribeNamespace::SBProviderSession").createEventSource(107, "p");
        provider.registerClient(queue, new OMMListenerIntSpec(), this, null);
    }

    @Override
    public void processEvent(Event event) {
        // Type 125 events carry a new client session handle; registering it on the static queue
        // lets that session's requests reach this method as type 123 solicited item events.
        if (event.getType() == 125) {
            OMMClientSessionIntSpec spec = new OMMClientSessionIntSpec();
            spec.setClientSessionHandle(((OMMActiveClientSessionEvent) event).getClientSessionHandle());
            provider.registerClient(queue, spec, this, null);
        } else if (event.getType() == 123) {
            OMMMsg request = ((OMMSolicitedItemEvent) event).getMsg();
            // Only streaming requests are answered; every other request type gets nothing back.
            if (request.getMsgType() != OMMMsg.MsgType.STREAMING_REQ) {
                return;
            }
            OMMMsg m = pool.acquireMsg();
            m.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
            m.setMsgModelType(request.getMsgModelType());
            m.setIndicationFlags(4);
            m.setRespTypeNum((short) 0);
            m.setState((byte) 1, (byte) 1, (short) 0, "");
            // Echoing the request's attribute info gives the refresh the requested service and
            // item.
            m.setAttribInfo(request.getAttribInfo());
            OMMEncoder enc = pool.acquireEncoder();
            enc.initialize((short) 270, 0);
            // Requests of model 1 get a refresh with no payload; every other model gets a
            // two-field list, with 6500 as the string FEED1 and 6502 as 30.
            if (request.getMsgModelType() == 1) {
                enc.encodeMsgInit(m, OMMTypes.NO_DATA, OMMTypes.NO_DATA);
            } else {
                enc.encodeMsgInit(m, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
                enc.encodeFieldListInit(9, (short) 0, (short) 1, (short) 0);
                enc.encodeFieldEntryInit((short) 6500, OMMTypes.RMTES_STRING);
                enc.encodeString("FEED1", OMMTypes.RMTES_STRING);
                enc.encodeFieldEntryInit((short) 6502, OMMTypes.UINT);
                enc.encodeUInt(30);
                enc.encodeAggregateComplete();
            }
            OMMItemCmd cmd = new OMMItemCmd();
            cmd.setMsg((OMMMsg) enc.getEncodedObject());
            // The request token ties the refresh to the stream it answers.
            cmd.setToken(((OMMSolicitedItemEvent) event).getRequestToken());
            provider.submit(cmd, null);
        }
    }

    /**
     * Set in main before the constructor runs, and read by processEvent when it registers client
     * sessions.
     */
    private static EventQueue queue;

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("config/rfa-config.xml")) {
            Preferences.importPreferences(in);
        }
        queue = EventQueue.create("provider");
        new SubMainRun(queue);
        Thread dispatcher = new Thread(() -> {
            while (true) {
                queue.dispatch(100);
            }
        });
        // Daemon, so the endless dispatch loop does not keep the process running after the
        // subscriber's main returns.
        dispatcher.setDaemon(true);
        dispatcher.start();
        ReutersRMDSSubscribe.main(args);
    }
}
