package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.reuters.rfa.session.omm.OMMItemIntSpec;

import org.slf4j.Logger;

public class LoginClient implements Client {

	private String className = "LoginClient";
	private Handle loginHandle;
	private ReutersRMDSSubscribe adapter;
	private Logger logger;
	private String prevAction = null;
	private int loginEventCount = 0;
	private RFA6Client rfa6Client = null;

	public LoginClient(ReutersRMDSSubscribe adapter, Logger logger) {

		this.adapter = adapter;
		this.logger = logger;
		// Requires the adapter's RFA client to be an RFA6Client; any other type throws
		// ClassCastException here.
		rfa6Client = (RFA6Client) adapter.getRFAClient();

		loginHandle = null;
	}

	/**
	 * Submit a request for a login.
	 */
	public void sendRequest() {

		OMMMsg msg = encodeLoginReqMsg();
		OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
		ommItemIntSpec.setMsg(msg);

		if (logger.isDebugEnabled()) {
			logger.debug(className + " sending login request");
		}
		rfa6Client.dumpMsg(null, msg);
		// Registers this object as the callback for login events; the handle is kept so shutdown
		// can unregister it.
		loginHandle = rfa6Client.getOMMConsumer().registerClient(
				rfa6Client.getEventQueue(), ommItemIntSpec, this, null);

	}

	private OMMMsg encodeLoginReqMsg() {
		OMMEncoder encoder = rfa6Client.getOMMEncoder();
		OMMPool pool = rfa6Client.getOMMPool();
		encoder.initialize((short) 270, 500);

		// The pooled message only seeds the encoder and is released below; the caller gets the
		// encoder's own encoded object.
		OMMMsg msg = pool.acquireMsg();
		msg.setMsgType((byte) 1); // request
		msg.setMsgModelType(RDMMsgTypes.LOGIN);
		msg.setAttribInfo(null, adapter.getUsername(),
				(short) 1); // user name
		encoder.encodeMsgInit(msg, com.reuters.rfa.omm.OMMTypes.ELEMENT_LIST,
				com.reuters.rfa.omm.OMMTypes.NO_DATA);
		encoder.encodeElementListInit((byte) 8, (short) 0, (short) 0);
		encoder.encodeElementEntryInit("ApplicationId",
				com.reuters.rfa.omm.OMMTypes.ASCII_STRING);
		encoder.encodeString(adapter.getApplication(),
				com.reuters.rfa.omm.OMMTypes.ASCII_STRING);
		encoder.encodeElementEntryInit("Position",
				com.reuters.rfa.omm.OMMTypes.ASCII_STRING);
		encoder.encodeString(adapter.getPosition(),
				com.reuters.rfa.omm.OMMTypes.ASCII_STRING);
		// Closes the element list opened above, after its two entries, ApplicationId and Position.
		encoder.encodeAggregateComplete(); // Element List
		OMMMsg encMsg = (OMMMsg)encoder.getEncodedObject();
		pool.releaseMsg(msg);
		return encMsg;
	}

	/*
	 * Unregisters the client with its consumer.
	 */
	public void shutdown() {
		// Safe to call twice: the handle is cleared even if unregistering throws, so a second call
		// does nothing.
		if (loginHandle != null) {
			try {
				rfa6Client.getOMMConsumer().unregisterClient(loginHandle);
			} catch (java.lang.IllegalStateException ex) {
			}
			loginHandle = null;
		}
	}

	/**
	 * Processes an event from the consumer. In this case the only event that
	 * can be received is for the requested login. Parse the various aspects of
	 * the event and attempt to process the response.
	 */
	public void processEvent(Event event) {

		int evtType = event.getType();

		if (logger.isDebugEnabled()) {
			logger.debug(className + ", processing event: '" + event.toString()
					+ "'");
		}

		// Completion events are ignored; only OMM item events are handled.
		if (evtType == 2)
			return;
		else if (evtType != 121) {
			logger.warn(className + ", received an unsupported event type: "
					+ event.toString());
			return;
		}

		OMMItemEvent itemEvent = (OMMItemEvent) event;

		OMMMsg msg = itemEvent.getMsg();

		rfa6Client.dumpMsg(null, msg);

		short messageModel = msg.getMsgModelType();

		// Check that the message is what we expect.
		if (messageModel != RDMMsgTypes.LOGIN) {
			logger.warn(className
					+ ", received a non-LOGIN message model: "
					+ RDMMsgTypes.toString(messageModel));
			return;
		}

		boolean isRefresh = (msg.getMsgType() == 6);
		boolean isStatus = (msg.getMsgType() == 7);

		boolean isSolicited = (msg.getRespTypeNum() == 0);
		boolean isStreamOpen = msg.getState().getStreamState() == 1;
		boolean isDataStateOK = msg.getState().getDataState() == 1;

		// A final message ends the login stream, and onLogin(false) is reported whatever the state
		// says.
		if (msg.isFinal()) {
			OMMState state = msg.getState();

			logger.info(className + ", received login response: "
					+ OMMMsg.MsgType.toString(msg.getMsgType())
					+ ", Stream state: '"
					+ OMMState.Stream.toString(state.getStreamState())
					+ "', Data state: '"
					+ OMMState.Data.toString(state.getDataState())
					+ "', Code: '" + OMMState.Code.toString(state.getCode())
					+ "', Text: '" + state.getText() + "'");

			logLoginEvent(msg, isStreamOpen, isDataStateOK);

			// END OF LOGIN
			adapter.onLogin(false);
			return;
		}

		// Every status event goes to logLoginEvent, which limits how many
		// login event tuples are actually sent.
		if (msg.getMsgType() == 7) {
			logLoginEvent(msg, isStreamOpen, isDataStateOK);
		}

		// Check if it is a positive login response.
		if (!(isRefresh || isStatus) || !isSolicited || !isStreamOpen
				|| !isDataStateOK) {
	
				OMMState state = msg.getState();
				logger.info(className + ", received login response: "
						+ OMMMsg.MsgType.toString(msg.getMsgType())
						+ ", Stream state: '"
						+ OMMState.Stream.toString(state.getStreamState())
						+ "', Data state: '"
						+ OMMState.Data.toString(state.getDataState())
						+ "', Code: '"
						+ OMMState.Code.toString(state.getCode())
						+ "', Text: '" + state.getText() + "'");

		} else {
			if (!isStatus)
				logLoginEvent(msg, isStreamOpen, isDataStateOK);
			if (logger.isDebugEnabled())
				logger.debug(className + ", login succeeded");
			// The positive (solicited) login refresh logs in.
			if (isRefresh) {
			adapter.onLogin(true);
			}
		}
	}

	/**
	 * Sends a login event tuple for the first three events and afterwards only
	 * when the action changes.
	 */
	private void logLoginEvent(OMMMsg msg, boolean isStreamOpen,
			boolean isDataStateOK) {
		OMMState state = msg.getState();
		// Rejected if either the stream is not open or the data state is not OK.
		String action = (!isStreamOpen || !isDataStateOK) ? "Rejected"
				: "Accepted";
		// The first three events are always sent, later ones only on a change. Example: Accepted×4
		// then Rejected sends events 1, 2, 3 and 5.
		if (loginEventCount < 3 || prevAction == null
				|| !prevAction.equals(action)) {
			adapter.sendLoginEventTuple(action, state);
		}
		prevAction = action;
		loginEventCount++;
	}

}
