/*
 * Runs an SMPP server (an SMSC) inside an operator with one control input port and one status
 * output port. init builds the server configuration from the port property and creates the server
 * without starting it. Tuples on the control port then start or stop the server. Each command
 * result, session event and error goes out as a Status/Message tuple. A bind is accepted only when
 * its system id and password equal the configured values, and every request on an accepted session
 * is answered with the response it creates, after a short pause.
 */
package com.melnodor.sb.adapter.smpp;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppServerConfiguration;
import com.cloudhopper.smpp.SmppServerHandler;
import com.cloudhopper.smpp.SmppServerSession;
import com.cloudhopper.smpp.SmppSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppServer;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.pdu.BaseBindResp;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppProcessingException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.slf4j.Logger;

public class SMSCSimulator extends Operator implements Parameterizable {
	public static final long serialVersionUID = 1578075864833L;
	/**
	 * Set through the setters below, which SMSCSimulatorBeanInfo lists. The port is read once in
	 * init, while systemId and password are read on every bind request.
	 */
	private int port;
	private String systemId;
	private String password;
	
	private String displayName = "TIBCO StreamBase Adapter for SMSC Simulator";
	private String shortDisplayName = "SMSC Simulator";
	
	/**
	 * Runtime schema of the status output port, captured in init. sendControlStatus builds its
	 * tuples from it, so no status can be sent before init has run.
	 */
	private Schema controlStatusSchema;
	public Logger logger;

	public static final String FIELD_PORT = "port";
	public static final String FIELD_USER = "systemId";
	public static final String FIELD_PASS = "password";
	public static final String FIELD_CMD = "command";
	public static final String FIELD_STATE = "state";

	// Status fields for control port
	public static final String STATUS_FIELD_STATUS = "Status";
	public static final String STATUS_FIELD_MESSAGE = "Message";

	// Status values
	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_WARN = "Warn";
	public static final String STATUS_SUCCESS = "Success";
	public static final String STATUS_CONNECT_FAILED = "Connect Failed";
	public static final String STATUS_CONNECTED = "Connected";
	public static final String STATUS_ALREADY_CONNECTED = "Already Connected";
	public static final String STATUS_DISCONNECTED = "Disconnected";
	public static final String STATUS_CONNECTING = "Connecting";

	// Control commands
	public static final String COMMAND_START = "start";
	public static final String COMMAND_STOP = "stop";

	// Ports
	public static final int CONTROL_INPUT_PORT = 0;
	public static final int CONTROL_STATUS_OUTPUT_PORT = 0;

	private Schema.Field commandField;

	/**
	 * Built once in init and reused whenever a start command must recreate a stopped server.
	 * smppServer is null between a stop command and the next start.
	 */
	private SmppServerConfiguration configuration;
	private DefaultSmppServer smppServer;

	/**
	 * Declares one input port and one output port, and sets the names shown in the editor.
	 */
	public SMSCSimulator() {
		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
	}

	@Override
	public void typecheck() throws TypecheckException {
		// An empty main name gives an unnamed schema with one string field, command. The control
		// input port's schema is validated against it.
		final Schema controlInputSchema = createControlSchema("");

		AdapterUtil.validateSchema(this, controlInputSchema,
				getInputSchema(CONTROL_INPUT_PORT), true, 0, "Control", null,
				true, null);
		
		// The status output carries exactly Status and Message as strings. It is built from this
		// class's createControlStatusSchema, not the wider one in StatusSchema.
		setOutputSchema(CONTROL_STATUS_OUTPUT_PORT, createControlStatusSchema());
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Allows up to 10 connections. Requests expire after 10000 ms, and the window wait timeout
		// is copied from that same 10000 ms. The window monitor runs every 5000 ms, with a default
		// window size of 5.
		configuration = new SmppServerConfiguration();
		configuration.setPort(port);
		configuration.setMaxConnectionSize(10);
		configuration.setNonBlockingSocketsEnabled(true);
		configuration.setDefaultRequestExpiryTimeout(10000);
		configuration.setDefaultWindowMonitorInterval(5000);
		configuration.setDefaultWindowSize(5);
		configuration
				.setDefaultWindowWaitTimeout(configuration
						.getDefaultRequestExpiryTimeout());
		// Session counters must stay enabled for sessionDestroyed to report the final submit_sm
		// count.
		configuration.setDefaultSessionCountersEnabled(true);
		configuration.setJmxEnabled(false);

		// The server is created but not started here; it listens only after a start command
		// reaches processCmd.
		smppServer = new DefaultSmppServer(configuration,
				new simpleSmppServerHandler());
		logger = getLogger();
		controlStatusSchema = getRuntimeOutputSchema(CONTROL_STATUS_OUTPUT_PORT);
	}

	@Override
	public void shutdown() {
		// The null check covers a server that a stop command has already torn down.
		if (smppServer != null) {
			smppServer.stop();
			smppServer.destroy();
			smppServer = null;
		}
		super.shutdown();
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		if (this.getLogger().isDebugEnabled())
			this.getLogger().info("processing tuple " + tuple);
		// Only port 0 is handled; tuples on any other port number are ignored.
		if (inputPort == CONTROL_INPUT_PORT)
			processCmd(tuple);
	}

	/**
	 * Command matching ignores case, so Start or STOP also work. A start on a running server calls
	 * start again on the same instance. Errors from reading the tuple or from starting the server
	 * are reported as an ERROR status instead of being thrown.
	 */
	protected void processCmd(Tuple tuple) {
		try {
			String command = getCommandFromTuple(tuple);

			if (command.equalsIgnoreCase(COMMAND_START)) {
				if (smppServer == null) {
					smppServer = new DefaultSmppServer(configuration,
							new simpleSmppServerHandler());
				}
				smppServer.start();
				sendControlStatus("SERVER START", "SMSC server started");
			} else if (command.equalsIgnoreCase(COMMAND_STOP)) {
				// stop and destroy release the server. Setting the field to null makes the next
				// start build a fresh server from the saved configuration.
				if (smppServer != null) {
					smppServer.stop();
					smppServer.destroy();
					smppServer = null;
				}
				sendControlStatus("SERVER STOP", "SMSC server stopped");
			} else {
				sendControlStatus("INVALID COMMAND", "Invalid command: "
						+ command + ", valid commands are 'start' and 'stop'");
			}
		} catch (StreamBaseException | SmppChannelException e) {
			sendControlStatus("ERROR", e.getMessage());
		}
	}

	/**
	 * Sets only the Status field and sends asynchronously, using the typecheck output schema. If
	 * that fails, it falls back to a synchronous error status.
	 */
	public void sendBrokerState(int id, String state) {
		Tuple tuple = getOutputSchema(CONTROL_STATUS_OUTPUT_PORT)
				.createTuple();
		try {
			tuple.setString(STATUS_FIELD_STATUS, state);
			sendOutputAsync(CONTROL_STATUS_OUTPUT_PORT, tuple);
		} catch (StreamBaseException e) {
			sendControlStatus("ERROR", e.getMessage());
		}
	}

	protected String getCommandFromTuple(Tuple tuple) throws NullValueException,
			TupleException {
		// A tuple whose command field is null yields start, so an empty control tuple starts the
		// server.
		return tuple.isNull(FIELD_CMD) ? COMMAND_START : tuple.getString(FIELD_CMD);
	}

	private Schema createControlSchema(String mainName) {
		// The conditional covers the whole concatenation: an empty name gives an empty schema
		// name, while a name such as Ctl gives CtlControlSchema.
		return new Schema(Util.isEmpty(mainName) ? "" : mainName
				+ "ControlSchema", new Schema.Field[] { new Schema.Field(
				FIELD_CMD, CompleteDataType.forString()) });
	}

	public final static Schema createControlStatusSchema() {

		Schema.Field[] fields = {
				new Schema.Field(STATUS_FIELD_STATUS, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_MESSAGE, null,
						CompleteDataType.forString()), };

		return new Schema("ControlStatusSchema", fields);
	}

	@Override
	public Schema[] getProposedInputSchemas(final String mainName) {
		return new Schema[] { createControlSchema(mainName) };
	}

	public String[] getSearchKeywords() {
		return new String[] { "SMPP", "SMSC" };
	}

	/**
	 * Handles binds and session lifecycle for the server. As an inner class it reads the
	 * operator's systemId and password and sends status tuples through the operator.
	 */
	private class simpleSmppServerHandler implements SmppServerHandler {

		@Override
		public void sessionBindRequested(Long sessionId,
				SmppSessionConfiguration sessionConfiguration,
				final BaseBind bindRequest) throws SmppProcessingException {
			// set name
			sessionConfiguration.setName("Application.SMPP."
					+ sessionConfiguration.getSystemId());
			// Objects.equals compares by value and handles null. The system id is checked first,
			// so a bind with both values wrong is rejected with the invalid-system-id status.
			if (!Objects.equals(systemId, bindRequest.getSystemId()))
				throw new SmppProcessingException(SmppConstants.STATUS_INVSYSID);
			if (!Objects.equals(password, bindRequest.getPassword()))
				throw new SmppProcessingException(
						SmppConstants.STATUS_INVPASWD);
		}

		@Override
		public void sessionCreated(Long sessionId, SmppServerSession session,
				BaseBindResp preparedBindResponse) throws SmppProcessingException {
			sendControlStatus("Session created", "" + session);
			// serverReady hands the session its request handler, SmppSessionHandler, which answers
			// the session's requests.
			session.serverReady(new SmppSessionHandler(session));
		}

		@Override
		public void sessionDestroyed(Long sessionId, SmppServerSession session) {
			sendControlStatus("Session destroyed", "" + session);
			// Counters exist because init enables default session counters. The reported number is
			// the count of submit_sm requests received on this session.
			if (session.hasCounters()) {
				sendControlStatus("final session rx-submitSM",
						""
								+ session.getCounters().getRxSubmitSM());
			}
			session.destroy();
		}
	}

	/**
	 * Static, so it keeps no reference to the operator. It holds the session only through a weak
	 * reference.
	 */
	private static class SmppSessionHandler extends DefaultSmppSessionHandler {

		private WeakReference<SmppSession> sessionRef;

		public SmppSessionHandler(
				SmppSession session) {
			this.sessionRef = new WeakReference<SmppSession>(session);
		}

		@Override
		public PduResponse firePduRequestReceived(PduRequest pduRequest) {
			final SmppSession session = sessionRef.get();

			try {
				// Each request is delayed about 25 ms on the thread calling this handler. It is
				// then answered with the response object the request itself creates.
				Thread.sleep(25);
			} catch (Exception e) {
			}
			return pduRequest.createResponse();
		}

	}
	
	/**
	 * Sends synchronously; a null msg leaves the Message field null. A failed send is only logged,
	 * so a status error never triggers another status send.
	 */
	public void sendControlStatus(String status, String msg) {
		final Tuple statusTuple = controlStatusSchema.createTuple();
		try {
			statusTuple.setString(STATUS_FIELD_STATUS, status);
			if (msg != null) {
				statusTuple.setString(STATUS_FIELD_MESSAGE, msg);
			}
			sendOutput(CONTROL_STATUS_OUTPUT_PORT, statusTuple);

		} catch (StreamBaseException e) {
			logger.error("Error sending control status", e);
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

}
