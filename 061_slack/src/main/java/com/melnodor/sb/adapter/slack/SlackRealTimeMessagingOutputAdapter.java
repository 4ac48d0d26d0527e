/*
 * Sends text messages to Slack over the real-time client held by a separately configured input
 * adapter. typecheck checks the single input port against the expected control schema. init makes
 * sure a shared object is registered under a fixed key. For each tuple, the adapter is looked up
 * in that shared object by its resolved path. The optional channelId and text fields then fill a
 * message builder, and the built message is sent as JSON through the adapter's client.
 */
package com.melnodor.sb.adapter.slack;

import com.github.seratch.jslack.api.rtm.message.Message;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

public class SlackRealTimeMessagingOutputAdapter extends Operator implements Parameterizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Either a bare operator name, resolved as a sibling of this operator, or a dotted full path
	 * used unchanged. See getConnectionAdapterFullPath.
	 */
	private String sharedInputAdapterName;
	private String displayName = "TIBCO StreamBase Output Adapter for Slack Real Time";
	private String shortDisplayName = "Slack Real Time Output";
	protected LogLevel logLevel;
	/**
	 * Reassigned on every processTuple call, so it only holds the result of the most recent
	 * lookup.
	 */
	protected SlackRealTimeMessagingInputAdapter slackRealTimeMessagingInputAdapter;

	private Schema controlSchema;

	private static final int CONTROL_INPUT_PORT_NUM = 0;

	public SlackRealTimeMessagingOutputAdapter() {
		//One input port, no output ports
		setPortHints(1, 0);
		setDisplayName( displayName );
		setShortDisplayName( shortDisplayName );
		setLogLevel(LogLevel.INFO);
	}

	public void typecheck() throws PropertyTypecheckException,
			TypecheckException {
		// Reads the schema of port 0, the only input port, and delegates the comparison with
		// SlackSchema's expected control schema to AdapterUtil.validateSchema.
		controlSchema = getInputSchema(CONTROL_INPUT_PORT_NUM);
		AdapterUtil.validateSchema(this, SlackSchema.createRealTimeMessagingOutputAdapterInputControlSchema(""), controlSchema,
				true, 0, "control", null, false, null);
	}
	
	@Override
	public void init() throws StreamBaseException {
		// Runs the base initialisation before touching the runtime environment's shared object
		// manager.
		super.init();		
		
		//If the Shared object is null then create a new one and register the new shared object
		if (this.getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseSlackSharedObject") == null){
			this.getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("TibcoStreamBaseSlackSharedObject", new SlackSharedObject());		
		}
	}
	
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		//Get the shared input adapter
		slackRealTimeMessagingInputAdapter = this.getSlackRealTimeMessagingInputAdapter(sharedInputAdapterName);

		//Start building the message
		Message.MessageBuilder messageBuilder = Message.builder();
		
		// A missing field, a null value or an empty string each yield null. For example, channelId
		// "" leaves the builder's channel unset, and the check below skips it.
		String channelId = tuple.getSchema().hasField("channelId") && !tuple.isNull("channelId") && !Util.isEmpty(tuple.getString("channelId")) ? tuple.getString("channelId") : null;
		if (!Util.isEmpty(channelId)){
			messageBuilder.channel(channelId);
		}

		String text = tuple.getSchema().hasField("text") && !tuple.isNull("text") && !Util.isEmpty(tuple.getString("text")) ? tuple.getString("text") : null;
		if (!Util.isEmpty(text)){
			messageBuilder.text(text);
		}
		
		//Get the client and send the message
		slackRealTimeMessagingInputAdapter.getRealTimeMessagingClient().sendMessage(messageBuilder.build().toJSONString());
	}

	public SlackSharedObject getSharedObject(){
		return (SlackSharedObject)this.getRuntimeEnvironment()
				.getSharedObjectManager().getSharedObject("TibcoStreamBaseSlackSharedObject");
	}
	
	/**
	 * Resolves the configured name to a path and fetches the adapter from the shared object. A
	 * null result is turned into an exception that names the configured value.
	 */
	protected SlackRealTimeMessagingInputAdapter getSlackRealTimeMessagingInputAdapter(String inputAdapterName)
            throws StreamBaseException
    {
		SlackRealTimeMessagingInputAdapter inputAdapter = this.getSharedObject().getSlackInputAdapter(this.getConnectionAdapterFullPath(inputAdapterName));
        if (inputAdapter == null)
            throw new StreamBaseException("Invalid Slack Real Time Messaging Input Adapter specified: " + inputAdapterName);
        return inputAdapter;
    }
	
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return SlackSchema.getProposedRealTimeMessagingOutputAdapterInputSchemas(mainName);
	}
	
	@Override
	public URL getIconResource(IconKind iconKind) {
		// Three icon kinds map to bundled images of different sizes. Any other kind returns null.
		switch (iconKind) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("icons/slack_icon_48x48.png"); //$NON-NLS-1$
		case PALETTE_ICON_SMALL:
			return getClass().getResource("icons/slack_icon_16x16.png"); //$NON-NLS-1$
		case PALETTE_ICON_LARGE:
			return getClass().getResource("icons/slack_icon_32x32.png"); //$NON-NLS-1$
		default:
			return null;
		}
	}
	
    /**
     * A name containing a dot, such as "mod.SlackIn", is returned as is. Otherwise the name is
     * made a child of this operator's parent path, so it must refer to an operator in the same
     * container.
     */
    protected String getConnectionAdapterFullPath(String inputAdapterName)
    {
        if (inputAdapterName.contains("."))
        {
            return inputAdapterName;
        }
        return this.getPath().getParent().childPath(inputAdapterName).toString();
    }
	
	public String getSharedInputAdapterName() {
		return this.sharedInputAdapterName;
	}

	public void setSharedInputAdapterName(String name) {
		this.sharedInputAdapterName = name;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
