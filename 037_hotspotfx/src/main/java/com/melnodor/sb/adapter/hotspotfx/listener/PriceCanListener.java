/*
 * Converts each price cancellation into a tuple of currency pair and user id and sends it on the
 * listener's port. The same tuple object is refilled for every message.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.PriceCan;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class PriceCanListener extends Listener {

	@Override
	public String getMessageType() {
		return "price cancel";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.STRING, "userId"),}
			);
	private Tuple tuple = schema.createTuple();

	public PriceCanListener(HotspotFXAdapterBase adapter) {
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
		PriceCan can = (PriceCan) msg;
		int field = 0;
		// currPair from the message lands at index 0, the schema's currpair field, and userId at
		// index 1. If storing a value fails, these setters null that field instead of throwing.
		setString(tuple, field++, can.currPair);
		setString(tuple, field++, can.userId);
		sendOutput(tuple);
	}
}
