/*
 * Converts each price acknowledgement into a tuple of request id, user id and integer status, and
 * sends it on the listener's port. One tuple is reused for every message.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.PriceAck;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class PriceAckListener extends Listener {

	@Override
	public String getMessageType() {
		return "price ACK";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "requestId"),
			Schema.createField(DataType.STRING, "userId"),
			Schema.createField(DataType.INT, "status"),}
			);
	private Tuple tuple = schema.createTuple();

	public PriceAckListener(HotspotFXAdapterBase adapter) {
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
		PriceAck ack = (PriceAck) msg;
		int field = 0;
		// The calls must stay in schema order, because field is only a running index over
		// requestId, userId and status.
		setString(tuple, field++, ack.requestId);
		setString(tuple, field++, ack.userId);
		setInt(tuple, field++, ack.status);
		sendOutput(tuple);
	}
}
