/*
 * Turns a Slack real-time event of type user_typing into a tuple of type, user and channel, and
 * sends it through the adapter. Events of any other type are ignored.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

public class UserTypingHandler extends BaseHandler {

	public UserTypingHandler(SlackRealTimeMessagingInputAdapter adapter) {
		this.adapter = adapter;
	}

	public void handle(JsonObject json) {
		if (!(json.get("type").getAsString().equals("user_typing")))
			return;

		Tuple tuple = getSchema().createTuple();

		try {
			tuple.setString("type", json.get("type").getAsString());
			tuple.setString("userId", json.get("user").getAsString());
			tuple.setString("channelId", json.get("channel").getAsString());
			// Unlike the other handlers, this one sets no event_ts field, so any such field in the
			// schema is left unset.
			adapter.sendOutput(getOutputPort(), tuple);
		} catch (StreamBaseException e) {
			statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] { e.toString() });
		}
	}
}
