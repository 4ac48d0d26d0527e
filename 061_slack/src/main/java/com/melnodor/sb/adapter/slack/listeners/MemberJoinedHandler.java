/*
 * Turns a Slack real-time event of type member_joined_channel into a tuple and sends it on the
 * inherited output port through the adapter. The tuple carries the type, channel, inviter, user
 * and event time. Events of any other type are ignored.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class MemberJoinedHandler extends BaseHandler {

	public MemberJoinedHandler(SlackRealTimeMessagingInputAdapter adapter) {
		this.adapter = adapter;
	}

	public void handle(JsonObject json) {
		if (!(json.get("type").getAsString().equals("member_joined_channel")))
			return;

		Tuple tuple = getSchema().createTuple();
		try {
			tuple.setString("type", json.get("type").getAsString());
			tuple.setString("channelId", json.get("channel").getAsString());
			tuple.setString("inviter", json.get("inviter").getAsString());
			tuple.setString("user", json.get("user").getAsString());
			// The cast binds before the multiplication, so the seconds string is cut to whole
			// seconds first: "1500000000.75" becomes 1500000000, then 1500000000000 ms.
			tuple.setTimestamp("event_ts", new Timestamp(new Date((long) Double.parseDouble(json.get("event_ts").getAsString()) * 1000L)));
			adapter.sendOutput(getOutputPort(), tuple);
		} catch (StreamBaseException e) {
			// Only StreamBaseException is reported here. A setter that throws skips sendOutput, so
			// no tuple goes out.
			statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] { e.toString() });
		}
	}
}
