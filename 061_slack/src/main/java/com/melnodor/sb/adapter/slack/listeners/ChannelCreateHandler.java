/*
 * Turns a channel-created event into one tuple on the handler's output port. The tuple holds the
 * type, the nested channel object's name, id and creator, and the event time.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class ChannelCreateHandler extends BaseHandler {

	public ChannelCreateHandler(SlackRealTimeMessagingInputAdapter ad) {
		this.adapter = ad;
	}
	
	@Override
	public void handle(JsonObject json) {
		// Every event is offered to this handler, so any other type returns before a tuple is
		// built.
		if(!json.get("type").getAsString().equals(CHANNEL_CREATED))
			return;
		
		final Tuple outputTuple = getSchema().createTuple();
		try {
			outputTuple.setString("type", json.get("type").getAsString());
			outputTuple.setString("channelName", json.get("channel").getAsJsonObject().get("name").getAsString());
			outputTuple.setString("channelId", json.get("channel").getAsJsonObject().get("id").getAsString());
			outputTuple.setString("creator", json.get("channel").getAsJsonObject().get("creator").getAsString());
			// event_ts holds seconds with a fraction. The cast truncates before scaling to
			// milliseconds, so "1500000000.75" gives 1500000000000 ms.
			outputTuple.setTimestamp("event_ts", new Timestamp(new Date((long) Double.parseDouble(json.get("event_ts").getAsString())*1000)));
			this.adapter.sendOutput(this.getOutputPort(), outputTuple);
		} catch (StreamBaseException e) {
			this.statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] {e.toString()});
		}

	}
}
