/*
 * Adapts a commodity trade event from the XCAPI feed to the LevelOneEvent accessors. setEvent
 * binds the raw event and its CommodityTradeFieldSet, and every getter reads that field set, so
 * setEvent must come first for each event. validFields covers the last-trade fields, the trading
 * exchange, total change, volume and the short-sale flag, with no bid or ask fields. Like the
 * quote class, it leaves isReceiveHitimeValid to LevelOneEvent.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventCommodityTrade;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary.ExegyFieldID;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;
import com.melnodor.sb.adapter.exegy.ExegyUtil.TickFlags;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityTradeFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommodityTrade extends LevelOneEvent {
  private XCEventCommodityTrade xcEventCommodityTrade;
  /**
   * The field set of the current event; getters read it and throw NullPointerException if setEvent
   * has not bound it yet.
   */
  private CommodityTradeFieldSet fieldSet;
  
  // defines the fields that are valid for this type of event
  //
  public final static Set<ExegyFieldID> validFields = new LinkedHashSet<ExegyFieldID>( Arrays.asList(
      ExegyFieldID.XC_MESSAGE_TYPE,
      ExegyFieldID.XC_SYMBOL,
      ExegyFieldID.XC_EXCHANGE_TIME,
      ExegyFieldID.XC_SEQUENCE,
      ExegyFieldID.XC_INSTRUMENT_STATUS,
      ExegyFieldID.XC_MARKET_STATUS,
      ExegyFieldID.XC_SYMBOL_TYPE,
      ExegyFieldID.XC_SHORT_SALE_RESTRICTED,
      ExegyFieldID.XC_LAST_PRICE,
      ExegyFieldID.XC_LAST_SIZE,
      ExegyFieldID.XC_TRADE_TIME,
      ExegyFieldID.XC_LAST_EXCH,
      ExegyFieldID.XC_TRADE_TICK,
      ExegyFieldID.XC_TOTAL_CHANGE,
      ExegyFieldID.XC_TRADE_UNITS,
      ExegyFieldID.XC_VOLUME,
      
      ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
      ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
      ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
      ) );

  @Override
  public boolean isValidFieldForEventType( ExegyFieldID fieldID ) {
    // True only for listed IDs; XC_LAST_EXCH passes here, though it is absent from the cancel,
    // correction and refresh lists.
    return (validFields == null ||  validFields.contains( fieldID ));
  }
  
  @Override
  public EventType getEventType() {
    return EventType.Trade;
  }

  @Override
  public LevelOneEvent setEvent( XCEvent event, XCFieldSet fieldSet ) {
    // The base class receives the event first; the casts then throw ClassCastException for a
    // non-trade event, after the base has already changed.
    super.setEvent( event, fieldSet );
    this.xcEventCommodityTrade = (XCEventCommodityTrade) event;
    this.fieldSet = (CommodityTradeFieldSet) fieldSet;
    // Returns this so callers can chain a getter onto setEvent.
    return this;
  }

  // Exegy defines how to interpret their fields.  Here we provide
  // implementations for them.

  @Override
  public int getPriceType() throws Exception {
    return fieldSet.price_type;
  }
  @Override
  public long getExchangeHitime() throws Exception {
    return fieldSet.exchange_hitime;
  }
  @Override
  public long getSequence() throws Exception {
    return fieldSet.sequence;
  }
  @Override
  public int getInstrumentStatus() throws Exception {
    return fieldSet.instrument_status;
  }
  @Override
  public int getMarketStatus() throws Exception {
    return fieldSet.market_status;
  }
  @Override
  public int getSymbolType() throws Exception {
    return fieldSet.symbol_type;
  }
  @Override
  public boolean isShortSaleRestricted() throws Exception {
    return fieldSet.short_sale_restricted;
  }
  @Override
  public int getLastPrice() throws Exception {
    return fieldSet.last_price;
  }
  @Override
  public int getLastSize() throws Exception {
    return fieldSet.last_size;
  }
  @Override
  public long getTradeTime() throws Exception {
    // The trade time is the same exchange_hitime that getExchangeHitime returns, with no separate
    // trade timestamp or offset conversion.
    return fieldSet.exchange_hitime;
  }
  @Override
  public String getLastExch() throws Exception {
    // The exchange value is made into a String and trimmed, so trailing spaces or NUL padding are
    // removed; a value of "X" plus padding gives "X".
    return new String( fieldSet.exchange ).trim();
  }
  @Override
  public TickFlags getTradeTickFlags() throws Exception {
    // The raw trade_tick_flags are converted by ExegyUtil.getTradeTick into a TickFlags.
    return ExegyUtil.getTradeTick( fieldSet.trade_tick_flags );
  }
  @Override
  public int getTotalChange() throws Exception {
    return fieldSet.total_change;
  }
  @Override
  public int getVolume() throws Exception {
    // Volume is returned as the field set's int, unchanged.
    return fieldSet.volume;
  }
}
