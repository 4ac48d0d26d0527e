/*
 * Turns each heartbeat message into a one-field tuple holding its time and sends it on the
 * listener's port. The one tuple is reused, so each message overwrites the previous value before
 * sending.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HeartBeat;
import com.hotspotfx.message.HsfxMessage;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class HeartbeatListener extends Listener {
	@Override
	public String getMessageType() {
		return "heartbeat";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.TIMESTAMP, "time"),}
			);
	private Tuple tuple = schema.createTuple();

	public HeartbeatListener(HotspotFXAdapterBase adapter) {
		super(adapter);
	}



	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public void setSchema(Schema schema) {
		this.schema = schema;
	}
	
	@Override
	public void onMessage(HsfxMessage msg) {
		HeartBeat beat = (HeartBeat) msg;
		int field = 0;
		// The value from Timestamp.msecs is turned into a string and parsed back by setTimestamp.
		// If that parse fails, the field becomes null and a warning is logged, but the tuple is
		// still sent.
		setTimestamp(tuple, field++, "" + Timestamp.msecs(0L, beat.timestamp));
		sendOutput(tuple);
	}
}
