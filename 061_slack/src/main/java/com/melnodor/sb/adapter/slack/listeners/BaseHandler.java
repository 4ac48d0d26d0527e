/*
 * Base for handlers that each turn one decoded real-time event into an output tuple. Each handler
 * holds the adapter, the output port index, the status port and the schema. A caller must set the
 * schema, output port and status port before handle runs, because subclasses build tuples from
 * getSchema() and report errors through statusPort.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;

public abstract class BaseHandler {
	 
	/**
	 * Values compared with the event's "type" member. Each subclass acts on one of them and
	 * returns early for all others.
	 */
	public static final String HELLO = "hello";
	public static final String USER_TYPING = "user_typing";
	public static final String MESSAGE = "message";
	public static final String MEMBER_LEFT_CHANNEL = "member_left_channel";
	public static final String MEMBER_JOINED_CHANNEL = "member_joined_channel";
	public static final String GROUP_LEFT = "group_left";
	public static final String GROUP_JOINED = "group_joined";
	public static final String DM_CREATED = "im_created";
	public static final String DM_CLOSE = "im_close";
	public static final String CHANNEL_LEFT = "channel_left";
	public static final String CHANNEL_JOINED = "channel_joined";
	public static final String CHANNEL_DELETED = "channel_deleted";
	public static final String CHANNEL_CREATED = "channel_created";
	
	protected StatusPort statusPort;
	public int outputPort;
	protected SlackRealTimeMessagingInputAdapter adapter;
	protected Schema schema;
	protected JsonObject json;
	protected boolean ok = false;

	public void setOutputPort(int outputPort) {
		this.outputPort = outputPort;
	}

	public int getOutputPort() {
		return outputPort;
	}
	
	public void setStatusPort(StatusPort statusPort) {
		this.statusPort = statusPort;
	}
	
	public void setSchema(Schema s) {
		schema = s;
	}
	
	public Schema getSchema() {
		return schema;
	}
	
	/**
	 * By default every event is ignored; subclasses override this.
	 */
	public void handle(JsonObject j) {}
}
