package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.fix.FIXAdapterBase;
import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Emits the FIX messages received on a venue's sessions as tuples: application messages on port 1 and, when the
 * admin port is on, admin messages (logon, logout, reject, ...) on port 2, both in the application message schema.
 * A tuple field takes the FIX field of its name in the dictionary, {@code __tag_<n>} takes tag n, a list of tuples
 * named after a group's count field takes the group, and {@code __FIXMessageBody} the whole message text.
 * Linked to an output adapter, the input adapter receives the messages of that adapter's sessions.
 */
public abstract class FIXInputBase extends FIXAdapterBase implements FIXEngineManager.Listener {
	private static final long serialVersionUID = -1747279384815640235L;

	private boolean isLinkedToAdapter = false;
	private String linkedAdapter = "";
	private boolean useAdminPort = false;
	private Schema appMessageSchema0 = null;

	private transient FIXEngineManager.Engine linkedEngine;
	private final transient BlockingQueue<Map.Entry<Integer, Tuple>> pending =
			new LinkedBlockingQueue<Map.Entry<Integer, Tuple>>();

	protected FIXInputBase(String shortName, String name) {
		super(shortName, name);
		setPortHints(0, 1);
	}

	@Override
	protected boolean ownsSessions() {
		return !isLinkedToAdapter;
	}

	/**
	 * The schema of the message ports when no Application Message Schema is given.
	 */
	public Schema createAppMsgOutputSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("MsgType", CompleteDataType.forString()));
		fields.add(new Schema.Field("SenderCompID", CompleteDataType.forString()));
		fields.add(new Schema.Field("TargetCompID", CompleteDataType.forString()));
		fields.add(new Schema.Field("MsgSeqNum", CompleteDataType.forInt()));
		fields.add(new Schema.Field("__FIXMessageBody", CompleteDataType.forString()));
		return new Schema(null, fields);
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		if (isLinkedToAdapter && Util.isEmpty(linkedAdapter)) {
			throw new PropertyTypecheckException("linkedAdapter",
					"The name of the output adapter to link to must be given");
		}
		requireInputPortCount(0);
		Schema schema = getAppMessageSchema();
		setOutputSchema(0, schema);
		if (useAdminPort) {
			setOutputSchema(1, schema);
		}
	}

	private Schema getAppMessageSchema() {
		return appMessageSchema0 != null && appMessageSchema0.getFieldCount() > 0 ? appMessageSchema0
				: createAppMsgOutputSchema();
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		if (engine != null) {
			engine.checkSchema(getAppMessageSchema());
			engine.addListener(this);
		}
	}

	/**
	 * Emits the received messages on the adapter's own thread (so that a session's thread never waits for the
	 * server); a linked adapter first attaches to its output adapter's sessions once that adapter has them.
	 */
	@Override
	protected void runOnce() throws InterruptedException {
		if (isLinkedToAdapter && linkedEngine == null) {
			linkedEngine = FIXEngineManager.findEngine(linkedAdapter, this);
			if (linkedEngine != null) {
				try {
					linkedEngine.checkSchema(getAppMessageSchema());
				} catch (StreamBaseException e) {
					getLogger().error(e.getMessage());
				}
				linkedEngine.addListener(this);
			}
		}
		Map.Entry<Integer, Tuple> received = pending.poll(100, TimeUnit.MILLISECONDS);
		if (received != null) {
			if (_debugging) {
				getLogger().info("{} message on port {}: {}", getName(), received.getKey() + 1, received.getValue());
			}
			try {
				sendOutput(received.getKey(), received.getValue());
			} catch (StreamBaseException e) {
				getLogger().error("Cannot emit a FIX message: {}", e.getMessage());
			}
		}
	}

	@Override
	public void shutdown() {
		if (linkedEngine != null) {
			linkedEngine.removeListener(this);
			linkedEngine = null;
		}
		super.shutdown();
	}

	/** An input adapter has no input ports. */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		throw new StreamBaseException(getName() + " has no input ports");
	}

	public void messageReceived(boolean isAdmin, FIXEngineManager.ReceivedMessage message) {
		if (isAdmin && !useAdminPort || isStopping()) {
			return;
		}
		int port = isAdmin ? 1 : 0;
		try {
			pending.add(new AbstractMap.SimpleEntry<Integer, Tuple>(port, message.toTuple(getOutputSchema(port))));
		} catch (StreamBaseException e) {
			getLogger().error("Cannot emit a FIX message of type {}: {}", message.getMsgType(), e.getMessage());
		}
	}

	public boolean getIsLinkedToAdapter() {
		return isLinkedToAdapter;
	}

	public void setIsLinkedToAdapter(boolean isLinkedToAdapter) {
		this.isLinkedToAdapter = isLinkedToAdapter;
	}

	public String getLinkedAdapter() {
		return linkedAdapter;
	}

	public void setLinkedAdapter(String linkedAdapter) {
		this.linkedAdapter = linkedAdapter;
	}

	public boolean getUseAdminPort() {
		return useAdminPort;
	}

	public void setUseAdminPort(boolean useAdminPort) {
		this.useAdminPort = useAdminPort;
		setPortHints(0, useAdminPort ? 2 : 1);
	}

	public Schema getAppMessageSchema0() {
		return appMessageSchema0;
	}

	public void setAppMessageSchema0(Schema appMessageSchema0) {
		this.appMessageSchema0 = appMessageSchema0;
	}
}
