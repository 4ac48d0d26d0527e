/*
 * Turns a direct-message-created event into a tuple with the type, the user, the new
 * conversation's id and the event time.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

public class DMCreateHandler extends BaseHandler {

	public DMCreateHandler(SlackRealTimeMessagingInputAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void handle(JsonObject json) {
		if(!json.get("type").getAsString().equals(DM_CREATED))
			return;
		
		final Tuple outputTuple = getSchema().createTuple();
		try {
			outputTuple.setString("type", json.get("type").getAsString());
			// The user is a top-level string member, while the id comes from the nested channel
			// object.
			outputTuple.setString("user", json.get("user").getAsString());
			outputTuple.setString("channelId", json.get("channel").getAsJsonObject().get("id").getAsString());
			outputTuple.setTimestamp("event_ts", new Timestamp(new Date((long) Double.parseDouble(json.get("event_ts").getAsString())*1000)));
			this.adapter.sendOutput(this.getOutputPort(), outputTuple);
		} catch (StreamBaseException e) {
			// Errors from setting fields or sending are reported as an ERROR status rather than
			// thrown.
			this.statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] {e.toString()});
		}

	}
}
