/*
 * Converts each price message into an eight-field tuple and sends it on the listener's port.
 * Whether it is a bid comes from bidOffer. The bank and collateral arrays are flattened into
 * comma-separated strings.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Price;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class PriceListener extends Listener {

	@Override
	public String getMessageType() {
		return "price";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.BOOL, "isBid"),
			Schema.createField(DataType.DOUBLE, "price"),
			Schema.createField(DataType.DOUBLE, "quantity"),
			Schema.createField(DataType.INT, "numReqs"),
			Schema.createField(DataType.STRING, "bankInfo"),
			Schema.createField(DataType.STRING, "collatInfo"),
			Schema.createField(DataType.LONG, "seq"),}
			);
	private Tuple tuple = schema.createTuple();

	public PriceListener(HotspotFXAdapterBase adapter) {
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
		Price price = (Price) msg;
		int field = 0;
		setString(tuple, field++, price.currpair);
		// a bidOffer of 1 marks a bid
		setBoolean(tuple, field++, price.bidOffer==1);
		setDouble(tuple, field++, price.price);
		setDouble(tuple, field++, price.quantity);
		setInt(tuple, field++, price.numReqs);
		// A null array makes arrayToCsvString throw before setString runs. That exception is not
		// caught by the setter and leaves onMessage.
		setString(tuple, field++, arrayToCsvString(price.bankinfo));
		setString(tuple, field++, arrayToCsvString(price.collatinfo));
		setLong(tuple, field++, price.seq);
		sendOutput(tuple);
	}

	/**
	 * Joins the elements with commas, using each element's string form. For example, {"A","B"}
	 * gives "A,B", an empty array gives "", and a null element appears as "null".
	 */
	private static <T> String arrayToCsvString(T[] arr) {
		StringBuilder sb = new StringBuilder();
		for (T t : arr) {
			sb.append(t);
			sb.append(',');
		}
		// drop the trailing separator
		int lastComma = sb.lastIndexOf(",");
		// The guard is needed because an empty array builds no comma at all, and then the empty
		// string is returned unchanged.
		if (lastComma >= 0)
			sb.replace(lastComma, sb.length(), "");
		return sb.toString();
	}
}
