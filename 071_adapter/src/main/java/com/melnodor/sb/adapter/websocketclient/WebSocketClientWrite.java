/*
 * Output adapter that sends each input tuple's data field over an open WebSocket session chosen by
 * the tuple's sessionID. typecheck requires a sessionID field and a data field of type String or
 * Blob, and sets up the optional status port. init then fetches the SessionSharedObject, which
 * maps session IDs to Jetty Sessions, and creates the CallbackManager passed to every send.
 * processTuple chooses text or binary sending from the data field's type and looks up the Session
 * by ID, so it depends on typecheck and init having run first.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;

/**
 * The Client Write adapter takes data in from the application that is used to send out on the web socket.
 * Tuples whose session is not known (for example because its web socket has closed) are dropped.
 */

public class WebSocketClientWrite extends OutputAdapter implements  Parameterizable {
	/**
	 * These names must match the schema checked in typecheck; processTuple repeats "sessionID" and
	 * "data" as literals, so a rename must change both.
	 */
	public static final String SESSION_ID_FIELD_NAME = "sessionID";
	public static final String DATA_FIELD_NAME = "data";
	public static final String DATA_TYPE_PARAMETER_NAME = "dataType";

	/**
	 * Both are 0 but refer to different sides: the single input port and the single optional
	 * status output.
	 */
	public static final int INPUT_PORT_NUMBER = 0;
	public static final int STATUS_PORT_NUMBER = 0;

	private String displayName = "TIBCO StreamBase(R) Write Adapter for WebSocket Client";
	private String shortDisplayName = "WebSocket Client Write";

	private Logger logger;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	private Schema inputSchema = null;
	private Schema.Field inputDataField = null;
	private boolean enableStatusPort;
	private StatusPort statusPort = null;
	private SessionSharedObject sessionSharedObject;
	private CallbackManager callbackManager;
	private LogStatusManager logStatusManager;


	public WebSocketClientWrite() {
		super();
		this.logger = getLogger();
		// Port hints start at one input and no outputs; getPortCounts adds the status output when
		// it is enabled, which is the default set below.
		this.setPortHints(1, 0);
		this.setDisplayName(displayName);
		this.setShortDisplayName(shortDisplayName);
		this.setDisplayDescription("The adapter allows web socket data to send out from the application and is usually linked to a web socket client read adapter.");
		this.setEnableStatusPort(true);
	}


	public String[] getSearchKeywords() {
		return new String[]{"web", "output", "websocket", "socket"};
	}

	public PortCounts getPortCounts() throws TypecheckException {
		// There is always one input and, only when the status port is enabled, one output, which
		// is why the status port is output number 0.
		return new PortCounts(1, this.isEnableStatusPort()? 1 : 0);
	}


	@Override
	public void typecheck() throws TypecheckException {

		this.requireInputPortCount(1);

		inputSchema = this.getInputSchema(INPUT_PORT_NUMBER);

		// Both required fields are checked by name before the data field's type is read, so a
		// schema missing either one fails with a message naming that field.
		if (!inputSchema.hasField(SESSION_ID_FIELD_NAME)) {
			throw new Operator.PropertyTypecheckException(this, SESSION_ID_FIELD_NAME, "Missing " + SESSION_ID_FIELD_NAME + " field in input tuple");
		}

		if (!inputSchema.hasField(DATA_FIELD_NAME)) {
			throw new Operator.PropertyTypecheckException(this, DATA_FIELD_NAME, "Missing " + DATA_FIELD_NAME + " field in input tuple");
		} else {
			try {
				this.inputDataField = this.inputSchema.getField(DATA_FIELD_NAME);
			} catch (TupleException e) {
				throw new Operator.PropertyTypecheckException(this, DATA_FIELD_NAME, "Missing " + DATA_FIELD_NAME + " field in input tuple");
			}

			// Only exact String or Blob types pass, and the type chosen here later decides between
			// text and binary sending in processTuple.
			if (!this.inputDataField.getCompleteDataType().equalTypes(CompleteDataType.forBlob()) && !this.inputDataField.getCompleteDataType().equalTypes(CompleteDataType.forString())) {
				throw new Operator.PropertyTypecheckException(this, DATA_TYPE_PARAMETER_NAME, DATA_FIELD_NAME + " Field in input tuple must be of type String or Blob");
			}
		}
		if (this.isEnableStatusPort()) {
			// The status port object is created only here, which is why init checks it for null
			// before use.
			this.statusPort = new StatusPort(STATUS_PORT_NUMBER, this, this.logger, null, true, true);
			setOutputSchema(STATUS_PORT_NUMBER, statusPort.getSchema());
		}

	}

	@Override
	public void init() throws StreamBaseException {
		// We must always include this line first in init()
		super.init();
		// Rebuilds the logger with the configured log level, replacing the one taken in the
		// constructor.
		this.logger = AdapterUtil.getLogger(this, this.getLogLevel());

		// The session map is fetched by a fixed key string. Sessions stored by the read side are
		// visible here only if its SessionSharedObject is registered under this same key.
		this.sessionSharedObject = (SessionSharedObject) getRuntimeEnvironment().getSharedObjectManager().getSharedObject("35a49514-7ef7-4a2a-9f9d-40059b702639");
		if (this.isEnableStatusPort() && this.statusPort!=null) {
			this.statusPort.setSchema(getRuntimeOutputSchema(STATUS_PORT_NUMBER));
		}
		this.callbackManager = new CallbackManager(this);
	}

	@Override
	public void shutdown() {

	}

	@Override
	public void processTuple(int portNumber, Tuple tuple) throws StreamBaseException {
		String sessionID = tuple.getString("sessionID");
		// A tuple whose sessionID is not in the shared map matches neither branch. A data type
		// other than String or Blob cannot reach here, because typecheck rejects it.
		if (this.inputDataField.getCompleteDataType().equalTypes(CompleteDataType.forString()) && this.sessionSharedObject.containsKey(sessionID)) {
			try {
				this.writeString(sessionID, tuple.getString("data"));
			} catch (IOException e) {
				this.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "process tuple", tuple.toString(),"cannot write message: "+e.getMessage(), e);
			}
		} else if (this.inputDataField.getCompleteDataType().equalTypes(CompleteDataType.forBlob()) && this.sessionSharedObject.containsKey(sessionID)) {
			try {
				this.writeBlob(sessionID, tuple.getBlobBuffer("data").copyBytes());
			} catch (IOException e) {
				this.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "process tuple", tuple.toString(),"cannot write message" + e.getMessage(), e);
			}
		}
	}


	private void writeString(String sessionID, String data) throws IOException {
		Session session = this.sessionSharedObject.get(sessionID);
		// The callback manager is handed to Jetty's send, so the outcome of the write is reported
		// through it rather than through the IOException caught in processTuple.
		session.getRemote().sendString(data, this.callbackManager);
	}

	private void writeBlob(String sessionID, byte [] data) throws IOException{
		Session session = this.sessionSharedObject.get(sessionID);
		// ByteBuffer.wrap uses the given array without copying it, so the array must stay
		// unchanged until the send completes.
		session.getRemote().sendBytes(ByteBuffer.wrap(data), this.callbackManager);
	}


	
	/*
	 * Getter and setter values
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	public boolean isEnableStatusPort() {
        return enableStatusPort;
    }

    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }


	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}


}
