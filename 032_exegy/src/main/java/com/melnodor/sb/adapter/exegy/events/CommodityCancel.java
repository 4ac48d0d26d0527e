/*
 * Adapts a commodity cancel event from the XCAPI feed to the LevelOneEvent accessors. setEvent
 * stores the raw event and its CommodityCancelFieldSet, and every getter then returns one value
 * from that field set, so setEvent must run before any getter. isValidFieldForEventType checks a
 * field ID against validFields, which holds last-trade fields such as price, size and tick, and no
 * bid or ask fields.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventCommodityCancel;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary.ExegyFieldID;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;
import com.melnodor.sb.adapter.exegy.ExegyUtil.TickFlags;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityCancelFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommodityCancel extends LevelOneEvent {
  private XCEventCommodityCancel xcEventCommodityCancel;
  /**
   * Typed view of the field set passed to setEvent; it is null until then, so a getter called
   * first throws NullPointerException.
   */
  private CommodityCancelFieldSet fieldSet;
  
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
      ExegyFieldID.XC_LAST_PRICE,
      ExegyFieldID.XC_LAST_SIZE,
      ExegyFieldID.XC_TRADE_TICK,
      ExegyFieldID.XC_TRADE_UNITS,
      
      ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
      ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
      ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
      ) );

  @Override
  public boolean isValidFieldForEventType( ExegyFieldID fieldID ) {
    // Membership test on validFields, so XC_LAST_SIZE gives true and XC_BID_PRICE gives false for
    // a cancel.
    return (validFields == null ||  validFields.contains( fieldID ));
  }
  
  @Override
  public EventType getEventType() {
    return EventType.Cancel;
  }

  @Override
  public LevelOneEvent setEvent( XCEvent event, XCFieldSet fieldSet ) {
    // The base class takes the event first; the casts that follow throw ClassCastException for a
    // non-cancel event or field set, by which time the base has already been updated.
    super.setEvent( event, fieldSet );
    this.xcEventCommodityCancel = (XCEventCommodityCancel) event;
    this.fieldSet = (CommodityCancelFieldSet) fieldSet;
    // Returning this lets the caller set the event and read from it in one expression.
    return this;
  }

  // Exegy defines how to interpret their fields.  Here we provide
  // implementations for them.

  @Override
  public boolean isReceiveHitimeValid() {
    // Cancels always answer false here, overriding whatever LevelOneEvent decides.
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
  public int getSymbolType() throws Exception {
    return fieldSet.symbol_type;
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
  public TickFlags getTradeTickFlags() throws Exception {
    // The raw trade_tick_flags value is mapped to a TickFlags by ExegyUtil.getTradeTick rather
    // than returned as a number.
    return ExegyUtil.getTradeTick( fieldSet.trade_tick_flags );
  }

  @Override
  public int getPriceType() throws Exception {
    return fieldSet.price_type;
  }
}
