/*
 * Adapts a commodity refresh event from the XCAPI feed to the LevelOneEvent accessors, covering
 * the widest field list of these event classes: quote, last trade, session prices, settlement and
 * currency. setEvent binds the raw event and its CommodityRefreshFieldSet, and each getter then
 * reads that field set, so setEvent must come first. Most getters return a field unchanged, while
 * the time getters pass a raw exchange time and the field set's exch_time_offset through
 * XCCvt.xcCvtExTimeToHiTime. CommoditySnapshot extends this class and changes only the event type
 * it reports.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCCvt;
import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventCommodityRefresh;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary.ExegyFieldID;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;
import com.melnodor.sb.adapter.exegy.ExegyUtil.TickFlags;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityRefreshFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommodityRefresh extends LevelOneEvent {
  private XCEventCommodityRefresh xcEventCommodityRefresh;
  /**
   * Bound by setEvent; null before that, so any getter called first throws NullPointerException.
   */
  private CommodityRefreshFieldSet fieldSet;

  // defines the fields that are valid for this type of event
  //
  public final static Set<ExegyFieldID> validFields = new LinkedHashSet<ExegyFieldID>( Arrays.asList(

      ExegyFieldID.XC_MESSAGE_TYPE,
      ExegyFieldID.XC_SYMBOL,
      ExegyFieldID.XC_EXCHANGE_TIME,
      ExegyFieldID.XC_SEQUENCE,
      ExegyFieldID.XC_INSTRUMENT_STATUS,
      ExegyFieldID.XC_MARKET_STATUS,
      
      ExegyFieldID.XC_CLOSE_PRICE,
      ExegyFieldID.XC_CLOSE_TIME,
      ExegyFieldID.XC_CURRENCY,
      ExegyFieldID.XC_SYMBOL_TYPE,
      
      ExegyFieldID.XC_BID_PRICE,
      ExegyFieldID.XC_ASK_PRICE,
      ExegyFieldID.XC_BID_SIZE,
      ExegyFieldID.XC_ASK_SIZE,
      ExegyFieldID.XC_BID_TIME,
      ExegyFieldID.XC_ASK_TIME,
      
      ExegyFieldID.XC_LAST_PRICE,
      ExegyFieldID.XC_LAST_SIZE,
      ExegyFieldID.XC_TRADE_TIME,
      ExegyFieldID.XC_TRADE_TICK,
      ExegyFieldID.XC_TOTAL_CHANGE,
      ExegyFieldID.XC_TRADE_UNITS,
      ExegyFieldID.XC_VOLUME,
      
      ExegyFieldID.XC_HIGH_PRICE,
      ExegyFieldID.XC_LOW_PRICE,
      ExegyFieldID.XC_OPEN_PRICE,
      ExegyFieldID.XC_SETTLEMENT_PRICE,
      ExegyFieldID.XC_SETTLEMENT_DATE,
      
      ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
      ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
      ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
      ) );

  @Override
  public boolean isValidFieldForEventType( ExegyFieldID fieldID ) {
    // Checks fieldID against validFields; XC_SETTLEMENT_DATE is accepted, while
    // XC_SHORT_SALE_RESTRICTED is not listed.
    return (validFields == null ||  validFields.contains( fieldID ));
  }
  
  @Override
  public EventType getEventType() {
    // CommoditySnapshot overrides this to report Snapshot while keeping every other accessor.
    return EventType.Refresh;
  }

  @Override
  public LevelOneEvent setEvent( XCEvent event, XCFieldSet fieldSet ) {
    // The base class is updated before the casts, so a field set of another type throws
    // ClassCastException after the base already holds the event.
    super.setEvent( event, fieldSet );
    this.xcEventCommodityRefresh = (XCEventCommodityRefresh) event;
    this.fieldSet = (CommodityRefreshFieldSet) fieldSet;
    return this;
  }

  // Exegy defines how to interpret their fields.  Here we provide
  // implementations for them.

  @Override
  public boolean isReceiveHitimeValid() {
    // Refreshes always answer false here, overriding LevelOneEvent.
    return false; 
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
  public int getClosePrice() throws Exception {
    // The close price is read from pd_setl_price, not from a close-price field.
    return fieldSet.pd_setl_price;
  }
  @Override
  public long getCloseExtime() throws Exception {
    // close_extime is converted with the field set's exch_time_offset; the bid, ask, trade and
    // settlement time getters below do the same with their own raw time fields.
    return XCCvt.xcCvtExTimeToHiTime( fieldSet.close_extime, fieldSet.exch_time_offset );
  }
  @Override
  public String getCurrency() throws Exception {
    // The field set's currency is turned into a String, and trim drops leading and trailing
    // characters at or below a space, such as NUL padding; for example a value holding "AB"
    // followed by two NULs gives "AB".
    return new String( fieldSet.currency ).trim();
  }
  @Override
  public int getSymbolType() throws Exception {
    return fieldSet.symbol_type;
  }
  @Override
  public int getBidPrice() throws Exception {
    return fieldSet.bid_price;
  }
  @Override
  public int getAskPrice() throws Exception {
    return fieldSet.ask_price;
  }
  @Override
  public int getBidSize() throws Exception {
    return fieldSet.bid_size;
  }
  @Override
  public int getAskSize() throws Exception {
    return fieldSet.ask_size;
  }
  @Override
  public long getBidExtime() throws Exception {
    return XCCvt.xcCvtExTimeToHiTime( fieldSet.bid_extime, fieldSet.exch_time_offset );
  }
  @Override
  public long getAskExtime() throws Exception {
    return XCCvt.xcCvtExTimeToHiTime( fieldSet.ask_extime, fieldSet.exch_time_offset );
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
    // The trade time is derived from last_extime and the offset, whereas CommodityTrade returns
    // its exchange_hitime for the same accessor.
    return XCCvt.xcCvtExTimeToHiTime( fieldSet.last_extime, fieldSet.exch_time_offset );
  }
  @Override
  public TickFlags getTradeTickFlags() throws Exception {
    // ExegyUtil.getTradeTick maps the raw flags to a TickFlags.
    return ExegyUtil.getTradeTick( fieldSet.trade_tick_flags );
  }
  @Override
  public int getTotalChange() throws Exception {
    return fieldSet.total_change;
  }
  @Override
  public int getPriceType() throws Exception {
    return fieldSet.price_type;
  }
  @Override
  public int getVolume() throws Exception {
    return fieldSet.volume;
  }
  @Override
  public int getHighPrice() throws Exception {
    return fieldSet.high_price;
  }
  @Override
  public int getLowPrice() throws Exception {
    return fieldSet.low_price;
  }
  @Override
  public int getOpenPrice() throws Exception {
    // The open price is taken from the open_price_high field.
    return fieldSet.open_price_high;
  }
  @Override
  public int getSettlementPrice() throws Exception {
    // setl_price feeds the settlement price, while pd_setl_price feeds getClosePrice.
    return fieldSet.setl_price;
  }
  @Override
  public long getSettlementDate() throws Exception {
    // The settlement date is a converted time built from pd_setl_extime and exch_time_offset,
    // returned as a long rather than as a date object.
    return XCCvt.xcCvtExTimeToHiTime( fieldSet.pd_setl_extime, fieldSet.exch_time_offset );
  }
}
