/*
 * Converts each ticker message into a five-field tuple and sends it on the listener's port. The
 * trade time arrives as HH:MM:SS text. setTimestampFromTime turns it into a timestamp on the
 * current UTC date.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Ticker;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class TickerListener extends Listener {

	@Override
	public String getMessageType() {
		return "ticker";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.DOUBLE, "rate"),
			Schema.createField(DataType.TIMESTAMP, "transtime"),
			Schema.createField(DataType.INT, "action"),
			Schema.createField(DataType.INT, "dollarAction"),}
			);
	private Tuple tuple = schema.createTuple();

	public TickerListener(HotspotFXAdapterBase adapter) {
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
		Ticker ticker = (Ticker) msg;
		int field = 0;
		setString(tuple, field++, ticker.ccy);
		setDouble(tuple, field++, ticker.rate);
		// If transtime does not match that form, only this field becomes null. The remaining
		// fields are still set and the tuple is still sent.
		setTimestampFromTime(tuple, field++, ticker.transtime);
		setInt(tuple, field++, ticker.action);
		setInt(tuple, field++, ticker.dollarAction);
		sendOutput(tuple);
	}
}
