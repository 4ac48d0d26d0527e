/*
 * Defines the twelve-field auction record layout and copies one library auction object into a
 * tuple of that layout. getSchema builds the layout and setTuple fills a caller-supplied tuple, so
 * the two share only the field-name constants below. A tuple passed to setTuple must come from a
 * schema that has every one of these names, or a field write fails with TupleException. Doubles,
 * enum-derived strings and timestamps are written through the shared Util helpers, so how nulls
 * and conversions behave is decided there.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Auction;

public class AuctionSchemaBuilder {
    private static final String FIELD_LAST_UPDATE = "LastUpdate";
	private static final String FIELD_START_TIME = "StartTime";
	private static final String FIELD_EXTENSION_NUMBER = "ExtensionNumber";
	private static final String FIELD_UPPER_COLLAR_PRICE = "UpperCollarPrice";
	private static final String FIELD_LOWER_COLLAR_PRICE = "LowerCollarPrice";
	private static final String FIELD_COLLAR_REFERENCE_PRICE = "CollarReferencePrice";
	private static final String FIELD_AUCTION_BOOK_PRICE = "AuctionBookPrice";
	private static final String FIELD_INDICATIVE_PRICE = "IndicativePrice";
	private static final String FIELD_REFERENCE_PRICE = "ReferencePrice";
	private static final String FIELD_IMBALANCE_SHARES = "ImbalanceShares";
	private static final String FIELD_PAIRED_SHARES = "PairedShares";
	private static final String FIELD_AUCTION_TYPE = "AuctionType";

	/**
	 * Builds a new Schema on each call, with fields in the order written here (AuctionType first,
	 * LastUpdate last). That order is independent of the order of the constants above.
	 * ExtensionNumber is typed as a double like the price and share fields.
	 */
	public static Schema getSchema() {
    
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        
		fields.add(new Schema.Field(FIELD_AUCTION_TYPE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_PAIRED_SHARES, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IMBALANCE_SHARES, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_REFERENCE_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_INDICATIVE_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_AUCTION_BOOK_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_COLLAR_REFERENCE_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LOWER_COLLAR_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_UPPER_COLLAR_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_EXTENSION_NUMBER, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_START_TIME, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_LAST_UPDATE, CompleteDataType.forTimestamp()));
        
        return new Schema("AuctionSchema", fields);
    }
    
    /**
     * Writes every field of the schema from the auction getters and returns nothing; the caller
     * owns the tuple and must have created it from getSchema or an equivalent layout.
     */
    public static void setTuple(Tuple tuple, Auction data) throws TupleException {
		// The auction type is an enum in the source object and is stored as a string field.
		Util.setStringWithEnum(tuple, FIELD_AUCTION_TYPE, data.getAuctionType());
		Util.setDouble(tuple, FIELD_PAIRED_SHARES, data.getPairedShares());
		Util.setDouble(tuple, FIELD_IMBALANCE_SHARES, data.getImbalanceShares());
		Util.setDouble(tuple, FIELD_REFERENCE_PRICE, data.getReferencePrice());
		Util.setDouble(tuple, FIELD_INDICATIVE_PRICE, data.getIndicativePrice());
		Util.setDouble(tuple, FIELD_AUCTION_BOOK_PRICE, data.getAuctionBookPrice());
		Util.setDouble(tuple, FIELD_COLLAR_REFERENCE_PRICE, data.getCollarReferencePrice());
		Util.setDouble(tuple, FIELD_LOWER_COLLAR_PRICE, data.getLowerCollarPrice());
		Util.setDouble(tuple, FIELD_UPPER_COLLAR_PRICE, data.getUpperCollarPrice());
		Util.setDouble(tuple, FIELD_EXTENSION_NUMBER, data.getExtensionNumber());
		// Start time arrives as a local time of day and last update as a long, so each uses a
		// different Util conversion to reach the same timestamp field type.
		Util.setTimestampFromLocalTime(tuple, FIELD_START_TIME, data.getStartTime());
		Util.setTimestampFromLong(tuple, FIELD_LAST_UPDATE, data.getLastUpdate());
    }
}
