/*
 * Turns a Slack real-time event of type message into a tuple and sends it on the inherited output
 * port. For edits, deletions and replies, the tuple's type, user and text come from the nested
 * message that the subtype names. Plain messages take those fields from the top level.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class MessageHandler extends BaseHandler {

	public MessageHandler(SlackRealTimeMessagingInputAdapter adapter) {
		this.adapter = adapter;
	}

	public void handle(JsonObject json) {
		if (!(json.get("type").getAsString().equals("message")))
			return;

		Tuple tuple = getSchema().createTuple();

		boolean hasSubType = false;

		// Only these three subtypes count. Any other subtype is sent as a plain message, with type
		// "message" and top-level user and text.
		if (json.get("subtype") != null
				&& (json.get("subtype").getAsString().equals("message_changed")
						|| json.get("subtype").getAsString().equals("message_deleted") 
					    || json.get("subtype").getAsString().equals("message_replied")))
			hasSubType = true;

		try {
			tuple.setString("type",
					hasSubType ? json.get("subtype").getAsString() : json.get("type").getAsString());
			// A deletion reads the user from previous_message. An edit or a reply reads it from
			// message. For a plain message, a missing top-level user gives null instead of
			// failing.
			tuple.setString(
					"userId",
					hasSubType ? (json.get("subtype").getAsString()
							.equals("message_deleted") ? json
							.get("previous_message").getAsJsonObject()
							.get("user").getAsString()
							: json.get("message").getAsJsonObject()
									.get("user").getAsString()) : (json.get(
							"user") != null ? json.get("user").getAsString() : null));
			tuple.setString("channelId", json.get("channel").getAsString());
			// The text follows the same source as the user. There is no null fallback here, so a
			// plain message must carry text.
			tuple.setString(
					"text",
					hasSubType ? (json.get("subtype").getAsString()
							.equals("message_deleted") ? json
							.get("previous_message").getAsJsonObject()
							.get("text").getAsString() : json.get("message")
							.getAsJsonObject().get("text").getAsString()) : json
							.get("text").getAsString());
			tuple.setTimestamp("event_ts", new Timestamp(new Date(
					(long) Double.parseDouble(json.get("event_ts")
							.getAsString()) * 1000L)));
			adapter.sendOutput(getOutputPort(), tuple);
		} catch (StreamBaseException e) {
			statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] { e.toString() });
		}
	}
}
