/*
 * Turns a channel-left event into a tuple with the type, the channel id and the event time.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class ChannelLeftHandler extends BaseHandler {

	public ChannelLeftHandler(SlackRealTimeMessagingInputAdapter ad) {
		this.adapter = ad;
	}
	
	@Override
	public void handle(JsonObject json) {
		if(!json.get("type").getAsString().equals(CHANNEL_LEFT))
			return;
		
		// The tuple's layout comes from the schema set on the handler, so that schema needs type,
		// channelId and event_ts fields.
		final Tuple outputTuple = getSchema().createTuple();
		try {
			outputTuple.setString("type", json.get("type").getAsString());
			// In this event the channel member is a plain id string.
			outputTuple.setString("channelId", json.get("channel").getAsString());
			// Whole seconds of event_ts become milliseconds; the cast drops any fraction before
			// the multiply.
			outputTuple.setTimestamp("event_ts", new Timestamp(new Date((long) Double.parseDouble(json.get("event_ts").getAsString())*1000)));
			this.adapter.sendOutput(this.getOutputPort(), outputTuple);
		} catch (StreamBaseException e) {
			this.statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] {e.toString()});
		}

	}
}
