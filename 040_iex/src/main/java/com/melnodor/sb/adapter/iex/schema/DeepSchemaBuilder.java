/*
 * Maps a DEEP market-data snapshot onto a nested tuple schema. getSchema defines flat scalar
 * fields, one sub-tuple for each status or event object and two lists of trade tuples, then
 * appends the book fields from BookSchemaBuilder. getTuple creates a tuple from the schema it is
 * given and copies each part of the DEEP object into it, passing sub-objects to the matching
 * builder classes. The schema passed to getTuple must contain every field name used here,
 * including Bids and Asks, as the one from getSchema does.
 */
package com.melnodor.sb.adapter.iex.schema;

import static com.melnodor.sb.adapter.iex.schema.Util.setDouble;
import static com.melnodor.sb.adapter.iex.schema.Util.setString;
import static com.melnodor.sb.adapter.iex.schema.Util.setTimestampFromLong;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.DEEP;
import pl.zankowski.iextrading4j.api.marketdata.Trade;

public class DeepSchemaBuilder {

  private static final String FIELD_TRADE_BREAKS = "TradeBreaks";
  private static final String FIELD_TRADES = "Trades";
  private static final String FIELD_OFFICIAL_PRICE = "OfficialPrice";
  private static final String FIELD_AUCTION = "Auction";
  private static final String FIELD_SECURITY_EVENT = "SecurityEvent";
  private static final String FIELD_SSR_STATUS = "SsrStatus";
  private static final String FIELD_OP_HALT_STATUS = "OpHaltStatus";
  private static final String FIELD_TRADING_STATUS = "TradingStatus";
  private static final String FIELD_SYSTEM_EVENT = "SystemEvent";
  private static final String FIELD_LAST_UPDATED = "LastUpdated";
  private static final String FIELD_LAST_SALE_TIME = "LastSaleTime";
  private static final String FIELD_LAST_SALE_SIZE = "LastSaleSize";
  private static final String FIELD_LAST_SALE_PRICE = "LastSalePrice";
  private static final String FIELD_VOLUME = "Volume";
  private static final String FIELD_MARKET_PERCENT = "MarketPercent";
  private static final String FIELD_SYMBOL = "Symbol";

  /**
   * Each nested field embeds whatever schema the other builder returns at call time, so the shape
   * of a DEEP tuple follows any change made in those builders.
   */
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_MARKET_PERCENT, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_VOLUME, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_LAST_SALE_PRICE, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_LAST_SALE_SIZE, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_LAST_SALE_TIME, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_LAST_UPDATED, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_SYSTEM_EVENT,
        CompleteDataType.forTuple(SystemEventSchemaBuilder.getSchema())));
    fields.add(new Schema.Field(FIELD_TRADING_STATUS,
        CompleteDataType.forTuple(TradeStatusSchemaBuilder.getSchema())));
    fields.add(new Schema.Field(FIELD_OP_HALT_STATUS,
        CompleteDataType.forTuple(OpHaltStatusSchemaBuilder.getSchema())));
    fields.add(new Schema.Field(FIELD_SSR_STATUS,
        CompleteDataType.forTuple(SsrStatusSchemaBuilder.getSchema())));
    fields.add(new Schema.Field(FIELD_SECURITY_EVENT,
        CompleteDataType.forTuple(SecurityEventSchemaBuilder.getSchema())));
    // Trades and TradeBreaks both use TradeSchemaBuilder's schema, so a trade break is stored with
    // the same columns as a trade.
    fields.add(new Schema.Field(FIELD_TRADES,
        CompleteDataType.forList(CompleteDataType.forTuple(TradeSchemaBuilder.getSchema()))));
    fields.add(new Schema.Field(FIELD_TRADE_BREAKS,
        CompleteDataType.forList(CompleteDataType.forTuple(TradeSchemaBuilder.getSchema()))));
    fields.add(new Schema.Field(FIELD_AUCTION,
        CompleteDataType.forTuple(AuctionSchemaBuilder.getSchema())));
    fields.add(new Schema.Field(FIELD_OFFICIAL_PRICE,
        CompleteDataType.forTuple(OfficialPriceSchemaBuilder.getSchema())));
    // order book fields (bids and asks)
    fields.addAll(BookSchemaBuilder.getSchema().fields());
    return new Schema("DeepSchema", fields);
  }

  /**
   * Each value is written by field name, so the order of the writes does not matter. A null
   * sub-object is skipped, which leaves its field unset in the returned tuple instead of failing.
   */
  public static Tuple getTuple(Schema schema, DEEP data) throws NullValueException, TupleException {
    Tuple tuple = schema.createTuple();
    setString(tuple, FIELD_SYMBOL, data.getSymbol());
    setDouble(tuple, FIELD_MARKET_PERCENT, data.getMarketPercent());
    setDouble(tuple, FIELD_VOLUME, data.getVolume());
    setDouble(tuple, FIELD_LAST_SALE_PRICE, data.getLastSalePrice());
    setDouble(tuple, FIELD_LAST_SALE_SIZE, data.getLastSaleSize());
    setTimestampFromLong(tuple, FIELD_LAST_SALE_TIME, data.getLastSaleTime());
    setTimestampFromLong(tuple, FIELD_LAST_UPDATED, data.getLastUpdated());
    // The sub-builder writes straight into the tuple that getAllocatedTuple returns for the field.
    // No separate set call on the parent follows.
    if (data.getSystemEvent() != null) {
      SystemEventSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_SYSTEM_EVENT),
          data.getSystemEvent());
    }
    if (data.getTradingStatus() != null) {
      TradeStatusSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_TRADING_STATUS),
          data.getTradingStatus());
    }
    if (data.getOpHaltStatus() != null) {
      OpHaltStatusSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_OP_HALT_STATUS),
          data.getOpHaltStatus());
    }
    if (data.getSsrStatus() != null) {
      SsrStatusSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_SSR_STATUS),
          data.getSsrStatus());
    }
    if (data.getSecurityEvent() != null) {
      SecurityEventSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_SECURITY_EVENT),
          data.getSecurityEvent());
    }
    if (data.getAuction() != null) {
      AuctionSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_AUCTION), data.getAuction());
    }
    if (data.getOfficialPrice() != null) {
      OfficialPriceSchemaBuilder.setTuple(tuple.getAllocatedTuple(FIELD_OFFICIAL_PRICE),
          data.getOfficialPrice());
    }
    // Each trade becomes its own element tuple, and the list keeps input order. For example, two
    // trades give a two-element list. An empty trades list still sets an empty list, while a null
    // one leaves the field unset.
    if (data.getTrades() != null) {
      List<Tuple> trades = new ArrayList<>();
      for (Trade trade : data.getTrades()) {
        // The element schema is read from a new getSchema() result, not from the schema argument,
        // so trade tuples always take TradeSchemaBuilder's current layout.
        Tuple tradeTuple = getSchema().getField(FIELD_TRADES).getElementType().getSchema()
            .createTuple();
        TradeSchemaBuilder.setTuple(tradeTuple, trade);
        trades.add(tradeTuple);
      }
      tuple.setList(FIELD_TRADES, trades);
    }
    // Trade breaks follow the same path as trades and are also filled by
    // TradeSchemaBuilder.setTuple.
    if (data.getTradeBreaks() != null) {
      List<Tuple> tradeBrakes = new ArrayList<>();
      for (Trade tradeBrake : data.getTradeBreaks()) {
        Tuple tradeBrakeTuple = getSchema().getField(FIELD_TRADE_BREAKS).getElementType().getSchema()
            .createTuple();
        TradeSchemaBuilder.setTuple(tradeBrakeTuple, tradeBrake);
        tradeBrakes.add(tradeBrakeTuple);
      }
      tuple.setList(FIELD_TRADE_BREAKS, tradeBrakes);
    }
    // Bids and Asks are looked up by their literal names in the passed schema, so these names must
    // match the fields that BookSchemaBuilder's schema adds. The element schema of that list field
    // is handed to the book builder so it can build entry tuples of that shape.
    if (data.getBids() != null) {
      BookSchemaBuilder.setBookEntryField(tuple,
          schema.getField("Bids").getElementType().getSchema(),
          "Bids", data.getBids());
    }
    if (data.getAsks() != null) {
      BookSchemaBuilder.setBookEntryField(tuple,
          schema.getField("Asks").getElementType().getSchema(),
          "Asks", data.getAsks());
    }
    return tuple;
  }


}
