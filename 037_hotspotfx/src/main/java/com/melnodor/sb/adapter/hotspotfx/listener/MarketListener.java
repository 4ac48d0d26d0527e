/*
 * Turns each market snapshot into two kinds of output. The first is one best-bid/offer tuple on
 * the first port, sent only when both sides have entries. The second is one order-book row per
 * price level on the next port. setPort derives both ports from one value, and each output has its
 * own reused tuple. setSchema chooses which schema to replace by whether the new one has a
 * bidPrice field.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Market;
import com.hotspotfx.message.Price;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class MarketListener extends Listener {

	
	private 		Schema 		marketBookSchema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.INT, "depth"),
			Schema.createField(DataType.INT, "totalDepth"),
			Schema.createField(DataType.BOOL, "isBid"),
			Schema.createField(DataType.DOUBLE, "price"),
			Schema.createField(DataType.DOUBLE, "quantity"),
			Schema.createField(DataType.INT, "numReqs"),}
			);
	/**
	 * The book tuple is reused for every level on both sides, and its fields are rewritten before
	 * each send.
	 */
	private 		Tuple 		marketBookTuple;
	private 		int 		marketBookPort;
	
	private 		Schema 		bboSchema = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, "currpair"),
			Schema.createField(DataType.DOUBLE, "bidPrice"),
			Schema.createField(DataType.DOUBLE, "bidQuantity"),
			Schema.createField(DataType.LONG, "bidReq"),
			Schema.createField(DataType.DOUBLE, "offerPrice"),
			Schema.createField(DataType.DOUBLE, "offerQuantity"),
			Schema.createField(DataType.LONG, "offerReq"),}
			);
	private 		Tuple 		bboTuple;
	private 		int 		bboPort;
	
	@Override
	public void setPort(int port) {
		// For example, setPort(3) sends best-bid/offer on 3 and the book on 4. The base class port
		// field is left untouched.
		bboPort = port;
		marketBookPort = port + 1;
	}

	@Override
	public Schema getSchema() {
		// This shouldn't be called, as there are multiple schemas for the output ports
		return null;
	}

	@Override
	public void setSchema(Schema schema) {
		if (schema.hasField("bidPrice")) {
			
			bboSchema = schema;
		}
		else {
			
			marketBookSchema = schema;
		}
	}

	@Override
	public Schema[] getSchemas() {
		
		// The schemas are listed in the same order as the ports assigned in setPort:
		// best-bid/offer first, then the book.
		Schema[] schemas = {bboSchema, marketBookSchema}; 
		return schemas;
	}

	@Override
	public String getMessageType() {
		return "market";
	}

	public MarketListener(HotspotFXAdapterBase adapter) {
		super(adapter);
		
		// The tuples are created in the constructor, after the field initializers have built the
		// default schemas.
		bboTuple = bboSchema.createTuple();
		marketBookTuple = marketBookSchema.createTuple();
	}

	@Override
	public void onMessage(HsfxMessage msg) {
		Market market = (Market) msg;
		
		// Index 0 of each side's array is taken as the top of that side.
		if (market.numBids > 0 && market.numOffers > 0) {
			
			Tuple tup = bboTuple;
			
			Price bid = market.bids[0];
			Price offer = market.offers[0];
			
			int field = 0;
			
			setString(tup, field++, market.currpair);
			
			setDouble(tup, field++, bid.price);
			setDouble(tup, field++, bid.quantity);
			// The request counts go into LONG fields here, while the book schema stores them as
			// INT.
			setLong(tup, field++, bid.numReqs);
			
			setDouble(tup, field++, offer.price);
			setDouble(tup, field++, offer.quantity);
			setLong(tup, field++, offer.numReqs);
			
			sendOutput(tup, bboPort);
		}
		
		//Top N order book
		Tuple tup = marketBookTuple;

		// numBids only gates the loop, which then walks the whole bids array, and totalDepth is
		// that array's length. For example, three bids give rows with depth 0, 1 and 2, each with
		// totalDepth 3.
		if (market.numBids > 0) {
			
			int dex = 0;
			int totalDepth = market.bids.length;
			for (Price bid : market.bids) {
				
				int field = 0;
				setString(tup, field++, market.currpair);
				setInt(tup, field++, dex++);
				setInt(tup, field++, totalDepth);
				setBoolean(tup, field++, true);
				setDouble(tup, field++, bid.price);
				setDouble(tup, field++, bid.quantity);
				setInt(tup, field++, bid.numReqs);
				sendOutput(tup, marketBookPort);
			}
		}

		// Offers go to the same port after the bids, with isBid false and depth counting again
		// from zero.
		if (market.numOffers > 0) {
			
			int dex = 0;
			int totalDepth = market.offers.length;
			for (Price offer : market.offers) {
				
				int field = 0;
				setString(tup, field++, market.currpair);
				setInt(tup, field++, dex++);
				setInt(tup, field++, totalDepth);
				setBoolean(tup, field++, false);
				setDouble(tup, field++, offer.price);
				setDouble(tup, field++, offer.quantity);
				setInt(tup, field++, offer.numReqs);
				sendOutput(tup, marketBookPort);
			}
		}
	}
}
