/*
 * Turns a group-joined event into a tuple with the type and the nested channel's name, id, creator
 * and members. The layout matches the channel-joined handler.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.slack.SlackRealTimeMessagingInputAdapter;
import com.melnodor.sb.operator.Operator;

public class GroupJoinHandler extends BaseHandler {

	public GroupJoinHandler(SlackRealTimeMessagingInputAdapter ad) {
		this.adapter = ad;
	}
	
	@Override
	public void handle(JsonObject json) {
		if(!json.get("type").getAsString().equals(GROUP_JOINED))
			return;
		
		final Tuple outputTuple = getSchema().createTuple();
		try {
			outputTuple.setString("type", json.get("type").getAsString());
			outputTuple.setString("channelName", json.get("channel").getAsJsonObject().get("name").getAsString());
			outputTuple.setString("channelId", json.get("channel").getAsJsonObject().get("id").getAsString());
			outputTuple.setString("creator", json.get("channel").getAsJsonObject().get("creator").getAsString());
			// Members are kept as the array's JSON text in a single string field.
			outputTuple.setString("members", json.get("channel").getAsJsonObject().get("members").getAsJsonArray().toString());
			this.adapter.sendOutput(this.getOutputPort(), outputTuple);
		} catch (StreamBaseException e) {
			// Nothing is emitted when a field cannot be set or sent; the failure goes to the
			// status port as an ERROR.
			this.statusPort.onStatus(Operator.LogLevel.ERROR, "ERROR", new String[] {e.toString()});
		}

	}
}
