/*
 * Reports a CONNECTED status at INFO level when the hello event arrives, and ignores every other
 * event.
 */
package com.melnodor.sb.adapter.slack.listeners;

import com.google.gson.JsonObject;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.slack.RealTimeMesssagingEventStatus;
import com.melnodor.sb.operator.Operator;

public class HelloHandler extends BaseHandler {

	public HelloHandler(StatusPort statusport) {
		this.setStatusPort(statusport);
	}
	
	@Override
	public void handle(JsonObject json) {
		if(json.get("type").getAsString().equals(HELLO)== false)
			return;

		// Only the status port is needed here, and the constructor sets it; no tuple or schema is
		// used.
		this.statusPort.onStatus(Operator.LogLevel.INFO, true, null, RealTimeMesssagingEventStatus.CONNECTED.toString(), new String[]{});
	}
}
