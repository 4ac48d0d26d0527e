/*
 * Maps each single order message onto an eleven-field tuple and sends it on the listener's port.
 * The tuple is created once from the default schema and refilled on every message.
 * OrderHistListener calls onMessage once for each entry of a history.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Orders;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class OrderListener extends Listener {

	@Override
	public String getMessageType() {
		return "order";
	}

	private Schema schema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.DOUBLE, "amount"),
			Schema.createField(DataType.STRING, "buySell"),
			Schema.createField(DataType.STRING, "comments"),
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.INT, "link"),
			Schema.createField(DataType.STRING, "msg"),
			Schema.createField(DataType.STRING, "orderId"),
			Schema.createField(DataType.STRING, "orderType"),
			Schema.createField(DataType.DOUBLE, "price"),
			Schema.createField(DataType.STRING, "status"),
			Schema.createField(DataType.STRING, "userId"),}
			);
	private Tuple tuple = schema.createTuple();

	public OrderListener(HotspotFXAdapterBase adapter) {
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
		Orders order = (Orders) msg;
		int field = 0;
		// Positions follow the schema order, and some message names differ from field names: side
		// fills buySell, comm fills comments, currency fills currpair, and rate fills price.
		// Reordering the schema fields means reordering these calls.
		setDouble(tuple, field++, order.amount);
		setString(tuple, field++, order.side);
		setString(tuple, field++, order.comm);
		setString(tuple, field++, order.currency);
		setInt(tuple, field++, order.link);
		setString(tuple, field++, order.msg);
		setString(tuple, field++, order.orderId);
		setString(tuple, field++, order.orderType);
		setDouble(tuple, field++, order.rate);
		setString(tuple, field++, order.status);
		setString(tuple, field++, order.userId);
		sendOutput(tuple);
	}
}
