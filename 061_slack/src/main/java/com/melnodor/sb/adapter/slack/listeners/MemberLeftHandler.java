/*
 * Turns a Slack real-time event of type member_left_channel into a tuple and sends it on the
 * inherited output port through the adapter. The tuple carries the type, user, channel and event
 * time. Events of any other type are ignored.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class MemberLeftHandler extends BaseHandler {

	public MemberLeftHandler(SlackRealTimeMessagingInputAdapter adapter) {
		this.adapter = adapter;
	}

	public void handle(JsonObject json) {
		if (!(json.get("type").getAsString().equals("member_left_channel")))
			return;

		Tuple tuple = getSchema().createTuple();

		try {
			tuple.setString("type", json.get("type").getAsString());
			tuple.setString("user", json.get("user").getAsString());
			tuple.setString("channelId", json.get("channel").getAsString());
			// Fractional seconds are dropped before scaling to milliseconds, because the cast
			// applies to the parsed double, not to the product.
			tuple.setTimestamp("event_ts", new Timestamp(new Date((long) Double.parseDouble(json.get("event_ts").getAsString()) * 1000L)));
			adapter.sendOutput(getOutputPort(), tuple);
		} catch (StreamBaseException e) {
			// Other exceptions, such as one from a missing JSON field, are not caught here.
			statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] { e.toString() });
		}
	}

}
